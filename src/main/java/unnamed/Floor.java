/*
 * Reads one floor configuration from the setup header. For type 0 it precomputes a bark-scale
 * bucket for every spectral bin of each block size; for type 1 it finds each point's neighbours
 * and the points' x order. decode reads a channel's floor data from an audio packet and returns
 * float[] or int[] depending on the type. apply multiplies the residue spectrum by the curve: type
 * 0 through CurveSynthesis, type 1 by unwrapping the Y values and drawing lines through inverseDb.
 * Codec calls decode for every channel before any apply.
 */
package unnamed;

/**
 * A floor from the setup header, type 0 (LSP curve, drawn by CurveSynthesis) or type 1
 * (piecewise lines on a dB scale), with its packet decode and its curve, applied by multiplying
 * a residue vector.
 */
public class Floor
{
    /**
     * Either 0 or 1; read gives null for any other type.
     */
    public int type;

    // Floor 0
    public int      order;
    public int      rate;
    public int      barkMapSize;
    public int      amplitudeBits;
    public int      amplitudeOffset;
    public int[]    bookList;
    public Viewport lpc;
    /**
     * barkMap[flag][i] is the bucket, from 0 to barkMapSize - 1, of spectral bin i.
     */
    public int[][]  barkMap = new int[2][]; // per block size flag

    // Floor 1
    public int[]   partitionClass;
    public int[]   classDimensions;
    public int[]   classSubclasses;
    public int[]   classMasterbook;
    public int[][] subclassBooks;
    public int     multiplier;
    public int[]   xList;
    public int[]   lowNeighbor;
    public int[]   highNeighbor;
    public int[]   sorted; // indices of xList in ascending x order

    /**
     * Indexed by multiplier - 1. With multiplier 2 the range is 128 and Y values take ilog(127) =
     * 7 bits.
     */
    private static final int[] RANGES = { 256, 128, 86, 64 };

    /** floor1_inverse_dB_table: 140 dB in 256 steps up to 1.0. */
    private static float[] inverseDb = new float[256];

    static {
        for (int i = 0; i < 256; i++)
            inverseDb[i] = (float) Math.exp((i - 255) * (140.0 / 256) * 0.11512925);
    }

    /** Reads one floor setup; null when the stream is undecodable. */
    public static Floor read(Decoder d, BitReader r)
    {
        Floor f = new Floor();
        f.type = r.readBits(16);
        if (f.type == 0) {
            f.order = r.readBits(8);
            f.rate = r.readBits(16);
            f.barkMapSize = r.readBits(16);
            f.amplitudeBits = r.readBits(6);
            f.amplitudeOffset = r.readBits(8);
            f.bookList = new int[r.readBits(4) + 1];
            // Every book must exist and have value vectors, because decode reads whole vectors
            // from it.
            for (int i = 0; i < f.bookList.length; i++)
                if ((f.bookList[i] = r.readBits(8)) < 0 || f.bookList[i] >= d.books.length
                    || d.books[f.bookList[i]].values == null)
                    return null;
            // rate must be positive, because bark(0.5 * rate) is the divisor below.
            if (f.order < 1 || f.rate < 1 || f.barkMapSize < 1)
                return null;

            f.lpc = new Viewport();
            f.lpc.setSize(f.barkMapSize, f.order);
            for (int k = 0; k < 2; k++) {
                int n = d.blockSizes[k] / 2;
                int[] map = f.barkMap[k] = new int[n];
                for (int i = 0; i < n; i++) {
                    // Bin i lies at frequency rate * i / (2n), and half the rate maps to
                    // barkMapSize, so bin 0 lands in bucket 0. The last bucket is the upper clamp.
                    int v = (int) Math.floor(bark((double) f.rate * i / (2 * n)) * f.barkMapSize
                                             / bark(0.5 * f.rate));
                    map[i] = v < f.barkMapSize - 1 ? v : f.barkMapSize - 1;
                }
            }
            return f;
        }
        if (f.type != 1)
            return null;

        int partitions = r.readBits(5);
        int maxClass = -1;
        // A -1 read at the end of the packet gives no partitions.
        f.partitionClass = new int[partitions < 0 ? 0 : partitions];
        for (int i = 0; i < f.partitionClass.length; i++)
            if ((f.partitionClass[i] = r.readBits(4)) > maxClass)
                maxClass = f.partitionClass[i];

        // With no partitions maxClass stays -1 and the class arrays are empty.
        f.classDimensions = new int[maxClass + 1];
        f.classSubclasses = new int[maxClass + 1];
        f.classMasterbook = new int[maxClass + 1];
        f.subclassBooks = new int[maxClass + 1][];
        for (int i = 0; i <= maxClass; i++) {
            f.classDimensions[i] = r.readBits(3) + 1;
            f.classSubclasses[i] = r.readBits(2);
            if (f.classSubclasses[i] > 0 && (f.classMasterbook[i] = r.readBits(8)) >= d.books.length)
                return null;
            f.subclassBooks[i] = new int[1 << f.classSubclasses[i]];
            for (int j = 0; j < f.subclassBooks[i].length; j++)
                if ((f.subclassBooks[i][j] = r.readBits(8) - 1) >= d.books.length)
                    return null;
        }

        f.multiplier = r.readBits(2) + 1;
        int rangeBits = r.readBits(4);
        int values = 2;
        for (int i = 0; i < f.partitionClass.length; i++)
            values += f.classDimensions[f.partitionClass[i]];
        // Two end points plus every partition's class dimensions; more than 65 points is refused.
        if (rangeBits < 0 || values > 65)
            return null;

        int[] x = f.xList = new int[values];
        // x[0] stays 0 from array creation.
        x[1] = 1 << rangeBits;
        for (int i = 2; i < values; i++)
            x[i] = r.readBits(rangeBits);

        // x[0] = 0 and x[1] = 2^rangeBits are the least and largest x, so they start the search.
        f.lowNeighbor = new int[values];
        f.highNeighbor = new int[values];
        // Low neighbour: among the earlier points, the one with the largest x below x[i]. High
        // neighbour: the one with the smallest x above it.
        for (int i = 2; i < values; i++) {
            f.highNeighbor[i] = 1;
            for (int j = 2; j < i; j++) {
                if (x[j] < x[i] && x[j] > x[f.lowNeighbor[i]])
                    f.lowNeighbor[i] = j;
                if (x[j] > x[i] && x[j] < x[f.highNeighbor[i]])
                    f.highNeighbor[i] = j;
            }
        }

        f.sorted = new int[values];
        // Insertion sort on x; equal x values keep their index order.
        for (int i = 0; i < values; i++) {
            int k = i;
            while (k > 0 && x[f.sorted[k - 1]] > x[i]) {
                f.sorted[k] = f.sorted[k - 1];
                k--;
            }
            f.sorted[k] = i;
        }
        return f;
    }

