package unnamed;

/**
 * An image with power-of-two sides and its mip levels. pixels is level 0; texels, log2Width,
 * uMask, vMask, uScale and vScale describe the level that setLod picked last (level 0 before any
 * setLod).
 */
public class Texture
{
    public String name;
    public int width, height;
    public int pixels[];

    public int texels[];
    public int log2Width;
    public int uMask, vMask;
    public int uScale, vScale;

    private int levels[][];

    /** Index of the highest set bit, -1 for 0. */
    public static int highestBit(int value)
    {
        int bit = -1;
        while (value != 0) {
            value >>>= 1;
            bit++;
        }
        return bit;
    }

    public void setWidth(final int width)
    {
        this.width = width;
        selectLevel(0);
    }

    public void setHeight(final int height)
    {
        this.height = height;
        selectLevel(0);
    }

    /**
     * lod is 0.85 + 64 * max(step, sqrt(step)) for a step of step texture units per pixel (u and
     * v running 0..1 over the texture); picks the level whose texels per pixel come nearest 1.
     */
    public void setLod(final int lod)
    {
        float root = lod / 64f;
        float texelsPerPixel = Math.min(root, root * root) * Math.max(width, height);
        int level = 0;
        // Level n + 1 halves the ratio; it is nearer 1 (on a log scale) once the ratio passes √2.
        while (texelsPerPixel > 1.4142135f && (width >> (level + 1)) > 0 && (height >> (level + 1)) > 0) {
            texelsPerPixel *= 0.5f;
            level++;
        }
        selectLevel(level);
    }

    private void selectLevel(final int level)
    {
        int w = width >> level, h = height >> level;
        if (level == 0) {
            texels = pixels;
        } else {
            if (levels == null || levels[0] != pixels)
                buildLevels();
            texels = levels[level];
        }
        log2Width = highestBit(w);
        uMask = w - 1;
        vMask = h - 1;
        uScale = w;
        vScale = h;
    }

    /** Each level averages 2x2 texels of the one above, channel by channel. */
    private void buildLevels()
    {
        levels = new int[highestBit(Math.min(width, height)) + 1][];
        levels[0] = pixels;
        for (int l = 1; l < levels.length; l++) {
            int src[] = levels[l - 1];
            int sw = width >> (l - 1), w = width >> l, h = height >> l;
            int dst[] = levels[l] = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int p = 2 * y * sw + 2 * x;
                    int a = src[p], b = src[p + 1], c = src[p + sw], d = src[p + sw + 1];
                    int rb = ((a & 0xff00ff) + (b & 0xff00ff) + (c & 0xff00ff) + (d & 0xff00ff)) >>> 2;
                    int g = ((a & 0xff00) + (b & 0xff00) + (c & 0xff00) + (d & 0xff00)) >>> 2;
                    dst[y * w + x] = 0xff000000 | (rb & 0xff00ff) | (g & 0xff00);
                }
        }
    }
}
