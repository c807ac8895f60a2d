package ralrodor;

import static org.junit.Assert.*;
import static ralrodor.RalroDorTest.*;

import org.junit.Test;

import unnamed.TexCoords;
import unnamed.Texture;

public class LinearRalroDorTest
{
    @Test
    public void drawsTexelsNearestOnTop()
    {
        RalroDor r = target(new LinearRalroDor(), 0, 256, new Texture[] { texture(8, 8, 0xc00000, 0x0000c0) });
        // x = 10 to 22 at z = 2; behind it a larger mirrored one leaning from z = 2.5 (x = 6.4)
        // to 4 (x = 22)
        TexCoords far[] = quad(2, 2.5f, 4, 256);
        for (int i = 0; i < 4; i++)
            far[i].u[0] = far[i].w - far[i].u[0];
        drawFarNearFar(r, far, quad(1, 2, 2, 256));

        assertEquals(0xc00000, pixel(r, 12, 12));
        assertEquals(0x0000c0, pixel(r, 20, 12));
        // the far one shows where the near one does not, its depth stepping in x and y
        assertEquals(0x0000c0, pixel(r, 8, 12));
        assertEquals(0x0000c0, pixel(r, 10, 19));
        // its depth z/w lies between that of z = 2.5 (0.67) and z = 4 (0.83)
        float depth = r.zbuffer[19 * W + 10] / 2147483648f;
        assertTrue(depth > 0.66f && depth < 0.84f);
        assertEquals(BACKGROUND, pixel(r, 4, 12));
    }
}
