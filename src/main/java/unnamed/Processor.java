package unnamed;

/**
 * A residue from the setup header and its packet decode (types 0, 1 and 2). Type 1 residues are
 * ArrayCompactor instances.
 */
public class Processor
{
    public int     type;
    public int     begin;
    public int     end;
    public int     partitionSize;
    public int     classifications;
    public int     classbook;
    public int[][] books; // [classification][pass], -1 for none

    /** Reads one residue setup; null when the stream is undecodable. */
    public static Processor read(Decoder d, BitReader r)
    {
        int type = r.readBits(16);
        if (type < 0 || type > 2)
            return null;

        Processor p = type == 1 ? new ArrayCompactor() : new Processor();
        p.type = type;
        p.begin = r.readBits(24);
        p.end = r.readBits(24);
        p.partitionSize = r.readBits(24) + 1;
        p.classifications = r.readBits(6) + 1;
        p.classbook = r.readBits(8);
        if (p.classbook < 0 || p.classbook >= d.books.length)
            return null;

        int[] cascade = new int[p.classifications];
        for (int i = 0; i < cascade.length; i++) {
            cascade[i] = r.readBits(3);
            if (r.readBit() == 1)
                cascade[i] += r.readBits(5) * 8;
        }

        p.books = new int[p.classifications][8];
        for (int i = 0; i < cascade.length; i++)
            for (int j = 0; j < 8; j++) {
                int book = -1;
                if ((cascade[i] >> j & 1) != 0) {
                    book = r.readBits(8);
                    if (book < 0 || book >= d.books.length || d.books[book].values == null)
                        return null;
                }
                p.books[i][j] = book;
            }

        return p;
    }

    /**
     * Decodes the ch vectors of a submap (zeroed by the caller) into in; nonzero[i] == 0 marks a
     * vector not to decode.
     */
    public int decode(ProcessContext ctx, float[][] in, int[] nonzero, int ch)
    {
        if (type == 1)
            return ((ArrayCompactor) this).compactAndInvoke(ctx, this, in, nonzero, ch);

        int used = 0;
        for (int i = 0; i < ch; i++)
            if (nonzero[i] != 0)
                used++;
        if (used == 0)
            return 0;

        // Type 2 decodes all vectors as one interleaved vector once any is used.
        if (type == 2)
            return invoke(ctx, this, in, ch, 2);

        used = 0;
        for (int i = 0; i < ch; i++)
            if (nonzero[i] != 0)
                in[used++] = in[i];
        return invoke(ctx, this, in, used, 0);
    }

    /**
     * Decodes the partitions of residue target into the n vectors of in, type giving how a
     * partition is laid out (0 interleaved by codebook dimension, 1 in order, 2 across the
     * vectors). The end of the packet ends decode with what was read.
     */
    public static int invoke(ProcessContext ctx, Object target, float[][] in, int n, int type)
    {
        Processor r = (Processor) target;
        Codebook2[] books = ctx.codec.decoder.books;
        BitReader bits = ctx.reader;

        int vectors = type == 2 ? 1 : n;
        int size = type == 2 ? ctx.n / 2 * n : ctx.n / 2;
        int begin = r.begin < size ? r.begin : size;
        int end = r.end < size ? r.end : size;
        int psize = r.partitionSize;
        int partitions = (end - begin) / psize;
        if (partitions <= 0)
            return 0;

        Codebook2 classbook = books[r.classbook];
        int perWord = classbook.dimensions;
        int[][] classes = new int[vectors][partitions + perWord];

        for (int pass = 0; pass < 8; pass++)
            for (int p = 0; p < partitions;) {
                if (pass == 0)
                    for (int j = 0; j < vectors; j++) {
                        int word = classbook.decodeSymbol(bits);
                        if (word == -1)
                            return 0;
                        for (int i = perWord - 1; i >= 0; i--) {
                            classes[j][p + i] = word % r.classifications;
                            word /= r.classifications;
                        }
                    }

                for (int i = 0; i < perWord && p < partitions; i++, p++)
                    for (int j = 0; j < vectors; j++) {
                        int book = r.books[classes[j][p]][pass];
                        if (book < 0)
                            continue;
                        Codebook2 b = books[book];
                        int offset = begin + p * psize;
                        int result;
                        if (type == 0)
                            result = b.decodeAddVectors(in[j], offset, bits, psize);
                        else if (type == 1)
                            result = b.decodeAddBlocks(in[j], offset, bits, psize);
                        else
                            result = b.decodeInterleaved(in, offset, n, bits, psize);
                        if (result == -1)
                            return 0;
                    }
            }
        return 0;
    }
}
