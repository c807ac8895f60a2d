package ralrodor;

import unnamed.SpanState;
import unnamed.TexCoords;

/**
 * Flat-shaded, untextured tri-rasterizer: one colour per triangle, the diffuse colour times the
 * mean of the corners' intensities, depth tested. It fills as GRalroDor does, with the shade held
 * at that mean.
 */
public final class FlatRalroDor extends GRalroDor {

    private int shade;

    public final void draw3DTriangleClipped(TexCoords v0, TexCoords v1, TexCoords v2) {
        shade = (v0.intensity + v1.intensity + v2.intensity) / 3;
        super.draw3DTriangleClipped(v0, v1, v2);
    }

    public final void drawSpans(SpanState s, int subdiv) {
        s.zStart16 = shade << 16;
        s.zXStep16 = 0;
        s.zRowStep16 = 0;
        super.drawSpans(s, subdiv);
    }
}
