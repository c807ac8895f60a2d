package unnamed;

/**
 * Reads a packet's bits least significant bit first, as Vorbis packs them. Reads past the end
 * give -1 and leave the reader at the end.
 */
public class BitReader
{
    private byte[] data;
    private int    offset;
    private int    position; // bits read
    private int    limit;    // bits in the packet

    public void init(byte[] data, int offset, int length)
    {
        this.data = data;
        this.offset = offset;
        this.position = 0;
        this.limit = length * 8;
    }

    /** The next n bits (0..32) without consuming them, or -1 when fewer are left. */
    public int peekBits(int n)
    {
        if (position + n > limit)
            return -1;

        int value = 0;
        int p = position;
        for (int got = 0; got < n;) {
            int bit = p & 7;
            int take = 8 - bit;
            if (take > n - got)
                take = n - got;
            int b = (data[offset + (p >> 3)] & 0xff) >>> bit;
            value |= (b & ((1 << take) - 1)) << got;
            got += take;
            p += take;
        }
        return value;
    }

    public void skipBits(int n)
    {
        position += n;
        if (position > limit)
            position = limit;
    }

    public int readBits(int n)
    {
        if (position + n > limit) {
            position = limit;
            return -1;
        }
        int value = peekBits(n);
        position += n;
        return value;
    }

    public int readBit()
    {
        return readBits(1);
    }
}
