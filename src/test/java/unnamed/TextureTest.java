package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TextureTest
{
    @Test
    public void setLodPicksTheLevelNearestOneTexelPerPixel()
    {
        assertEquals(-1, Texture.highestBit(0));
        assertEquals(6, Texture.highestBit(64));
        Texture t = new Texture();
        t.setWidth(64);
        t.setHeight(32);
        t.pixels = new int[64 * 32];
        for (int i = 0; i < t.pixels.length; i++)
            t.pixels[i] = (i & 1) == 0 ? 0xff000000 : 0xffc8c8c8;
        t.setLod(0);
        assertSame(t.pixels, t.texels);
        assertEquals(63, t.uMask);
        assertEquals(31, t.vMask);
        // One texel per pixel: step 1/64 as the setups measure it stays on level 0.
        t.setLod(lod(1 / 64f));
        assertEquals(6, t.log2Width);
        // Four texels per pixel: level 2, a 16x8 average of the checker.
        t.setLod(lod(4 / 64f));
        assertEquals(4, t.log2Width);
        assertEquals(16, t.uScale);
        assertEquals(8, t.vScale);
        assertEquals(7, t.vMask);
        assertEquals(0xff646464, t.texels[0]);
        // Far more texels than pixels stops at the smallest level the shorter side allows.
        t.setLod(lod(1));
        assertEquals(0, t.vMask);
        assertEquals(1, t.uMask);
    }

    /** The measure TSetupRalroDor and TGSetupRalroDor pass. */
    static int lod(float step)
    {
        return (int) (0.85F + Math.max(step, (float) Math.sqrt(step)) * 64.0F);
    }
}
