package unnamed;

// Scratch storage for one triangle: three indices and three vertices.
public class TriangleBatch
{
    /**
     * Fixed at three slots; vertices are preallocated so callers fill them instead of allocating.
     */
    public int[] triangleIndices = new int[3];
    public Vertex[] triangleVertices = new Vertex[3];

    public TriangleBatch()
    {
        for (int i=0; i<3; i++)
            triangleVertices[i] = new Vertex();
    }
}