    private static double bark(double x)
    {
        return 13.1 * Math.atan(.00074 * x) + 2.24 * Math.atan(.0000000185 * x * x + .0001 * x);
    }

    /**
     * Decodes this channel's floor from the packet: for type 0 the coefficients with the
     * amplitude in the last slot (float[]), for type 1 the Y values (int[]); null when the channel
     * is unused in this packet (or the packet ends).
     */
    public Object decode(ProcessContext ctx)
    {
        BitReader r = ctx.reader;
        Codebook2[] books = ctx.codec.decoder.books;

        if (type == 0) {
            // Amplitude 0, or -1 at the end of the packet, marks the channel as unused.
            int amplitude = r.readBits(amplitudeBits);
            if (amplitude <= 0)
                return null;
            // With 3 books the number takes 2 bits, and 3 is rejected.
            int number = r.readBits(Decoder.ilog(bookList.length));
            if (number < 0 || number >= bookList.length)
                return null;
            Codebook2 book = books[bookList[number]];
            // There is room for one vector past order, because the last vector may overrun it, and
            // a final slot for the amplitude.
            float[] c = new float[order + book.dimensions + 1];
            float last = 0;
            for (int i = 0; i < order; i += book.dimensions) {
                if (book.decodeSetVectors(c, i, r, book.dimensions) == -1)
                    return null;
                // Each vector is offset by the last value of the one before, so the coefficients
                // build up.
                for (int j = 0; j < book.dimensions; j++)
                    c[i + j] += last;
                last = c[i + book.dimensions - 1];
            }
            c[c.length - 1] = amplitude;
            return c;
        }

        if (r.readBit() != 1)
            return null;
        // Multiplier 1 gives range 256 and ilog(255) = 8 bits.
        int bits = Decoder.ilog(RANGES[multiplier - 1] - 1);
        int[] y = new int[xList.length];
        y[0] = r.readBits(bits);
        y[1] = r.readBits(bits);
        // After the end of the packet every read gives -1, so testing y[1] also covers y[0].
        if (y[1] < 0)
            return null;
        int offset = 2;
        for (int i = 0; i < partitionClass.length; i++) {
            int c = partitionClass[i];
            int cbits = classSubclasses[c];
            int cval = 0;
            // cval packs one cbits-wide subclass per dimension, low bits first. With cbits 2 and
            // cval 13, dimension 0 uses subclass 1 and dimension 1 uses subclass 3.
            if (cbits > 0 && (cval = books[classMasterbook[c]].decodeSymbol(r)) < 0)
                return null;
            for (int j = 0; j < classDimensions[c]; j++) {
                int book = subclassBooks[c][cval & ((1 << cbits) - 1)];
                cval >>>= cbits;
                if (book >= 0 && (y[offset + j] = books[book].decodeSymbol(r)) < 0)
                    return null;
            }
            offset += classDimensions[c];
        }
        return y;
    }

