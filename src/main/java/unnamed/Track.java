package unnamed;

import java.util.Vector;

/**
 * A named list of event times (Integer, in ms); the id tells renderFrame what an event does.
 */
public class Track
{
    public String name;
    public int id;
    public Vector values = new Vector();

    public Track(final String name, final int id)
    {
        this.name = name;
        this.id = id;
    }
}
