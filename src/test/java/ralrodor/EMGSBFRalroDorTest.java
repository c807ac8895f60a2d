package ralrodor;

import static org.junit.Assert.*;
import static ralrodor.RalroDorTest.*;

import org.junit.Test;

import unnamed.TexCoords;
import unnamed.Texture;

/** EMGSBFRalroDor and EMBMGSBFRalroDor, filled by MTGSetupRalroDor. */
public class EMGSBFRalroDorTest
{
    static void assertNear(int expected, int actual)
    {
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(Integer.toHexString(actual), expected >> shift & 0xff, actual >> shift & 0xff, 2);
    }

    /** z = 2: x = 7 to 25, with every layer's u, v at 0.25. */
    static TexCoords[] square(float z, int intensity)
    {
        TexCoords q[] = quad(1.5f * z / 2, z, z, intensity);
        for (int i = 0; i < 4; i++) {
            java.util.Arrays.fill(q[i].u, 0.25f * q[i].w);
            java.util.Arrays.fill(q[i].v, 0.25f * q[i].w);
        }
        return q;
    }

    @Test
    public void litLightMapPlusShadeModulatesTheTextureNearestOnTop()
    {
        // light term 64 lit at 512 gives 128, plus the shade 64: the texture at 192/256
        RalroDor r = target(new EMGSBFRalroDor(), 0, 512,
            new Texture[] { texture(16, 16, 0x40, 0x40), texture(8, 8, 0xc08040, 0xc08040) });
        drawFarNearFar(r, square(3, 300), square(2, 64));

        assertNear(0x906030, pixel(r, 16, 12));
        assertEquals(BACKGROUND, pixel(r, 4, 12));
    }

    @Test
    public void bumpMovesTheLightMapLookupInUAndV()
    {
        // light term = the texel's index: (4, 4) is 68; a bump of 8 in u (blue) and 4 in v (red)
        // moves it to (12, 8), 140
        Texture light = texture(16, 16, 0, 0);
        for (int i = 0; i < 256; i++)
            light.pixels[i] = i;
        // the texture, 8 wide, is white on its upper half: its rows are not the light map's
        Texture white = texture(8, 8, 0xffffff, 0xffffff);
        java.util.Arrays.fill(white.pixels, 32, 64, 0);
        RalroDor r = target(new EMBMGSBFRalroDor(), 0, 256,
            new Texture[] { light, texture(8, 8, 0x040008, 0x040008), white });
        draw(r, square(2, 0));

        assertNear(0x8b8b8b, pixel(r, 16, 12));
    }
}
