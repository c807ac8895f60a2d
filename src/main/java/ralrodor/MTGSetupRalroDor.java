/*
 * Sets up a triangle in floating point with up to eight textures, an intensity, depth and a w
 * term, then hands the filled SpanState to drawSpans. After sorting vertices by y and clipping
 * rows to top and bottom, it measures gradients along the long edge v0→v2 and across v1's row. It
 * then rewrites the row steps to hold a fixed column and presteps every value to the first drawn
 * pixel. Intensity travels as 16.16 in zStart16, zXStep16 and zRowStep16, and z*w as a 2^31 scale
 * in zRow, zXStep and zRowStep. The span field and the coordinate arrays are overwritten by each
 * call.
 */
package ralrodor;

import unnamed.SpanState;
import unnamed.TexCoords;
import unnamed.Texture;
import unnamed.Vector3;

public abstract class MTGSetupRalroDor extends RalroDor {

    public SpanState span = new SpanState();
    /**
     * Per-texture u and v of the sorted vertices; every loop runs to textures.length, so eight
     * slots bound the textures a call can use.
     */
    public float startU[] = new float[8];
    public float startV[] = new float[8];
    public float midU[] = new float[8];
    public float midV[] = new float[8];
    public float endU[] = new float[8];
    public float endV[] = new float[8];

