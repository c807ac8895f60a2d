package unnamed;

/**
 * Plain data holder; name and the vectors start as null.
 */
public class SurfaceInfo
{
    public String name;
    public int   index;

    public Vector3 position;
    public Vector3 normal;
    public Vector3 tangent;
}
