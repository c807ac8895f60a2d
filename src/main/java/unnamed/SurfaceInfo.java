/*
 * Groups a name and a time with position, target and up vectors.
 */
package unnamed;

public class SurfaceInfo
{
    public String name;
    public int   time;

    public Vector3 position;
    public Vector3 target;
    public Vector3 up;
}
