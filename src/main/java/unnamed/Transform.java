package unnamed;

/**
 * A 4x4 matrix, row-major, for row vectors: a point p becomes p * M, so the translation sits in
 * row 3 and a.multiply(b) applies a first, then b.
 */
public class Transform
{
    public float m[] = new float[16];

    public static final int index(final int row, final int column)
    {
        return row * 4 + column;
    }

    public void setIdentity()
    {
        for (int i = 0; i < 16; i++)
            m[i] = (i % 5 == 0) ? 1 : 0;
    }

    public Transform multiply(final Transform b)
    {
        Transform r = new Transform();
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                r.m[index(i,j)] = m[index(i,0)] * b.m[index(0,j)]
                                + m[index(i,1)] * b.m[index(1,j)]
                                + m[index(i,2)] * b.m[index(2,j)]
                                + m[index(i,3)] * b.m[index(3,j)];
        return r;
    }

    public Transform inverse()
    {
        Transform r = new Transform();
        System.arraycopy(m, 0, r.m, 0, 16);
        r.invert();
        return r;
    }

    /**
     * Gauss-Jordan elimination with partial pivoting. A singular matrix is left as far as the
     * elimination got.
     */
    public void invert()
    {
        float a[] = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        setIdentity();
        for (int c = 0; c < 4; c++) {
            int p = c;
            for (int r = c + 1; r < 4; r++)
                if (Math.abs(a[index(r,c)]) > Math.abs(a[index(p,c)]))
                    p = r;
            if (a[index(p,c)] == 0)
                return;
            for (int j = 0; j < 4; j++) {
                float t = a[index(c,j)]; a[index(c,j)] = a[index(p,j)]; a[index(p,j)] = t;
                t = m[index(c,j)]; m[index(c,j)] = m[index(p,j)]; m[index(p,j)] = t;
            }
            float s = 1 / a[index(c,c)];
            for (int j = 0; j < 4; j++) {
                a[index(c,j)] *= s;
                m[index(c,j)] *= s;
            }
            for (int r = 0; r < 4; r++)
                if (r != c) {
                    float f = a[index(r,c)];
                    for (int j = 0; j < 4; j++) {
                        a[index(r,j)] -= f * a[index(c,j)];
                        m[index(r,j)] -= f * m[index(c,j)];
                    }
                }
        }
    }

    /** Transforms the point (x, y, z, 1) into homogeneous x, y, z and w. */
    public void apply(final TexCoords out, final Vertex v)
    {
        out.x = v.x * m[0] + v.y * m[4] + v.z * m[8]  + m[12];
        out.y = v.x * m[1] + v.y * m[5] + v.z * m[9]  + m[13];
        out.z = v.x * m[2] + v.y * m[6] + v.z * m[10] + m[14];
        out.w = v.x * m[3] + v.y * m[7] + v.z * m[11] + m[15];
    }

    /** Transforms a direction: the translation row is left out. out may be in. */
    public void apply(final Vector3 out, final Vector3 in)
    {
        float x = in.x * m[0] + in.y * m[4] + in.z * m[8];
        float y = in.x * m[1] + in.y * m[5] + in.z * m[9];
        out.z = in.x * m[2] + in.y * m[6] + in.z * m[10];
        out.x = x;
        out.y = y;
    }

    public Vector3 apply(final Vector3 in)
    {
        Vector3 out = new Vector3();
        apply(out, in);
        return out;
    }

    /** Maps clip space (x/w and y/w in -1..1, y up) to the pixels of the rectangle, y down. */
    public static Transform viewport(final int x, final int y, final int w, final int h)
    {
        Transform t = new Transform();
        t.setIdentity();
        t.m[index(0,0)] = w * 0.5f;
        t.m[index(1,1)] = -h * 0.5f;
        t.m[index(3,0)] = x + w * 0.5f;
        t.m[index(3,1)] = y + h * 0.5f;
        return t;
    }

    /** Left-handed perspective looking down +z; depth runs from 0 at near to w at far. */
    public static Transform perspective(final float fovY, final float aspect, final float near, final float far)
    {
        Transform t = new Transform();
        float h = 1 / (float) Math.tan(fovY * 0.5f);
        t.m[index(0,0)] = h / aspect;
        t.m[index(1,1)] = h;
        t.m[index(2,2)] = far / (far - near);
        t.m[index(2,3)] = 1;
        t.m[index(3,2)] = -near * far / (far - near);
        return t;
    }

    /** The view matrix of an eye at eye looking at target, left-handed like perspective. */
    public static Transform lookAt(final Vector3 eye, final Vector3 target, final Vector3 up)
    {
        Vector3 z = target.subtract(eye);
        z.normalize();
        Vector3 x = up.cross(z);
        x.normalize();
        Vector3 y = z.cross(x);
        Transform t = new Transform();
        Vector3 axes[] = { x, y, z };
        for (int j = 0; j < 3; j++) {
            t.m[index(0,j)] = axes[j].x;
            t.m[index(1,j)] = axes[j].y;
            t.m[index(2,j)] = axes[j].z;
            t.m[index(3,j)] = -axes[j].dot(eye);
        }
        t.m[index(3,3)] = 1;
        return t;
    }

    /** Rotation about X, then Y, then Z, then the move by the offsets and distance along Z. */
    public static Transform fromCamera(final CameraState c)
    {
        Transform t = rotation(1, 2, c.rotationX)
            .multiply(rotation(2, 0, c.rotationY))
            .multiply(rotation(0, 1, c.rotationZ));
        t.m[index(3,0)] = c.offsetX;
        t.m[index(3,1)] = c.offsetY;
        t.m[index(3,2)] = c.offsetZ + c.distance;
        return t;
    }

    private static Transform rotation(final int a, final int b, final float angle)
    {
        Transform t = new Transform();
        t.setIdentity();
        float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
        t.m[index(a,a)] = cos;
        t.m[index(a,b)] = sin;
        t.m[index(b,a)] = -sin;
        t.m[index(b,b)] = cos;
        return t;
    }
}
