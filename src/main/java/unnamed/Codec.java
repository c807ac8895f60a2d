package unnamed;

/**
 * Synthesis state of a Vorbis stream: decodes audio packets (mapping 0: floors, residues, channel
 * coupling), runs the inverse MDCT, windows the blocks and overlap-adds them into finished PCM.
 */
public class Codec
{
    public Decoder   decoder;
    /** Finished samples per channel, from the last synthesis call. */
    public float[][] pcm;

    private ProcessContext block = new ProcessContext();
    private float[][]      spectrum;  // residue and audio spectrum, n/2 per channel
    private float[][]      overlap;   // right half of the previous windowed block
    private float[]        output;    // one windowed block
    private int            previousN; // 0 before the first block
    private long           position;  // samples returned so far
    private float[][]      slopes = new float[2][];
    // Inverse MDCT tables per block size flag: pre-twiddle, post-twiddle and FFT roots
    // (cos, sin pairs) and the bit reversal of the n/4-point FFT.
    private float[][]      twiddles = new float[2][];
    private int[][]        reversal = new int[2][];
    private float[]        re;
    private float[]        im;
    private Object[]       floorData;
    private int[]          nonzero;
    private float[][]      bundle;
    private int[]          bundleFlags;

    public Codec(Decoder decoder)
    {
        this.decoder = decoder;
        block.codec = this;
        int ch = decoder.channels;
        int longN = decoder.blockSizes[1];
        pcm = new float[ch][longN / 2];
        spectrum = new float[ch][longN / 2];
        overlap = new float[ch][longN / 2];
        output = new float[longN];
        re = new float[longN / 4];
        im = new float[longN / 4];
        floorData = new Object[ch];
        nonzero = new int[ch];
        bundle = new float[ch][];
        bundleFlags = new int[ch];

        for (int k = 0; k < 2; k++) {
            int n = decoder.blockSizes[k];
            int half = n / 2;
            float[] s = slopes[k] = new float[half];
            for (int i = 0; i < half; i++) {
                double a = Math.sin((i + 0.5) / half * Math.PI / 2);
                s[i] = (float) Math.sin(Math.PI / 2 * a * a);
            }

            int quarter = n / 4;
            float[] t = twiddles[k] = new float[6 * quarter];
            for (int i = 0; i < quarter; i++) {
                t[2 * i] = (float) Math.cos(Math.PI * i / half);
                t[2 * i + 1] = (float) Math.sin(Math.PI * i / half);
                t[2 * quarter + 2 * i] = (float) Math.cos(Math.PI * (i + 0.25) / half);
                t[2 * quarter + 2 * i + 1] = (float) Math.sin(Math.PI * (i + 0.25) / half);
                t[4 * quarter + 2 * i] = (float) Math.cos(2 * Math.PI * i / quarter);
                t[4 * quarter + 2 * i + 1] = (float) Math.sin(2 * Math.PI * i / quarter);
            }
            int[] rev = reversal[k] = new int[quarter];
            int bits = Decoder.ilog(quarter) - 1;
            for (int i = 0; i < quarter; i++)
                for (int j = 0; j < bits; j++)
                    rev[i] |= (i >> j & 1) << (bits - 1 - j);
        }
    }

