package ralrodor;

import unnamed.SpanState;
import unnamed.TexCoords;
import unnamed.Texture;

/**
 * Base of the triangle fillers: the render target, the clip rectangle, the material's colours and
 * textures, and draw3DTriangle, which clips a triangle of a frustum-crossing scene before the
 * filler's own setup draws it.
 */
public abstract class RalroDor
{
    public int pixels[];
    public int zbuffer[];
    public int pitch;
    public int left, right, top, bottom;
    public Texture textures[];
    public int diffuse, specular, intensity;

    /**
     * Corners in clip space while draw3DTriangle cuts them: x, y, z, w, intensity, u[8], v[8].
     * Six planes add at most two corners each, and the polygon grows by at most one per plane.
     */
    private float clipCorners[][] = new float[15][21];
    private float polygon[][] = new float[9][];
    private float clipped[][] = new float[9][];
    private TexCoords projected[] = new TexCoords[9];

    public void setRenderTarget(int width, int pixels[], int zbuffer[], float near, float far)
    {
        this.pitch = width;
        this.pixels = pixels;
        this.zbuffer = zbuffer;
    }

    public void setClipRect(int x, int y, int w, int h)
    {
        left = x;
        top = y;
        right = x + w;
        bottom = y + h;
    }

    /**
     * For a triangle whose corners may lie behind the eye, beyond far or off screen: the corners
     * go back to clip space (the cores left x/w, y/w, z, 1/w and u/w, v/w), the triangle is cut
     * against near (z >= 0), far (z <= w) and the clip rectangle, and the pieces are projected
     * again and drawn through draw3DTriangleClipped.
     */
    public void draw3DTriangle(TexCoords a, TexCoords b, TexCoords c)
    {
        toClipSpace(a, polygon[0] = clipCorners[0]);
        toClipSpace(b, polygon[1] = clipCorners[1]);
        toClipSpace(c, polygon[2] = clipCorners[2]);
        int n = 3, used = 3;

        for (int plane = 0; plane < 6; plane++) {
            int m = 0;
            float p[] = polygon[n - 1];
            float dp = distance(plane, p);
            for (int i = 0; i < n; i++) {
                float q[] = polygon[i];
                float dq = distance(plane, q);
                // an edge crossing the plane gets a corner where it crosses
                if ((dp >= 0) != (dq >= 0)) {
                    float t = dp / (dp - dq);
                    float r[] = clipCorners[used++];
                    for (int k = 0; k < 21; k++)
                        r[k] = p[k] + t * (q[k] - p[k]);
                    clipped[m++] = r;
                }
                if (dq >= 0)
                    clipped[m++] = q;
                p = q;
                dp = dq;
            }
            float swap[][] = polygon;
            polygon = clipped;
            clipped = swap;
            n = m;
            if (n < 3)
                return;
        }

        // nothing was cut: draw the corners as the core left them
        if (used == 3) {
            draw3DTriangleClipped(a, b, c);
            return;
        }
        for (int i = 0; i < n; i++) {
            if (projected[i] == null)
                projected[i] = new TexCoords();
            TexCoords t = projected[i];
            float r[] = polygon[i];
            t.w = 1 / r[3];
            t.x = r[0] * t.w;
            t.y = r[1] * t.w;
            t.z = r[2];
            t.intensity = (int) r[4];
            for (int k = 0; k < 8; k++) {
                t.u[k] = r[5 + k] * t.w;
                t.v[k] = r[13 + k] * t.w;
            }
        }
        for (int i = 1; i < n - 1; i++)
            draw3DTriangleClipped(projected[0], projected[i], projected[i + 1]);
    }

    private static void toClipSpace(TexCoords t, float r[])
    {
        float w = 1 / t.w;
        r[0] = t.x * w;
        r[1] = t.y * w;
        r[2] = t.z;
        r[3] = w;
        r[4] = t.intensity;
        for (int k = 0; k < 8; k++) {
            r[5 + k] = t.u[k] * w;
            r[13 + k] = t.v[k] * w;
        }
    }

    /** Inside is 0 or more: near, far, left, right, top, bottom. */
    private float distance(int plane, float r[])
    {
        switch (plane) {
            case 0: return r[2];
            case 1: return r[3] - r[2];
            case 2: return r[0] - left * r[3];
            case 3: return right * r[3] - r[0];
            case 4: return r[1] - top * r[3];
            default: return bottom * r[3] - r[1];
        }
    }

    /** color's channels times intensity (256 is 1.0), each saturating at 255. */
    static int modulate(int color, int intensity)
    {
        if (intensity < 0)
            intensity = 0;
        int r = (color >> 16 & 0xff) * intensity >> 8;
        int g = (color >> 8 & 0xff) * intensity >> 8;
        int b = (color & 0xff) * intensity >> 8;
        return (r > 255 ? 255 : r) << 16 | (g > 255 ? 255 : g) << 8 | (b > 255 ? 255 : b);
    }

    public abstract void draw3DTriangleClipped(TexCoords a, TexCoords b, TexCoords c);

    public abstract void drawSpans(SpanState span, int subdiv);
}
