/*
 * Draws a square point sprite centred on the vertex from the first texture without filtering,
 * adding texels to the framebuffer with per-channel saturation. It clips to the drawing bounds and
 * tests one vertex depth per pixel against the z-buffer without writing it.
 */
package ralrodor;

import unnamed.TexCoords;
import unnamed.Texture;

public class PSpAddRalroDor extends PointSpriteRalroDor {

    public void drawSprite(TexCoords v, float size) {
        Texture tex = textures[0];
        float x = (float) (v.x - size * 0.5f);
        float y = (float) (v.y - size * 0.5f);
        float scale = 65536.0f / size;
        int du = (int) (tex.uScale * scale);
        int dv = (int) (tex.vScale * scale);

        // Clipping moves the start to the left and top bounds, and width and height stop at right
        // and bottom; a sprite fully outside gives a non-positive count and draws nothing.
        int x0 = Math.max(left, (int) x);
        int y0 = Math.max(top, (int) y);

        int u = (int) ((x0 + 1 - x) * du);
        int v0 = (int) ((y0 + 1 - y) * dv);
        int w = Math.min(right, (int) (x + size)) - x0;
        int h = Math.min(bottom, (int) (y + size)) - y0;

        int adr = x0 + y0 * pitch;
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
                    // saturating add of the texel
                    int scol = (tex.texels[(kC >> 16) + (v0 >> vshf & m1)] & 0xFEFEFF) + (pixels[adr1] & 0xFEFEFF);
                    // Both operands have red and green low bits cleared, so carries land in bits
                    // 8, 16 or 24 and become 0xFF over the overflowed channel; e.g. green 0xF0 +
                    // 0x20 sets bit 16 and green becomes 0xFF.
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