    /** Multiplies the n/2 values of v by the curve of data (from decode). */
    public void apply(ProcessContext ctx, Object data, float[] v)
    {
        int n = ctx.n / 2;

        if (type == 0) {
            float[] c = (float[]) data;
            float scale = 0.11512925f * amplitudeOffset;
            CurveSynthesis.applyCurve(v, barkMap[ctx.blockFlag], n, barkMapSize, c, order,
                                      scale * c[c.length - 1] / ((1L << amplitudeBits) - 1), scale);
            return;
        }

        // Step 1: unwrap the Y values against the line predicted from the neighbours.
        int[] y = (int[]) data;
        int[] x = xList;
        int range = RANGES[multiplier - 1];
        boolean[] used = new boolean[x.length];
        used[0] = used[1] = true;
        // Each point's neighbours come earlier in read order, so they are already unwrapped.
        for (int i = 2; i < x.length; i++) {
            int lo = lowNeighbor[i];
            int hi = highNeighbor[i];
            int predicted = renderPoint(x[lo], y[lo], x[hi], y[hi], x[i]);
            int val = y[i];
            int highroom = range - predicted;
            int lowroom = predicted;
            // room is twice the smaller distance to an end of the range.
            int room = (highroom < lowroom ? highroom : lowroom) * 2;
            if (val != 0) {
                // A nonzero value marks the point and both its neighbours as used, so lines are
                // drawn through them.
                used[lo] = used[hi] = used[i] = true;
                // Past room the value moves only toward the roomier side. With range 256 and
                // predicted 20, room is 40, and val 50 gives 50 - 20 + 20 = 50. Below room odd
                // values step down and even ones up: with predicted 100, val 3 gives 98 and val 4
                // gives 102.
                if (val >= room)
                    y[i] = highroom > lowroom ? val - lowroom + predicted : predicted - val + highroom - 1;
                else
                    y[i] = (val & 1) != 0 ? predicted - (val + 1) / 2 : predicted + val / 2;
            } else
                y[i] = predicted;
        }

        // Step 2: draw the lines between used points in x order.
        int lx = 0;
        // Multiplying by multiplier turns a Y value into a 0..255 inverseDb index.
        int ly = y[0] * multiplier;
        for (int k = 1; k < x.length; k++) {
            int i = sorted[k];
            // Unused points are skipped, so the line runs straight on to the next used point.
            if (used[i]) {
                int hy = y[i] * multiplier;
                renderLine(lx, ly, x[i], hy, v, n);
                lx = x[i];
                ly = hy;
            }
        }
        // The last level is held to n. An x past n is clamped in renderLine.
        if (lx < n)
            renderLine(lx, ly, n, ly, v, n);
    }

    private static int renderPoint(int x0, int y0, int x1, int y1, int x)
    {
        int dy = y1 - y0;
        // Dividing the absolute rise truncates the same way for falling lines. From (0,10) to
        // (8,0) at x = 3, off is 30 / 8 = 3, giving 7.
        int off = (dy < 0 ? -dy : dy) * (x - x0) / (x1 - x0);
        return dy < 0 ? y0 - off : y0 + off;
    }

    /** The line of the Vorbis spec from x0 up to (not including) x1, multiplying v below n. */
    private static void renderLine(int x0, int y0, int x1, int y1, float[] v, int n)
    {
        int dy = y1 - y0;
        int adx = x1 - x0;
        // base is the whole step per x, and ady the remainder that err adds up into one extra
        // step. From (0,0) to (4,10): base 2, sy 3, ady 2, so y runs 0, 2, 5, 7.
        int base = dy / adx;
        int sy = dy < 0 ? base - 1 : base + 1;
        int ady = (dy < 0 ? -dy : dy) - (base < 0 ? -base : base) * adx;
        int y = y0;
        int err = 0;
        if (x1 > n)
            x1 = n;
        for (int x = x0; x < x1; x++) {
            if (x > x0) {
                err += ady;
                if (err >= adx) {
                    err -= adx;
                    y += sy;
                } else
                    y += base;
            }
            // y is clamped into the table.
            v[x] *= inverseDb[y < 0 ? 0 : y > 255 ? 255 : y];
        }
    }
}
