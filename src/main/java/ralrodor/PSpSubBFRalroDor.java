/*
 * Draws a square point sprite centred on the vertex, bilinearly filtering the first texture and
 * subtracting the result from the framebuffer with per-channel clamping at zero. The sprite is
 * clipped to the drawing bounds, and one vertex depth is tested against the z-buffer per pixel
 * without being written.
 */
package ralrodor;

import unnamed.TexCoords;
import unnamed.Texture;

public class PSpSubBFRalroDor extends PointSpriteRalroDor {

    public void drawSprite(TexCoords v, float size) {
        Texture tex = textures[0];
        float x = (float) (v.x - size * 0.5f);
        float y = (float) (v.y - size * 0.5f);
        float scale = 65536.0f / size;
        int du = (int) (tex.uScale * scale);
        int dv = (int) (tex.vScale * scale);

        int x0 = Math.max(left, (int) x);
        int y0 = Math.max(top, (int) y);

        // One depth for the whole sprite; smaller values pass.
        int z = (int) (v.z * v.w * 2147483648.0f);

        int u = (int) ((x0 + 1 - x) * du);
        int v0 = (int) ((y0 + 1 - y) * dv);
        int w = Math.min(right, (int) (x + size)) - x0;
        int h = Math.min(bottom, (int) (y + size)) - y0;

        int adr = x0 + y0 * pitch;
        int vshf = 16 - tex.log2Width;
        int m1 = tex.vMask << tex.log2Width;
        int m2 = 1 << tex.log2Width;

        for (int j = 0; j < h; j++) {
            int kC = u;

            int i = 0;
            int adr1 = adr;

            while (i < w) {

                if (z < zbuffer[adr1]) {
                    int col1 = kC >> 16;
                    int rv = v0 >> vshf;

                    col1 &= tex.uMask;
                    rv &= m1;

                    // the four neighbouring texels
                    int col00 = tex.texels[col1 + rv];
                    col1 = col1 + 1 & tex.uMask;
                    int col10 = tex.texels[col1 + rv];
                    int rv1 = rv + m2 & m1;
                    int col11 = tex.texels[col1 + rv1];
                    col1 = col1 - 1 & tex.uMask;
                    int col01 = tex.texels[col1 + rv1];

                    // fu and fv weight the four neighbours; e.g. fu 64 and fv 128 give 96, 32, 96,
                    // 32.
                    int fu = kC >> 8 & 0xFF;
                    int fv = v0 >> 8 & 0xFF;
                    int k1 = 256 - fu;
                    int k2 = 256 - fv;
                    int m00 = k1 * k2 >> 8;
                    int m10 = fu * k2 >> 8;
                    int m01 = k1 * fv >> 8;
                    int m11 = fu * fv >> 8;

                    int rb = (col00 & 0xFF00FF) * m00 + (col10 & 0xFF00FF) * m10 + (col01 & 0xFF00FF) * m01
                            + (col11 & 0xFF00FF) * m11 & 0xFE00FF00;
                    int ga = (col00 & 0xFF00) * m00 + (col10 & 0xFF00) * m10 + (col01 & 0xFF00) * m01
                            + (col11 & 0xFF00) * m11 & 0xFE0000;

                    // saturating subtract of the filtered texel
                    int scol = (pixels[adr1] & 0xFEFEFF) - ((rb | ga) >>> 8);
                    // A channel that drops below zero borrows through the cleared low bit above
                    // it, or bit 24 for red, setting that bit; the mask built from lra zeroes each
                    // such channel, e.g. blue 50 - 100 sets bit 8 and blue becomes 0.
                    int lra = scol & 0x1010100;
                    pixels[adr1] = scol & ~(lra - (lra >> 8));
                }
                i++;
                adr1++;
                kC += du;
            }
            adr += pitch;
            v0 += dv;
        }
    }
}
