/*
 * Reads an Ogg Vorbis stream from an InputStream. The constructor takes the first three packets,
 * checks each one's type byte and "vorbis" signature, and reads the identification and setup
 * headers into the public fields that Codec, Floor and the residues use. nextPacket joins lacing
 * segments into packets and calls nextPage whenever the current page runs out; nextPage feeds
 * input to OggSync until it gives a page. The partly built packet (data, length, skipping) carries
 * over from one page to the next. The returned Packet and its buffer are reused on every call.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An Ogg Vorbis stream: reads pages through OggSync, joins their segments into packets, and
 * reads the identification, comment and setup headers into the stream's configuration.
 */
public class Decoder
{
    public int         channels;
    public int         rate;
    public int[]       blockSizes = new int[2];
    public Codebook2[] books;
    public Object[]    times;
    public Floor[]     floors;
    public Processor[] residues;
    // Mappings (type 0), by mapping number: submap per channel, floor and residue per submap,
    // and the coupling steps.
    public int[][]        mux;
    public int[][]        submapFloor;
    public int[][]        submapResidue;
    public int[][]        magnitude;
    public int[][]        angle;
    public CodecOptions[] modes;

    private InputStream in;
    private OggSync     sync = new OggSync();
    private OggPage     page = new OggPage();
    /**
     * A page has at most 255 segments of at most 255 bytes, so any page body fits.
     */
    private byte[]      body = new byte[255 * 255];
    /**
     * Lacing values of the current page; lace is the next one to use and bodyPosition is where its
     * bytes start in body.
     */
    private int[]       laces = new int[255];
    private int         laceCount;
    private int         lace;
    private int         bodyPosition;
    private int         pageFlags;
    private long        granule;
    private int         nextSequence;
    /**
     * True while dropping the rest of a packet whose start was lost.
     */
    private boolean     skipping;
    /**
     * Holds the packet being built; only the first length bytes are valid.
     */
    private byte[]      data = new byte[8192];
    private int         length;
    private Packet      packet = new Packet();

    public Decoder(InputStream in) throws IOException
    {
        this.in = in;
        BitReader r = new BitReader();
        // i = 0, 1, 2 are the identification, comment and setup headers, with type bytes 1, 3 and
        // 5.
        for (int i = 0; i < 3; i++) {
            Packet p = nextPacket();
            if (p == null)
                throw new IOException("Vorbis headers missing");
            r.init(p.data, p.offset, p.length);
            // Packet types 1, 3 and 5, each followed by "vorbis".
            boolean ok = r.readBits(8) == 2 * i + 1;
            for (int j = 0; j < 6; j++)
                ok &= r.readBits(8) == "vorbis".charAt(j);
            // The comment header is checked only by its type byte and signature.
            if (!ok || (i == 0 && !readIdentification(r)) || (i == 2 && !readSetup(r)))
                throw new IOException("not a decodable Vorbis stream");
        }
    }

    private boolean readIdentification(BitReader r)
    {
        int version = r.readBits(32);
        channels = r.readBits(8);
        rate = r.readBits(32);
        r.skipBits(96); // bitrates
        // The exponent takes 4 bits, so 8 gives 256. At the end of the packet readBits gives -1,
        // and 1 << -1 is negative, so the >= 64 test rejects it. The last bit is the framing flag.
        blockSizes[0] = 1 << r.readBits(4);
        blockSizes[1] = 1 << r.readBits(4);
        return version == 0 && channels > 0 && rate > 0 && blockSizes[0] >= 64
            && blockSizes[0] <= blockSizes[1] && blockSizes[1] <= 8192 && r.readBit() == 1;
    }

    private boolean readSetup(BitReader r)
    {
        // Each setup count is stored as count minus one, so 8 bits allow 1 to 256 books.
        books = new Codebook2[r.readBits(8) + 1];
        for (int i = 0; i < books.length; i++) {
            Codebook c = new Codebook();
            books[i] = new Codebook2();
            if (c.read(r) != 0 || books[i].setup(c) != 0)
                return false;
        }

        times = new Object[r.readBits(6) + 1];
        for (int i = 0; i < times.length; i++) {
            int type = r.readBits(16);
            // The type must index the handler table.
            if (type < 0 || type >= DispatchHandler.handlers.length)
                return false;
            times[i] = DispatchHandler.handlers[type].decode(this, r);
        }

        floors = new Floor[r.readBits(6) + 1];
        for (int i = 0; i < floors.length; i++)
            if ((floors[i] = Floor.read(this, r)) == null)
                return false;

        residues = new Processor[r.readBits(6) + 1];
        for (int i = 0; i < residues.length; i++)
            if ((residues[i] = Processor.read(this, r)) == null)
                return false;

        int count = r.readBits(6) + 1;
        // mux rows start at 0 and are read only when there are several submaps, so with one submap
        // every channel uses submap 0.
        mux = new int[count][channels];
        submapFloor = new int[count][];
        submapResidue = new int[count][];
        magnitude = new int[count][];
        angle = new int[count][];
        for (int i = 0; i < count; i++) {
            // Only mapping type 0 is accepted.
            if (r.readBits(16) != 0)
                return false;
            int submaps = r.readBit() == 1 ? r.readBits(4) + 1 : 1;
            int steps = r.readBit() == 1 ? r.readBits(8) + 1 : 0;
            magnitude[i] = new int[steps];
            angle[i] = new int[steps];
            for (int j = 0; j < steps; j++) {
                // With 2 channels each channel number takes ilog(1) = 1 bit. After the end of the
                // packet both reads give -1, which is equal, so the step is rejected. With one
                // channel both take 0 bits and read 0, so any coupling step fails.
                magnitude[i][j] = r.readBits(ilog(channels - 1));
                angle[i][j] = r.readBits(ilog(channels - 1));
                if (magnitude[i][j] == angle[i][j] || magnitude[i][j] >= channels
                    || angle[i][j] >= channels || angle[i][j] < 0)
                    return false;
            }
            // Reserved field; it must be zero.
            if (r.readBits(2) != 0)
                return false;
            if (submaps > 1)
                for (int j = 0; j < channels; j++)
                    if ((mux[i][j] = r.readBits(4)) >= submaps || mux[i][j] < 0)
                        return false;
            submapFloor[i] = new int[submaps];
            submapResidue[i] = new int[submaps];
            for (int j = 0; j < submaps; j++) {
                // The time configuration byte of each submap is read and dropped.
                r.readBits(8);
                submapFloor[i][j] = r.readBits(8);
                submapResidue[i][j] = r.readBits(8);
                if (submapFloor[i][j] < 0 || submapFloor[i][j] >= floors.length
                    || submapResidue[i][j] < 0 || submapResidue[i][j] >= residues.length)
                    return false;
            }
        }

        modes = new CodecOptions[r.readBits(6) + 1];
        for (int i = 0; i < modes.length; i++) {
            CodecOptions m = modes[i] = new CodecOptions();
            m.blockFlag = r.readBit();
            m.windowType = r.readBits(16);
            m.transformType = r.readBits(16);
            m.mapping = r.readBits(8);
            if (m.blockFlag < 0 || m.windowType != 0 || m.transformType != 0 || m.mapping < 0
                || m.mapping >= count)
                return false;
        }
        return r.readBit() == 1;
    }