    public void draw3DTriangleClipped(TexCoords v0, TexCoords v1, TexCoords v2) {
        float y0;
        float x0;
        float c0;
        float zw0;
        float iw0;
        float y1;
        float x1;
        float c1;
        float zw1;
        float iw1;
        float y2;
        float x2;
        float c2;
        float zw2;
        float iw2;

        // sort vertices by y
        if (v2.y < v1.y) {
            TexCoords t = v1;
            v1 = v2;
            v2 = t;
        }

        if (v1.y < v0.y) {
            TexCoords t = v0;
            v0 = v1;
            v1 = t;
        }

        if (v2.y < v1.y) {
            TexCoords t = v1;
            v1 = v2;
            v2 = t;
        }

        x0 = v0.x;
        y0 = v0.y;
        c0 = v0.intensity;
        zw0 = v0.z * v0.w;

        x1 = v1.x;
        y1 = v1.y;
        c1 = v1.intensity;
        zw1 = v1.z * v1.w;

        x2 = v2.x;
        y2 = v2.y;
        c2 = v2.intensity;
        zw2 = v2.z * v2.w;

        iw0 = v0.w;
        iw1 = v1.w;
        iw2 = v2.w;

        for (int i = 0; i < this.textures.length; i++) {
            startU[i] = v0.u[i];
            startV[i] = v0.v[i];
            midU[i] = v1.u[i];
            midV[i] = v1.v[i];
            endU[i] = v2.u[i];
            endV[i] = v2.v[i];
        }

        // Gaps under 0.05 between sorted y values are closed, so a near-flat half gets dy 0 and
        // zero gradients instead of huge ones.
        if (y1 - y0 < 0.05f) {
            y0 = y1;
        }
        if (y2 - y1 < 0.05f) {
            y1 = y2;
        }
        float dy01 = y1 - y0;
        float dy02 = y2 - y0;

        // Rows are clipped and truncated; e.g. y0 = -2.5, y1 = 3.7, y2 = 10.2 with top 0 and
        // bottom 8 give startY 0, midY 3, endY 8: three upper and five lower rows.
        int startY = (int) Math.max(top, y0);
        int midY = (int) Math.min(bottom, Math.max(top, y1));
        int endY = (int) Math.min(bottom, y2);

        span.topCount = midY - startY;
        span.bottomCount = endY - midY;
        span.startRow = startY;

        if (span.topCount + span.bottomCount == 0) {
            return;
        }
        float invxl0;

        // invxl0 starts as the short edge v0→v1 in x per row, invxl1 as the long edge.
        if (dy01 != 0) {
            invxl0 = (x1 - x0) / dy01;
        } else {
            invxl0 = 0.0f;
        }
        float invxl1;
        float invzl1;
        float invil1;

        if (dy02 != 0) {
            float inv = Vector3.reciprocal(dy02);

            invxl1 = (x2 - x0) * inv;
            invil1 = (c2 - c0) * inv;
            invzl1 = (zw2 - zw0) * inv;
            span.invWPerY = (iw2 - iw0) * inv;
            for (int i = 0; i < this.textures.length; i++) {
                span.texUPerY[i] = (endU[i] - startU[i]) * inv;
                span.texVPerY[i] = (endV[i] - startV[i]) * inv;
            }
        } else {
            invxl1 = 0.0f;
            invil1 = 0.0f;
            invzl1 = 0.0f;
            span.invWPerY = 0.0f;
            for (int i = 0; i < this.textures.length; i++) {
                span.texUPerY[i] = 0.0f;
                span.texVPerY[i] = 0.0f;
            }
        }

        // xmid and invWMid_add are x and w on the long edge at y1; x gradients divide the gap
        // between these and v1's values by oppositeX, the row width there.
        float xmid = x0 + dy01 * invxl1;
        float invWMid_add = iw0 + dy01 * span.invWPerY;

        float oppositeX = xmid - x1;
        float invil0;
        float invzl0;
        if (oppositeX != 0.0f) {
            float inv = Vector3.reciprocal(oppositeX);

            float cx = c0 + dy01 * invil1;
            float zwx = zw0 + dy01 * invzl1;

            invil0 = (cx - c1) * inv;
            invzl0 = (zwx - zw1) * inv;
            span.invWPerX = (invWMid_add - iw1) * inv;

            for (int i = 0; i < this.textures.length; i++) {
                float a = startU[i] + dy01 * span.texUPerY[i];
                float b = startV[i] + dy01 * span.texVPerY[i];
                span.texUPerX[i] = (a - midU[i]) * inv;
                span.texVPerX[i] = (b - midV[i]) * inv;
            }
        } else {
            invil0 = 0.0f;
            invzl0 = 0.0f;
            span.invWPerX = 0.0f;
            for (int i = 0; i < this.textures.length; i++) {
                span.texUPerX[i] = 0.0f;
                span.texVPerX[i] = 0.0f;
            }
        }

        // span length between perspective corrections, shorter for stronger depth change
        int steps = Math.max(2, (int) ((Vector3.reciprocal(iw1) + Vector3.reciprocal(invWMid_add)) * (iw1 + invWMid_add) * 0.25f * -320.0f + 340.0f));

        // Row steps lose the x gradient times the long-edge slope so they step down a fixed
        // column; w and each texture's steps get the same treatment below.
        float invuxl0 = invil1 - invil0 * invxl1;
        float invuux0 = invzl1 - invzl0 * invxl1;
        span.zRowStep16 = (int) (invuxl0 * 65536.0f);
        span.zRowStep = (int) (invuux0 * 2147483648.0f);

        span.invWPerY -= span.invWPerX * invxl1;

        for (int i = 0; i < this.textures.length; i++) {
            span.texUPerY[i] -= span.texUPerX[i] * invxl1;
            span.texVPerY[i] -= span.texVPerX[i] * invxl1;
        }

        // A long edge right of v1 swaps the slopes, so invxl1 then holds the left boundary.
        span.longOnRight = (xmid > x1);
        if (span.longOnRight) {
            float a = invxl1;
            invxl1 = invxl0;
            invxl0 = a;
        }

        // prestep spans from y0 to startY + 1, covering clipped rows too; e.g. y0 = -2.5 with
        // startY 0 gives 3.5.
        float prestep = (float) (startY + 1) - y0;
        span.leftX = (int) ((x0 + prestep * invxl1) * 65536.0f);
        span.rightX = (int) ((x0 + prestep * invxl0) * 65536.0f);

        float c = c0 + prestep * invuxl0;
        float zw = zw0 + prestep * invuux0;

        span.invW = iw0 + prestep * span.invWPerY;

        for (int i = 0; i < this.textures.length; i++) {
            span.texU[i] = startU[i] + prestep * span.texUPerY[i];
            span.texV[i] = startV[i] + prestep * span.texVPerY[i];
        }

        // prestep2 reaches from x0 to the column after the left edge; leftX >> 31 is -1 for a
        // negative edge, so an edge at -1.5 gives -2 + 1 + 1 = 0, while 1.5 gives 2.
        float prestep2 = (float) ((span.leftX >> 16) - (span.leftX >> 31) + 1) - x0;
        c += prestep2 * invil0;
        zw += prestep2 * invzl0;
        span.zStart16 = (int) (c * 65536.0f);
        span.zXStep16 = (int) (invil0 * 65536.0f);
        span.zRow = (int) (zw * 2147483648.0f);
        span.zXStep = (int) (invzl0 * 2147483648.0f);
        span.invW += prestep2 * span.invWPerX;

        for (int i = 0; i < this.textures.length; i++) {
            span.texU[i] += prestep2 * span.texUPerX[i];
            span.texV[i] += prestep2 * span.texVPerX[i];
        }

        // Texture scales are applied only after all gradient math, so every texture value reaching
        // drawSpans is in texels.
        for (int i = 0; i < this.textures.length; i++) {
            Texture tex = this.textures[i];
            span.texU[i] *= (float) tex.uScale;
            span.texUPerX[i] *= (float) tex.uScale;
            span.texUPerY[i] *= (float) tex.uScale;
            span.texV[i] *= (float) tex.vScale;
            span.texVPerX[i] *= (float) tex.vScale;
            span.texVPerY[i] *= (float) tex.vScale;
        }

        // Slopes become 16.16 after the swap, so leftStep follows the left boundary.
        span.leftStep = (int) (invxl1 * 65536.0f);
        span.rightStep = (int) (invxl0 * 65536.0f);

        float dy12 = y2 - y1;

        if (span.bottomCount > 0) {
            prestep = (float) (midY + 1) - y1;
            if (span.longOnRight) {
                float inv = (x2 - x1) / dy12;
                span.leftX2 = (int) ((x1 + prestep * inv) * 65536.0f);
                span.leftStep2 = (int) (inv * 65536.0f);
            } else {
                float inv = (x2 - x1) / dy12;
                span.rightX2 = (int) ((x1 + prestep * inv) * 65536.0f);
                span.rightStep2 = (int) (inv * 65536.0f);
            }
        }

        // steps is 20 when w at v1 equals w on the long edge, since (1/a + 1/b)(a + b) = 4 and 4 *
        // 0.25 * -320 + 340 = 20; a ratio of 2 gives 4.5, which falls to the floor of 2.
        drawSpans(span, steps);
    }
}
