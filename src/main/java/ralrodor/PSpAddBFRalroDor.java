/*
 * Draws a square point sprite of the given size centred on the vertex, sampling the first texture
 * with bilinear filtering. Each filtered colour is added to the framebuffer with per-channel
 * saturation. The sprite is clipped to the left, top, right and bottom bounds. One depth from the
 * vertex is tested against the z-buffer for every pixel but never written.
 */
package ralrodor;

import unnamed.TexCoords;
import unnamed.Texture;

public class PSpAddBFRalroDor extends PointSpriteRalroDor {

    public void drawSprite(TexCoords v, float size) {
        Texture tex = textures[0];
        float x = (float) (v.x - size * 0.5f);
        float y = (float) (v.y - size * 0.5f);
        // du and dv are 16.16 texel steps per screen pixel, spreading the texture scale over size
        // pixels.
        float scale = 65536.0f / size;
        int du = (int) (tex.uScale * scale);
        int dv = (int) (tex.vScale * scale);

        int x0 = Math.max(left, (int) x);
        int y0 = Math.max(top, (int) y);

        int u = (int) ((x0 + 1 - x) * du);
        int v0 = (int) ((y0 + 1 - y) * dv);
        int w = Math.min(right, (int) (x + size)) - x0;
        int h = Math.min(bottom, (int) (y + size)) - y0;

        int adr = x0 + y0 * pitch;
        // vshf and m1 turn 16.16 v into a texel row offset; m2 is one row, and masking with m1
        // wraps the next-row lookup.
        int vshf = 16 - tex.log2Width;
        int m1 = tex.vMask << tex.log2Width;
        int m2 = 1 << tex.log2Width;

        int z = (int) (v.z * v.w * 2147483648.0f);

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

                    // fu and fv are the top 8 fraction bits; e.g. fu 64 and fv 128 give weights
                    // 96, 32, 96, 32, summing to 256.
                    int fu = kC >> 8 & 0xFF;
                    int fv = v0 >> 8 & 0xFF;
                    int k1 = 256 - fu;
                    int k2 = 256 - fv;
                    int m00 = k1 * k2 >> 8;
                    int m10 = fu * k2 >> 8;
                    int m01 = k1 * fv >> 8;
                    int m11 = fu * fv >> 8;

                    // Red with blue and green are weighted in separate lanes; the masks keep red's
                    // and green's top 7 bits and blue's 8, so after >>> 8 red and green have a
                    // clear low bit.
                    int rb = (col00 & 0xFF00FF) * m00 + (col10 & 0xFF00FF) * m10 + (col01 & 0xFF00FF) * m01
                            + (col11 & 0xFF00FF) * m11 & 0xFE00FF00;
                    int ga = (col00 & 0xFF00) * m00 + (col10 & 0xFF00) * m10 + (col01 & 0xFF00) * m01
                            + (col11 & 0xFF00) * m11 & 0xFE0000;

                    // saturating add of the filtered texel
                    int scol = ((rb | ga) >>> 8) + (pixels[adr1] & 0xFEFEFF);
                    // Clearing the framebuffer's red and green low bits leaves bits 8, 16 and 24
                    // to catch each channel's carry, and lra - (lra >> 8) turns each into 0xFF
                    // over its channel; e.g. blue 200 + 100 sets bit 8 and blue becomes 0xFF.
                    int lra = scol & 0x1010100;
                    pixels[adr1] = scol | lra - (lra >> 8);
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
