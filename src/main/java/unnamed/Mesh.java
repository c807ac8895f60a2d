package unnamed;

/**
 * Vertices, one projected TexCoords per vertex, a short index list (three per triangle) and the
 * triangles' planes once build() has run. Shapes that change every frame keep planes null.
 */
public class Mesh
{
    public Vertex vertices[] = new Vertex[0];
    public TexCoords texCoords[] = new TexCoords[0];
    public Plane planes[];
    public Material material;
    public short indices[] = new short[0];
    public int indexCount;
    private boolean processed[] = new boolean[0];

    /** Makes room for n vertices; the caller fills in the Vertex objects. */
    public void allocateVertices(final int n)
    {
        vertices = new Vertex[n];
        setVertexCount(n);
    }

    /** Gives each of n vertices its TexCoords and processed flag. */
    public void setVertexCount(final int n)
    {
        texCoords = new TexCoords[n];
        for (int i = 0; i < n; i++)
            texCoords[i] = new TexCoords();
        processed = new boolean[n];
    }

    public void allocateIndices(final int n)
    {
        indices = new short[n];
        setIndexCount(n);
    }

    public void setIndexCount(final int n)
    {
        indexCount = n;
    }

    /** One plane per triangle, in the order triangles() gives them. */
    public void build()
    {
        planes = new Plane[indexCount / 3];
        TriangleIterator source = triangles();
        int i = 0;
        for (Triangle t = source.getBuffer(); t != null; t = source.getBuffer())
            planes[i++] = new Plane(vertices[t.indices[0]], vertices[t.indices[1]], vertices[t.indices[2]]);
    }

    public void resetVertexFlags()
    {
        for (int i = 0; i < processed.length; i++)
            processed[i] = false;
    }

    public boolean isProcessed(final int n)
    {
        return processed[n];
    }

    public void markProcessed(final int n)
    {
        processed[n] = true;
    }

    public TriangleIterator triangles()
    {
        return new TriangleIterator(indices, indexCount);
    }
}