    /**
     * Decodes one audio packet and returns how many finished samples per channel it gave in pcm
     * (none for the first block, and none for packets that are not audio).
     */
    public int synthesis(Packet packet)
    {
        ProcessContext b = block;
        Decoder d = decoder;
        BitReader r = b.reader;
        r.init(packet.data, packet.offset, packet.length);
        if (r.readBit() != 0)
            return 0;
        int number = r.readBits(Decoder.ilog(d.modes.length - 1));
        if (number < 0 || number >= d.modes.length)
            return 0;
        CodecOptions mode = d.modes[number];
        b.blockFlag = b.prevFlag = b.nextFlag = mode.blockFlag;
        if (mode.blockFlag == 1) {
            b.prevFlag = r.readBit();
            b.nextFlag = r.readBit();
            if (b.nextFlag < 0)
                return 0;
        }
        int n = b.n = d.blockSizes[b.blockFlag];
        int half = n / 2;
        int ch = d.channels;
        int m = mode.mapping;

        // Floors, in channel order; a floor that is not used leaves its channel silent.
        for (int i = 0; i < ch; i++) {
            floorData[i] = d.floors[d.submapFloor[m][d.mux[m][i]]].decode(b);
            nonzero[i] = floorData[i] != null ? 1 : 0;
            float[] v = spectrum[i];
            for (int j = 0; j < half; j++)
                v[j] = 0;
        }
        for (int i = 0; i < d.magnitude[m].length; i++)
            if (nonzero[d.magnitude[m][i]] != 0 || nonzero[d.angle[m][i]] != 0)
                nonzero[d.magnitude[m][i]] = nonzero[d.angle[m][i]] = 1;

        // Residues, by submap.
        for (int s = 0; s < d.submapResidue[m].length; s++) {
            int count = 0;
            for (int i = 0; i < ch; i++)
                if (d.mux[m][i] == s) {
                    bundle[count] = spectrum[i];
                    bundleFlags[count++] = nonzero[i];
                }
            d.residues[d.submapResidue[m][s]].decode(b, bundle, bundleFlags, count);
        }

        // Inverse channel coupling, last step first.
        for (int i = d.magnitude[m].length - 1; i >= 0; i--) {
            float[] mv = spectrum[d.magnitude[m][i]];
            float[] av = spectrum[d.angle[m][i]];
            for (int j = 0; j < half; j++) {
                float mag = mv[j];
                float ang = av[j];
                if (mag > 0) {
                    if (ang > 0)
                        av[j] = mag - ang;
                    else {
                        av[j] = mag;
                        mv[j] = mag + ang;
                    }
                } else if (ang > 0)
                    av[j] = mag + ang;
                else {
                    av[j] = mag;
                    mv[j] = mag - ang;
                }
            }
        }

        // Floor times residue, inverse MDCT, window, overlap-add.
        int left = b.prevFlag == 1 ? half : d.blockSizes[0] / 2;
        int right = b.nextFlag == 1 ? half : d.blockSizes[0] / 2;
        int leftStart = n / 4 - left / 2;
        int rightStart = 3 * n / 4 - right / 2;
        float[] leftSlope = slopes[b.prevFlag & b.blockFlag];
        float[] rightSlope = slopes[b.nextFlag & b.blockFlag];
        int count = previousN == 0 ? 0 : previousN / 4 + n / 4;
        if ((packet.flags & 4) != 0 && packet.timestamp >= 0 && packet.timestamp - position < count)
            count = (int) Math.max(0, packet.timestamp - position);

        for (int c = 0; c < ch; c++) {
            float[] v = spectrum[c];
            if (floorData[c] == null)
                for (int j = 0; j < half; j++)
                    v[j] = 0;
            else
                d.floors[d.submapFloor[m][d.mux[m][c]]].apply(b, floorData[c], v);

            float[] w = output;
            inverseMdct(v, w, b.blockFlag);
            for (int i = 0; i < n; i++)
                if (i < leftStart || i >= rightStart + right)
                    w[i] = 0;
                else if (i < leftStart + left)
                    w[i] *= leftSlope[i - leftStart];
                else if (i >= rightStart)
                    w[i] *= rightSlope[right - 1 - (i - rightStart)];

            // Finished data runs from the centre of the previous block to the centre of this
            // one; the previous block's 3/4 point meets this block's 1/4 point.
            float[] o = overlap[c];
            float[] out = pcm[c];
            int shift = n / 4 - previousN / 4;
            for (int k = 0; k < count; k++)
                out[k] = (k < previousN / 2 ? o[k] : 0) + (k + shift >= 0 ? w[k + shift] : 0);
            System.arraycopy(w, half, o, 0, half);
        }
        previousN = n;
        position += count;
        return count;
    }

    /**
     * y[i] = sum over k of x[k] cos(2 pi / n (i + 1/2 + n/4)(k + 1/2)), through a DCT-IV of the
     * n/2 coefficients computed with an n/4-point complex FFT.
     */
    private void inverseMdct(float[] x, float[] y, int flag)
    {
        int half = decoder.blockSizes[flag] / 2;
        int quarter = half / 2;
        float[] t = twiddles[flag];
        int[] rev = reversal[flag];

        // z[j] = (x[2j] - i x[half-1-2j]) e^(i pi j / half), in bit-reversed order.
        for (int j = 0; j < quarter; j++) {
            float a = x[2 * j];
            float b = -x[half - 1 - 2 * j];
            float c = t[2 * j];
            float s = t[2 * j + 1];
            re[rev[j]] = a * c - b * s;
            im[rev[j]] = a * s + b * c;
        }

        // Radix-2 FFT with e^(+2 pi i jk / quarter).
        for (int size = 2; size <= quarter; size <<= 1) {
            int h = size >> 1;
            int step = quarter / size;
            for (int start = 0; start < quarter; start += size)
                for (int k = 0; k < h; k++) {
                    float c = t[4 * quarter + 2 * k * step];
                    float s = t[4 * quarter + 2 * k * step + 1];
                    int p = start + k;
                    int q = p + h;
                    float tr = re[q] * c - im[q] * s;
                    float ti = re[q] * s + im[q] * c;
                    re[q] = re[p] - tr;
                    im[q] = im[p] - ti;
                    re[p] += tr;
                    im[p] += ti;
                }
        }

        // u[2p] and u[half-1-2p] are the real and imaginary parts of Z[p] e^(i pi (p+1/4) / half);
        // y unfolds u by the symmetries of the cosine.
        for (int p = 0; p < quarter; p++) {
            float c = t[2 * quarter + 2 * p];
            float s = t[2 * quarter + 2 * p + 1];
            float ur = re[p] * c - im[p] * s;
            float ui = re[p] * s + im[p] * c;
            put(y, 2 * p, ur, half);
            put(y, half - 1 - 2 * p, ui, half);
        }
    }

    /** Writes DCT-IV value u[j] to the places of y that it gives. */
    private static void put(float[] y, int j, float u, int half)
    {
        // y[i] = u[i + half/2] for i < half/2, -u[3half/2 - 1 - i] up to 3half/2, -u[i - 3half/2]
        // after.
        if (j >= half / 2)
            y[j - half / 2] = u;
        else
            y[3 * half / 2 + j] = -u;
        y[3 * half / 2 - 1 - j] = -u;
    }
}
