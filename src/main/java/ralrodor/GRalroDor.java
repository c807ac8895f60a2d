package ralrodor;

import unnamed.SpanState;
import unnamed.TexCoords;
import unnamed.Texture;

/**
 * Gouraud-shaded, untextured tri-rasterizer: the diffuse colour times the interpolated intensity,
 * channels saturating, depth tested. MTGSetupRalroDor sets it up with no texture layers (a
 * material's slots may hold none), so it only steps edges, shade and depth.
 */
public class GRalroDor extends MTGSetupRalroDor {

    static final Texture NO_TEXTURES[] = new Texture[0];

    public void draw3DTriangleClipped(TexCoords v0, TexCoords v1, TexCoords v2) {
        textures = NO_TEXTURES;
        super.draw3DTriangleClipped(v0, v1, v2);
    }

    public void drawSpans(SpanState s, int subdiv) {
        int xLeft = s.leftX;
        int xRight = s.rightX;
        int dxLeft = s.leftStep;
        int dxRight = s.rightStep;
        int shade = s.zStart16;
        int z = s.zRow;
        int rows = s.topCount;
        int offset = s.startRow * pitch;
        // the column the start values belong to, as the setup presteps them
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
                shade += (x - prevX) * s.zXStep16;
                z += (x - prevX) * s.zXStep;
                int shadeCur = shade;
                int zCur = z;
                int p = offset + x;
                while (width-- > 0) {
                    // Smaller z is nearer.
                    if (zCur < zbuffer[p]) {
                        zbuffer[p] = zCur;
                        pixels[p] = modulate(diffuse, shadeCur >> 16);
                    }
                    p++;
                    zCur += s.zXStep;
                    shadeCur += s.zXStep16;
                }
                offset += pitch;
                xLeft += dxLeft;
                xRight += dxRight;
                shade += s.zRowStep16;
                z += s.zRowStep;
            }
        }
    }
}
