package unnamed;

import java.awt.Cursor;

/**
 * Kept apart so that only Java 1.1 and later VMs ever load java.awt.Cursor.
 */
public class Cursors
{
    public static final Cursor HAND = new Cursor(Cursor.HAND_CURSOR);
}