    /**
     * The next packet, or null at the end of the stream. Its data stays valid until the next
     * call; timestamp holds the page's granule position for the last packet ending on a page
     * (else -1), and flags the page's header flags for it (4: end of stream).
     */
    public Packet nextPacket() throws IOException
    {
        // The previous packet is finished, so collecting starts over. length may still grow across
        // several pages inside this call.
        length = 0;
        while (true) {
            while (lace < laceCount) {
                // A lace of 255 continues the packet into the next lace. Anything shorter, 0
                // included, ends it.
                int size = laces[lace++];
                if (!skipping) {
                    if (length + size > data.length) {
                        // Example: 8192 bytes held, 8100 used, a 255-byte lace gives 16639 bytes.
                        byte[] grown = new byte[2 * data.length + size];
                        System.arraycopy(data, 0, grown, 0, length);
                        data = grown;
                    }
                    System.arraycopy(body, bodyPosition, data, length, size);
                    length += size;
                }
                // bodyPosition moves on even when skipping, so the next lace is read from the
                // right place.
                bodyPosition += size;
                if (size < 255) {
                    if (skipping) {
                        // The lost packet's tail ends here. Nothing was appended, so length is
                        // still 0 for the next packet.
                        skipping = false;
                        continue;
                    }
                    packet.data = data;
                    packet.offset = 0;
                    packet.length = length;
                    // Only a packet ending on the page's last lace gets the page's granule and
                    // flags.
                    packet.timestamp = lace == laceCount ? granule : -1;
                    packet.flags = lace == laceCount ? pageFlags : 0;
                    return packet;
                }
            }
            if (!nextPage())
                return null;
        }
    }

    /** Reads the next good page into body and laces; false at the end of the input. */
    private boolean nextPage() throws IOException
    {
        // A result of 1 means a page is ready and a negative one is a skipped region. Any other
        // result reads up to 4096 more input bytes into the sync buffer at the offset
        // ensureCapacity returns.
        for (int result; (result = sync.readPacket(page)) != 1;) {
            if (result < 0)
                continue; // a skipped corrupt region
            int at = sync.ensureCapacity(4096);
            int got = in.read(sync.buffer, at, 4096);
            if (got <= 0)
                return false;
            sync.advance(got);
        }

        byte[] h = page.header;
        int o = page.headerOffset;
        // Ogg page header: flags at byte 5, granule at 6 to 13, sequence number at 18 to 21,
        // segment count at 26, lacing values from 27.
        laceCount = h[o + 26] & 0xff;
        for (int i = 0; i < laceCount; i++)
            laces[i] = h[o + 27 + i] & 0xff;
        System.arraycopy(page.body, page.bodyOffset, body, 0, page.bodyLength);
        lace = 0;
        bodyPosition = 0;
        pageFlags = h[o + 5];
        granule = 0;
        // Builds the little-endian 64-bit granule from its top byte down. All bytes 0xff give -1,
        // which Codec treats as no position.
        for (int i = 7; i >= 0; i--)
            granule = granule << 8 | (h[o + 6 + i] & 0xff);
        int sequence = 0;
        for (int i = 3; i >= 0; i--)
            sequence = sequence << 8 | (h[o + 18 + i] & 0xff);

        // A page lost before this one drops the packet it left unfinished, and this page's
        // first segments when they continue it.
        if (sequence != nextSequence || (pageFlags & 1) == 0)
            length = 0;
        // A page flagged as continued (bit 1) with nothing collected begins with the tail of a
        // packet that cannot be completed.
        skipping = (pageFlags & 1) != 0 && length == 0;
        // The first page must carry sequence 0, because nextSequence starts at 0.
        nextSequence = sequence + 1;
        return true;
    }

    /** Bits needed for v: 0 gives 0, 1 gives 1, 4 gives 3. */
    public static int ilog(int v)
    {
        int n = 0;
        // Counts shifts until v is 0. A negative v gives 0, and one mode gives ilog(0) = 0 mode
        // bits.
        for (; v > 0; v >>>= 1)
            n++;
        return n;
    }
}
