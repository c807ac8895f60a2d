package unnamed;

/**
 * A projected vertex as the cores write it: screen x and y, depth z, w (1/w once a core has run),
 * eight texture coordinate layers premultiplied by 1/w, and the light intensity (256 is 1.0).
 */
public class TexCoords
{
    public float x, y, z, w;
    public float u[] = new float[8];
    public float v[] = new float[8];
    public int intensity;
}
