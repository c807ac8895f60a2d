/*
 * Rasterizes one z-buffered, textured triangle with affine texture interpolation, entirely in
 * integer fixed point. The vertices are sorted by y and converted to 28.4 screen coordinates.
 * Per-row and per-pixel steps for depth, u and v are then derived from the long edge v0→v2,
 * measured at the middle vertex's row. The same method walks the upper rows between the long edge
 * and v0→v1, then swaps in the v1→v2 edge for the lower rows. Texels from the first texture are
 * written wherever the new depth is smaller than the stored one.
 */
package ralrodor;

import unnamed.SpanState;
import unnamed.TexCoords;
import unnamed.Texture;

public class LinearRalroDor extends RalroDor {

    public final void draw3DTriangleClipped(TexCoords v0, TexCoords v1, TexCoords v2) {
        int y0, y1, y2;
        int x0, x1, x2;
        float z0, z1, z2;
        // u and v values hold texel coordinates in 16.16 fixed point.
        int u0, v0t, u1, v1t, u2, v2t;

        SpanState span = new SpanState();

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

        // 28.4 fixed point screen coordinates
        x0 = (int) (v0.x * 16.0f);
        x1 = (int) (v1.x * 16.0f);
        x2 = (int) (v2.x * 16.0f);
        y0 = (int) (v0.y * 16.0f);
        y1 = (int) (v1.y * 16.0f);
        y2 = (int) (v2.y * 16.0f);

        // Only the first texture is sampled, so the scales, masks and log2Width all come from
        // textures[0].
        Texture tex = textures[0];

        // Depth is z times w, later scaled by 2^31 into an int, so Java's float-to-int conversion
        // clamps products of 1 or more to Integer.MAX_VALUE.
        z0 = v0.z * v0.w;
        z1 = v1.z * v1.w;
        z2 = v2.z * v2.w;

        // Each coordinate is divided by w, scaled to texels and shifted into 16.16; these values
        // are then interpolated linearly in screen space.
        u0 = (int) (v0.u[0] / v0.w * tex.uScale * 65536.0f);
        v0t = (int) (v0.v[0] / v0.w * tex.vScale * 65536.0f);
        u1 = (int) (v1.u[0] / v1.w * tex.uScale * 65536.0f);
        v1t = (int) (v1.v[0] / v1.w * tex.vScale * 65536.0f);
        u2 = (int) (v2.u[0] / v2.w * tex.uScale * 65536.0f);
        v2t = (int) (v2.v[0] / v2.w * tex.vScale * 65536.0f);

        int dy01 = y1 - y0;
        int dy02 = y2 - y0;

        // Dropping the four fraction bits gives whole rows; e.g. y0 = 0x35 (3.3125) and y1 = 0x90
        // (9.0) give startY 3, midY 9 and topCount 6.
        int startY = y0 >> 4;
        int midY = y1 >> 4;
        int endY = y2 >> 4;

        span.topCount = midY - startY;
        span.bottomCount = endY - midY;
        span.startRow = startY;

        // A triangle that covers no whole row draws nothing.
        if (span.topCount + span.bottomCount == 0) {
            return;
        }
        // rightStep starts as the short edge v0→v1 in pixels per row, 16.16; a flat top edge gets
        // slope 0.
        if (dy01 != 0) {
            span.rightStep = (x1 - x0 << 16) / dy01;
        } else {
            span.rightStep = 0;
        }

        int u_step, v_step;

        // dy02 is in 28.4, so the << 16, << 4 and 16 / dy02 factors turn differences along the
        // long edge into per-row steps.
        if (dy02 != 0) {
            float inv = 16.0f / dy02;
            span.leftStep = (x2 - x0 << 16) / dy02;
            span.zRowStep = (int) (2147483648.0f * (z2 - z0) * inv);
            u_step = (u2 - u0 << 4) / dy02;
            v_step = (v2t - v0t << 4) / dy02;
        } else {
            span.leftStep = 0;
            span.zRowStep = 0;
            u_step = 0;
            v_step = 0;
        }

        // opposite_x is the long edge's x at v1's row and adjacent_y the 28.4 distance from v1 to
        // it; e.g. x0 = 0, x2 = 160, y0 = 0, y1 = 80, y2 = 160 give leftStep 65536 and opposite_x
        // 80, so x1 = 16 yields adjacent_y 64, four pixels.
        int opposite_x = x0 + (dy01 * span.leftStep >> 16);
        int adjacent_y = opposite_x - x1;
        int u_offset;
        int u_step_along_x, v_step_along_x;

        // Per-pixel gradients are the long edge's interpolated values minus v1's values on that
        // row, divided by that width; a zero width leaves them 0.
        if (adjacent_y != 0) {
            float inv = 16.0f / adjacent_y;
            float base_z = z0 + (float) dy01 * span.zRowStep * 0.0625f / 2147483648.0f;
            int base_u = u0 + (dy01 * u_step >> 4);
            int base_v = v0t + (dy01 * v_step >> 4);

            span.zXStep = (int) ((base_z - z1) * 2147483648.0f * inv);
            u_offset = base_u - (u1);
            u_step_along_x = u_offset << 4;
            u_step_along_x /= adjacent_y;
            int v_offset = base_v - (v1t);
            v_step_along_x = v_offset << 4;
            v_step_along_x /= adjacent_y;
        } else {
            span.zXStep = 0;
            u_step_along_x = 0;
            v_step_along_x = 0;
        }

        // Subtracting the x gradient times the long-edge slope, taken before the swap below, turns
        // along-edge row steps into fixed-column steps, which the loop corrects with x_delta
        // whenever the left edge changes column.
        span.zRowStep -= (int) ((float) span.zXStep * span.leftStep * 0.0000152587890625f);
        u_step -= (((long) u_step_along_x << 16) * span.leftStep >> 32);
        v_step -= (((long) v_step_along_x << 16) * span.leftStep >> 32);

        // When the long edge lies right of v1 the slopes swap, so leftStep and rightStep follow
        // the left and right ends of each row.
        span.longOnRight = opposite_x > x1;

        if (span.longOnRight) {
            int tmp = span.leftStep;
            span.leftStep = span.rightStep;
            span.rightStep = tmp;
        }

        // prestep is the 28.4 distance from y0 to the next multiple of 16; e.g. y0 = 0x35 gives
        // 0x30 + 16 - 0x35 = 11, and y0 = 0x30 gives a full 16.
        int prestep = (y0 & ~0xf) + 16 - y0;

        span.leftX = x0 << 12;
        span.leftX += prestep * span.leftStep >> 4;
        span.rightX = x0 << 12;
        span.rightX += prestep * span.rightStep >> 4;
        span.zRow = (int) (z0 * 2147483648.0f + prestep * span.zRowStep * 0.0625f);

        int u = u0 + (prestep * u_step >> 4);
        int v = v0t + (prestep * v_step >> 4);
        // prestep_x moves the start values from x0 to the column after the left edge's integer
        // part; e.g. a left edge at 5.5 pixels with x0 = 0x50 gives 0x50 + 16 - 0x50 = 16.
        int prestep_x = (span.leftX >> 16 << 4) + 16 - x0;
        span.zRow += (int) (prestep_x * span.zXStep * 0.0625f);
        u += prestep_x * u_step_along_x >> 4;
        v += prestep_x * v_step_along_x >> 4;

        int dy12 = y2 - y1;

        // The v1→v2 edge replaces the short edge, prestepped from y1; bottomCount > 0 means y2
        // lies in a later row than y1, so dy12 is nonzero.
        if (span.bottomCount > 0) {
            prestep = (y1 & ~0xf) + 16 - y1;
            if (span.longOnRight) {
                span.leftStep2 = (x2 - x1 << 16) / dy12;
                span.leftX2 = x1 << 12;
                span.leftX2 += (prestep * span.leftStep2) >> 4;
            } else {
                span.rightStep2 = (x2 - x1 << 16) / dy12;
                span.rightX2 = x1 << 12;
                span.rightX2 += (prestep * span.rightStep2) >> 4;
            }
        }

        int left_x = span.leftX;
        int right_x = span.rightX;
        int left_dx = span.leftStep;
        int right_dx = span.rightStep;
        int z = span.zRow;
        int half_count = span.topCount;
        int origin = span.startRow * pitch;
        // x_start begins at the first left-edge column, so the first row sees x_delta 0, matching
        // the prestep already applied.
        int x_start = left_x >> 16;

        // sft and m2 turn 16.16 v into a texel row offset; e.g. log2Width 8 and vMask 255 give sft
        // 8 and m2 0xFF00, so v = 5.5 (0x58000) yields 0x580 & 0xFF00 = 0x500, row 5.
        int sft = 16 - tex.log2Width;
        int m2 = tex.vMask << tex.log2Width;

        int half = 0;

        // upper half first, then the lower half
        while (true) {
            // The first time a half runs out, the lower half's count and edge are loaded; the
            // second time the draw ends. A topCount of 0 switches straight to the lower half.
            if (half_count-- <= 0) {
                if (half >= 1) {
                    return;
                }
                half_count = span.bottomCount;
                if (span.longOnRight) {
                    left_x = span.leftX2;
                    left_dx = span.leftStep2;
                } else {
                    right_x = span.rightX2;
                    right_dx = span.rightStep2;
                }
                half++;
                continue;
            }

            int prev_x_position = x_start;
            x_start = left_x >> 16;

            // A right edge at or left of the left edge gives a non-positive scan_length, so the
            // row writes nothing.
            int scan_length = (right_x >> 16) - x_start;
            int x_delta = x_start - prev_x_position;

            // move the row start values to the new left edge
            z += x_delta * span.zXStep;
            u += x_delta * u_step_along_x;
            v += x_delta * v_step_along_x;

            int zz = z;
            int uu = u;
            int vv = v;
            int block_position = origin + x_start;

            while (scan_length-- > 0) {
                // Smaller depths pass; each drawn pixel stores both its depth and the texel.
                if (zz < zbuffer[block_position]) {
                    zbuffer[block_position] = zz;
                    pixels[block_position] = tex.texels[(uu >> 16 & tex.uMask) + ((vv >> sft) & m2)];
                }
                block_position++;
                zz += span.zXStep;
                uu += u_step_along_x;
                vv += v_step_along_x;
            }

            left_x += left_dx;
            right_x += right_dx;
            z = z + span.zRowStep;
            u += u_step;
            v += v_step;
            origin += pitch;
        }
    }

    // spans are drawn directly by draw3DTriangleClipped
    public final void drawSpans(SpanState span, int count) {
    }
}
