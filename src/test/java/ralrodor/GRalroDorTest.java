package ralrodor;

import static org.junit.Assert.*;
import static ralrodor.RalroDorTest.*;

import org.junit.Test;

import unnamed.TexCoords;
import unnamed.Texture;

public class GRalroDorTest
{
    /** Size 1: apex (16, 6), base row 18 from x = 10 to 22, at any z. */
    static TexCoords[] triangle(float z, float size, int i0, int i1, int i2)
    {
        float s = z / 2 * size;
        return new TexCoords[] { corner(-s, -s, z, i0, 0, 0), corner(s, -s, z, i1, 0, 0), corner(0, s, z, i2, 0, 0) };
    }

    @Test
    public void gouraudDrawsDiffuseTimesIntensityNearestOnTop()
    {
        // a Script.xml material without a texmap has one empty slot
        GRalroDor r = target(new GRalroDor(), 0xff8040, 256, new Texture[1]);
        drawFarNearFar(r, triangle(3, 1.5f, 512, 512, 512), triangle(2, 1, 128, 128, 128));

        assertEquals(0x7f4020, pixel(r, 16, 14));
        assertEquals(BACKGROUND, pixel(r, 10, 8));
        // the far one shows where the near one does not; its channels saturate at 255
        assertEquals(0xffff80, pixel(r, 16, 5));
    }

    @Test
    public void gouraudInterpolatesTheIntensity()
    {
        GRalroDor r = target(new GRalroDor(), 0xffffff, 256, new Texture[0]);
        draw(r, triangle(2, 1, 0, 0, 256));
        assertTrue((pixel(r, 16, 8) & 0xff) > (pixel(r, 16, 16) & 0xff));
    }

    @Test
    public void flatDrawsOneColourFromTheMeanIntensity()
    {
        FlatRalroDor r = target(new FlatRalroDor(), 0xff8040, 256, new Texture[1]);
        draw(r, triangle(2, 1, 0, 256, 512));

        assertEquals(0xff8040, pixel(r, 16, 8));
        assertEquals(0xff8040, pixel(r, 12, 17));
        assertEquals(BACKGROUND, pixel(r, 16, 20));
    }
}
