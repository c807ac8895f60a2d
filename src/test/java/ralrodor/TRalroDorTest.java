package ralrodor;

import static org.junit.Assert.*;
import static ralrodor.RalroDorTest.*;

import org.junit.Test;

import unnamed.TexCoords;
import unnamed.Texture;

/** TRalroDor, TGRalroDor and TGSBFRalroDor: the textured fillers of TSetupRalroDor and TGSetupRalroDor. */
public class TRalroDorTest
{
    /**
     * A quad leaning from z = 1.5 (x = 4) to z = 4.5 (x = 20), its texture red on the left half and
     * blue on the right. Perspective puts the halves' border at x = 16 (mid-screen would be 12). A
     * quad behind it, mirrored, is drawn before and after it.
     */
    static RalroDor drawLeaningQuad(RalroDor r, int intensity)
    {
        target(r, 0, 256, new Texture[] { texture(8, 8, 0xc00000, 0x0000c0) });
        TexCoords far[] = quad(1.5f, 2.5f, 5.5f, intensity);
        for (int i = 0; i < 4; i++)
            far[i].u[0] = far[i].w - far[i].u[0];
        drawFarNearFar(r, far, quad(1.5f, 1.5f, 4.5f, intensity));
        return r;
    }

    @Test
    public void textureIsPerspectiveCorrectAndNearestOnTop()
    {
        RalroDor r = drawLeaningQuad(new TRalroDor(), 256);
        assertEquals(0xc00000, pixel(r, 6, 12));
        assertEquals(0xc00000, pixel(r, 14, 12));
        assertEquals(0x0000c0, pixel(r, 18, 12));
        assertEquals(BACKGROUND, pixel(r, 26, 12));
    }

    @Test
    public void everyTexelRowIsReached()
    {
        // v runs 0..1 down a quad from row 3 to row 21
        RalroDor fillers[] = { new TRalroDor(), new TGRalroDor(), new LinearRalroDor() };
        for (int i = 0; i < fillers.length; i++) {
            RalroDor r = target(fillers[i], 0, 256, new Texture[] { rows(8, 8, 0xc00000, 0x0000c0) });
            draw(r, quad(1.5f, 2, 2, 256));
            assertEquals(0xc00000, pixel(r, 16, 5));
            assertEquals(0x0000c0, pixel(r, 16, 18));
        }
    }

    @Test
    public void gouraudScalesTheTexels()
    {
        RalroDor r = drawLeaningQuad(new TGRalroDor(), 128);
        assertEquals(0x600000, pixel(r, 14, 12));
        assertEquals(0x000060, pixel(r, 18, 12));
    }

    @Test
    public void filteredGouraudSaturates()
    {
        RalroDor r = drawLeaningQuad(new TGSBFRalroDor(), 512);
        // x = 14 would blend in the blue texel next to the border
        assertEquals(0xff0000, pixel(r, 12, 12));
        assertEquals(0x0000ff, pixel(r, 18, 12));
    }
}
