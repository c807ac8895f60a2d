package unnamed;

/**
 * A named background image, already scaled to the screen.
 */
public class ImageEntry
{
    public String name;
    public int pixels[];
}
