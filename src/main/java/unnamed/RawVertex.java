package unnamed;

/**
 * Three numbers as read from a scene file line.
 */
public class RawVertex
{
    public float x, y, z;
}
