package unnamed;

/**
 * A mesh vertex: position, normal, eight texture coordinate layers and a base colour that the
 * cores add to the light intensity.
 */
public class Vertex extends Vector3
{
    public Vector3 normal = new Vector3();
    public float texU[] = new float[8];
    public float texV[] = new float[8];
    public int baseColor;

    public Vertex()
    {
    }

    public Vertex(final float x, final float y, final float z)
    {
        super(x, y, z);
    }
}
