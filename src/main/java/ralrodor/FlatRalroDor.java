package ralrodor;

import unnamed.SpanState;
import unnamed.TexCoords;

/**
 * Flat-shaded, untextured tri-rasterizer: one colour per triangle, the diffuse colour times the
 * mean of the corners' intensities, depth tested. MTGSetupRalroDor sets up edges and depth, with
 * no texture layers.
 */
public final class FlatRalroDor extends MTGSetupRalroDor {

    private int color;

    public final void draw3DTriangleClipped(TexCoords v0, TexCoords v1, TexCoords v2) {
        color = modulate(diffuse, (v0.intensity + v1.intensity + v2.intensity) / 3);
        textures = GRalroDor.NO_TEXTURES;
        super.draw3DTriangleClipped(v0, v1, v2);
    }

    public final void drawSpans(SpanState s, int subdiv) {
        int xLeft = s.leftX;
        int xRight = s.rightX;
        int dxLeft = s.leftStep;
        int dxRight = s.rightStep;
        int z = s.zRow;
        int rows = s.topCount;
        int offset = s.startRow * pitch;
        // the column the start depth belongs to, as the setup presteps it
        int x = (xLeft >> 16) - (xLeft >> 31);

        for (int pass = 0; pass < 2; pass++) {
            // the lower half replaces the short edge
            if (pass == 1) {
                rows = s.bottomCount;
                if (s.longOnRight) {
                    xLeft = s.leftX2;
                    dxLeft = s.leftStep2;
                } else {
                    xRight = s.rightX2;
                    dxRight = s.rightStep2;
                }
            }
            while (rows-- > 0) {
                int prevX = x;
                x = Math.max(left, xLeft >> 16);
                int width = Math.min(right, xRight >> 16) - x;
                z += (x - prevX) * s.zXStep;
                int zCur = z;
                int p = offset + x;
                while (width-- > 0) {
                    // Smaller z is nearer.
                    if (zCur < zbuffer[p]) {
                        zbuffer[p] = zCur;
                        pixels[p] = color;
                    }
                    p++;
                    zCur += s.zXStep;
                }
                offset += pitch;
                xLeft += dxLeft;
                xRight += dxRight;
                z += s.zRowStep;
            }
        }
    }
}
