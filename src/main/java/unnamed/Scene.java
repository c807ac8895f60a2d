package unnamed;

import java.util.Hashtable;

/**
 * A node of the scene tree: an optional transform, a list of meshes and a list of child scenes.
 * center() and radius() give a bounding sphere in the space outside the transform, where
 * renderScene's frustum planes are.
 */
public class Scene
{
    public Transform transform;
    public ListNode meshes;
    public ListNode children;
    public float scale = 1;
    /** Widens the sphere a little for the frustum test. */
    public float radiusScale = 1.05f;

    /** The sphere prepare() found, or null while the geometry may still change. */
    private float sphere[];

    public Vector3 center()
    {
        float s[] = bounds();
        return new Vector3(s[0], s[1], s[2]);
    }

    public float radius()
    {
        return bounds()[3];
    }

    /** Finds and keeps the bounding spheres of this tree, whose geometry is now final. */
    public void prepare()
    {
        for (ListNode node = children; node != null; node = node.next)
            ((Scene) node.value).prepare();
        sphere = null;
        sphere = bounds();
    }

    /**
     * Lets the faces of each mesh share one vertex wherever their copies are equal, so that each
     * is lit and projected once.
     */
    public void link()
    {
        for (ListNode node = meshes; node != null; node = node.next) {
            Mesh mesh = (Mesh) node.value;
            Hashtable seen = new Hashtable();
            Vertex shared[] = new Vertex[mesh.vertices.length];
            int count = 0;
            for (int i = 0; i < mesh.indexCount; i++) {
                Vertex v = mesh.vertices[mesh.indices[i] & 0xffff];
                StringBuffer key = new StringBuffer().append(v).append(v.normal).append(v.baseColor);
                for (int l = 0; l < v.texU.length; l++)
                    key.append(' ').append(v.texU[l]).append(' ').append(v.texV[l]);
                Integer n = (Integer) seen.get(key.toString());
                if (n == null) {
                    n = new Integer(count);
                    shared[count++] = v;
                    seen.put(key.toString(), n);
                }
                mesh.indices[i] = (short) n.intValue();
            }
            mesh.vertices = new Vertex[count];
            System.arraycopy(shared, 0, mesh.vertices, 0, count);
            mesh.setVertexCount(count);
        }
        for (ListNode node = children; node != null; node = node.next)
            ((Scene) node.value).link();
    }

    /** Builds the triangle planes of every mesh in the tree. */
    public void compile()
    {
        for (ListNode node = meshes; node != null; node = node.next)
            ((Mesh) node.value).build();
        for (ListNode node = children; node != null; node = node.next)
            ((Scene) node.value).compile();
    }

    /** x, y, z and radius of a sphere around every indexed vertex and every child's sphere. */
    private float[] bounds()
    {
        if (sphere != null)
            return sphere;
        float min[] = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE };
        float max[] = { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
        for (ListNode node = meshes; node != null; node = node.next) {
            Mesh mesh = (Mesh) node.value;
            for (int i = 0; i < mesh.indexCount; i++) {
                Vertex v = mesh.vertices[mesh.indices[i] & 0xffff];
                grow(min, max, v.x, v.y, v.z, 0);
            }
        }
        // Each child's sphere is found once and used for both the box and the radius.
        int count = 0;
        for (ListNode node = children; node != null; node = node.next)
            count++;
        float spheres[][] = new float[count][];
        count = 0;
        for (ListNode node = children; node != null; node = node.next) {
            float s[] = spheres[count++] = ((Scene) node.value).bounds();
            grow(min, max, s[0], s[1], s[2], s[3]);
        }
        if (min[0] > max[0])
            return new float[4];
        Vector3 c = new Vector3((min[0] + max[0]) * 0.5f, (min[1] + max[1]) * 0.5f, (min[2] + max[2]) * 0.5f);
        float r = 0;
        for (ListNode node = meshes; node != null; node = node.next) {
            Mesh mesh = (Mesh) node.value;
            for (int i = 0; i < mesh.indexCount; i++) {
                Vector3 d = mesh.vertices[mesh.indices[i] & 0xffff].subtract(c);
                r = Math.max(r, d.dot(d));
            }
        }
        r = (float) Math.sqrt(r);
        for (int i = 0; i < spheres.length; i++)
            r = Math.max(r, new Vector3(spheres[i][0], spheres[i][1], spheres[i][2]).subtract(c).length() + spheres[i][3]);
        if (transform == null)
            return new float[] { c.x, c.y, c.z, r };
        // The sphere grows with the longest row of the transform's 3x3 part.
        float grow = 0;
        for (int i = 0; i < 3; i++) {
            Vector3 row = new Vector3(transform.m[Transform.index(i,0)], transform.m[Transform.index(i,1)], transform.m[Transform.index(i,2)]);
            grow = Math.max(grow, row.length());
        }
        TexCoords p = new TexCoords();
        transform.apply(p, new Vertex(c.x, c.y, c.z));
        return new float[] { p.x, p.y, p.z, r * grow };
    }

    private static void grow(float min[], float max[], float x, float y, float z, float r)
    {
        min[0] = Math.min(min[0], x - r);
        min[1] = Math.min(min[1], y - r);
        min[2] = Math.min(min[2], z - r);
        max[0] = Math.max(max[0], x + r);
        max[1] = Math.max(max[1], y + r);
        max[2] = Math.max(max[2], z + r);
    }
}
