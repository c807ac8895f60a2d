package unnamed;

/**
 * Plain data holder; fields start as Java's zero or null defaults.
 */
public class ParamEntry
{
    public String   name;

    public float    offsetX;
    public float    offsetY;
    public float    offsetZ;

    public float    scale;

    public int      width;
    public int      height;
    public int      flags;
    public NamedIndexGroup texture;
}
