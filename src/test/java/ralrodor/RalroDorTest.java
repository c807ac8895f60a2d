package ralrodor;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import unnamed.TexCoords;
import unnamed.Texture;
import unnamed.Transform;
import unnamed.Vertex;

/** draw3DTriangle's clipping, and the helpers the filler tests share. */
public class RalroDorTest
{
    static final int W = 32, H = 24;
    /** 90 degrees, near 1, far 10: a point (x, y, z) lands at (16 + 12x/z, 12 - 12y/z). */
    static final Transform SETUP = Transform.perspective((float) Math.PI / 2, 4f / 3, 1, 10)
        .multiply(Transform.viewport(0, 0, W, H));
    static final int BACKGROUND = 0x123456;

    /** A corner as a core leaves it; u and v go to every layer. */
    static TexCoords corner(float x, float y, float z, int intensity, float u, float v)
    {
        TexCoords t = new TexCoords();
        SETUP.apply(t, new Vertex(x, y, z));
        t.w = 1 / t.w;
        t.x *= t.w;
        t.y *= t.w;
        t.intensity = intensity;
        Arrays.fill(t.u, u * t.w);
        Arrays.fill(t.v, v * t.w);
        return t;
    }

    /** A square of side 2 half from depth z (left edge) to z2 (right edge), u 0..1 left to right. */
    static TexCoords[] quad(float half, float z, float z2, int intensity)
    {
        return new TexCoords[] {
            corner(-half, half, z, intensity, 0, 0), corner(-half, -half, z, intensity, 0, 1),
            corner(half, half, z2, intensity, 1, 0), corner(half, -half, z2, intensity, 1, 1) };
    }

    static void draw(RalroDor r, TexCoords q[])
    {
        r.draw3DTriangleClipped(q[0], q[1], q[2]);
        if (q.length > 3)
            r.draw3DTriangleClipped(q[2], q[1], q[3]);
    }

    /** The far shape, the near one, the far one again: the near one must stay on top. */
    static void drawFarNearFar(RalroDor r, TexCoords far[], TexCoords near[])
    {
        draw(r, far);
        draw(r, near);
        draw(r, far);
    }

    static <R extends RalroDor> R target(R r, int diffuse, int intensity, Texture textures[])
    {
        int pixels[] = new int[W * H], zbuffer[] = new int[W * H];
        Arrays.fill(pixels, BACKGROUND);
        Arrays.fill(zbuffer, Integer.MAX_VALUE);
        r.setRenderTarget(W, pixels, zbuffer, 1, 10);
        r.setClipRect(0, 0, W, H);
        r.diffuse = diffuse;
        r.intensity = intensity;
        r.textures = textures;
        return r;
    }

    /** A w x h texture, the left half one colour, the right half another. */
    static Texture texture(int w, int h, int left, int right)
    {
        Texture t = new Texture();
        t.setWidth(w);
        t.setHeight(h);
        t.pixels = new int[w * h];
        for (int i = 0; i < w * h; i++)
            t.pixels[i] = (i % w < w / 2 ? left : right);
        t.setLod(0);
        return t;
    }

    /** A w x h texture, its upper rows one colour, its lower rows another. */
    static Texture rows(int w, int h, int upper, int lower)
    {
        Texture t = texture(w, h, upper, upper);
        Arrays.fill(t.pixels, w * h / 2, w * h, lower);
        return t;
    }

    /** The colour shown: the screen's colour model ignores the top byte. */
    static int pixel(RalroDor r, int x, int y)
    {
        return r.pixels[y * W + x] & 0xffffff;
    }

    @Test
    public void cornerBehindEyeDrawsOnlyTheVisiblePartInsideTheClipRect()
    {
        GRalroDor r = target(new GRalroDor(), 0xff8040, 256, new Texture[0]);
        r.setClipRect(2, 2, 28, 20);
        // a floor from z = 2 to a corner behind the eye: it runs down to the screen's bottom
        r.draw3DTriangle(corner(-1, -1, 2, 256, 0, 0), corner(1, -1, 2, 256, 0, 0), corner(0, -1, -2, 256, 0, 0));

        assertEquals(0xff8040, pixel(r, 16, 20));
        // projected as it is, the corner behind the eye would land at (16, 6)
        assertEquals(BACKGROUND, pixel(r, 16, 10));
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                int z = r.zbuffer[y * W + x];
                if (x < 2 || x >= 30 || y < 2 || y >= 22)
                    assertEquals(x + "," + y, BACKGROUND, pixel(r, x, y));
                else if (z != Integer.MAX_VALUE)
                    assertTrue(x + "," + y, z >= 0 && pixel(r, x, y) == 0xff8040);
            }
    }

    @Test
    public void partsBeyondFarOrWhollyBehindTheEyeAreNotDrawn()
    {
        GRalroDor r = target(new GRalroDor(), 0xffffff, 256, new Texture[0]);
        // a floor from z = 5 to 20; far is 10, which is row 16.8
        r.draw3DTriangle(corner(-4, -4, 5, 256, 0, 0), corner(4, -4, 5, 256, 0, 0), corner(0, -4, 20, 256, 0, 0));
        assertEquals(0xffffff, pixel(r, 16, 19));
        assertEquals(BACKGROUND, pixel(r, 16, 15));

        int before[] = (int[]) r.pixels.clone();
        r.draw3DTriangle(corner(-4, -4, -5, 256, 0, 0), corner(4, -4, -5, 256, 0, 0), corner(0, 4, -2, 256, 0, 0));
        assertArrayEquals(before, r.pixels);
    }
}
