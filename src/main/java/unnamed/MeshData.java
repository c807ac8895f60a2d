package unnamed;

/**
 * Plain data holder; array fields stay null until a caller assigns them.
 */
public class MeshData
{
    public int vertexCount;
    public int[] colors;
    public int[] normals;
    public int[] texCoords;
    public int[] triangleIndices;
    public int mode;
}
