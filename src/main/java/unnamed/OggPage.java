package unnamed;

/**
 * One Ogg page as views into a buffer: the header (27 bytes plus the segment table) and the body.
 */
public class OggPage
{
    public byte[] header;
    public int    headerOffset;
    public int    headerLength;
    public byte[] body;
    public int    bodyOffset;
    public int    bodyLength;

    private static int[] crcTable = new int[256];

    static {
        // CRC-32 of Ogg: polynomial 0x04c11db7, most significant bit first, no reflection.
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int j = 0; j < 8; j++)
                r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04c11db7 : r << 1;
            crcTable[i] = r;
        }
    }

    /**
     * Computes the page CRC over header and body, taking bytes 22..25 as they are (the caller
     * zeroes them), and stores it there, least significant byte first.
     */
    public void computeChecksum()
    {
        int crc = 0;
        for (int i = 0; i < headerLength; i++)
            crc = (crc << 8) ^ crcTable[((crc >>> 24) ^ header[headerOffset + i]) & 0xff];
        for (int i = 0; i < bodyLength; i++)
            crc = (crc << 8) ^ crcTable[((crc >>> 24) ^ body[bodyOffset + i]) & 0xff];

        for (int i = 0; i < 4; i++)
            header[headerOffset + 22 + i] = (byte) (crc >>> (8 * i));
    }
}
