package unnamed;

// Accumulates stream bytes until complete pages appear.
public class OggSync
{

    /**
     * Unconsumed bytes are buffer[start..end); capacity equals buffer.length once allocated.
     */
    public byte[] buffer;
    public int    capacity;
    public int    end;
    public int    start;

    private OggPage pageView = new OggPage();
    private byte[]  savedCrc = new byte[4];

    /**
     * Non-zero after a skip has been reported once; a good page clears it.
     */
    public int     resyncFailed;
    /**
     * Non-zero once a header is parsed, so a page still waiting for its body is not re-parsed and
     * its segments are not summed twice.
     */
    public int     pageLength;
    public int     segmentBytes;

    public OggSync()
    {
    }

    public void resetState()
    {
    }

    public int releaseBuffer()
    {
        buffer = null;
        return 0;
    }

    /**
     * Moves unconsumed bytes to the front, grows by rawSize plus 4096 spare when needed, and
     * returns end. The caller writes up to rawSize bytes there, then calls advance.
     */
    public int ensureCapacity(int rawSize)
    {
        // Old data -> new
        if (start!=0) {
            end -= start;
            if (end>0)
                System.arraycopy(
                    buffer, start,
                    buffer, 0,
                    end);
            start = 0;
        }

        // Check if we need to increase the buffer
        if (rawSize>capacity-end) {
            // Add a little more so that we don't have
            // to call that alloc code so often..
            int new_size=rawSize+end+4096;
            if (buffer!=null) {
                byte[] tmp = new byte[new_size];
                System.arraycopy(
                    buffer, 0,
                    tmp, 0,
                    buffer.length );
                buffer = tmp;
            }
            else
                buffer = new byte[new_size];
            capacity=new_size;
        }

        return end;
    }

    public int advance(int length)
    {
        // Rejects a length that would pass capacity and leaves end unchanged.
        if (end+length>capacity)
            return -1;

        end+=length;
        return 0;
    }

    /**
     * Returns the page size on success, 0 when more data is needed, or minus the bytes skipped
     * while searching for a page start.
     */
    public int readPage(OggPage source)
    {
        // Search for something that looks like a page
        int worp_p = start;
        int page_bytes = end-start;

        if (pageLength==0) {

            if (page_bytes<27)
                return 0; // not enough for a header

            // verify capture pattern
            if (buffer[worp_p]!='O' ||
                buffer[worp_p+1]!='g' ||
                buffer[worp_p+2]!='g' ||
                buffer[worp_p+3]!='S') {

                pageLength=0;
                segmentBytes=0;

                // Search for the next 'O'
                int bytes = 0;
                // The search starts at start+1, so a found 'O' is never at index 0; 0 can
                // therefore mean none was found, and everything up to end is skipped.
                for (int i = 0; i<page_bytes-1; i++) {
                    if (buffer[worp_p+1+i]=='O') {
                        bytes = worp_p+1+i;
                        break;
                    }
                }
                if (bytes==0)
                    bytes = end;

                start = bytes;
                return -(bytes-worp_p);
            }

            // Byte 26 holds the segment count. The header is 27 fixed bytes plus one table byte
            // per segment, so 3 segments give 30.
            int header_bytes =
                (buffer[worp_p+26]&0xff)+27;
            // not enough for header + seg table?
            if (page_bytes<header_bytes)
                return 0;

            // count up body length in the segment table
            for (int i = 0; i<(buffer[worp_p+26]&0xff); i++) {
                segmentBytes +=
                    buffer[worp_p+27+i]&0xff;
            }
            pageLength=header_bytes;
        }

        if (pageLength+segmentBytes>page_bytes)
            return 0; // not enough for body

        // We have the complete page now..

        synchronized (savedCrc)
        {
            // The lock covers only the savedCrc and pageView scratch. Checksum bytes 22-25 are
            // zeroed while computing, and computeChecksum is expected to store its result there
            // for the comparison. A mismatch restores the original bytes.
            System.arraycopy(buffer, worp_p+22,
                             savedCrc, 0, 4);
            buffer[worp_p+22] = 0;
            buffer[worp_p+23] = 0;
            buffer[worp_p+24] = 0;
            buffer[worp_p+25] = 0;

            // re-"calculate" the CRC
            OggPage pageView = this.pageView;
            pageView.header       = buffer;
            pageView.headerOffset = worp_p;
            pageView.headerLength = pageLength;
            pageView.body         = buffer;
            pageView.bodyOffset   = worp_p+pageLength;
            pageView.bodyLength   = segmentBytes;
            pageView.computeChecksum();

            if (savedCrc[0] != buffer[worp_p+22] ||
                savedCrc[1] != buffer[worp_p+23] ||
                savedCrc[2] != buffer[worp_p+24] ||
                savedCrc[3] != buffer[worp_p+25]) {
                // Bad, just, erm, ignore it..

                System.arraycopy(savedCrc,0, buffer,
                                 worp_p+22,4);
                pageLength=0;
                segmentBytes=0;

                // search for the next reallistic page start
                int bytes = 0;
                for (int i = 0; i<page_bytes-1; i++) {
                    if (buffer[worp_p+1+i]=='O') {
                        bytes = worp_p+1+i;
                        break;
                    }
                }
                if (bytes==0)
                    bytes = end;

                start = bytes;
                return -(bytes-worp_p); // "corruption"
            }
        }

        // Look really good, fill in the page if wanted..

        worp_p = start;
        // These views point into buffer, so they stay valid only until ensureCapacity moves or
        // replaces it.
        if (source!=null) {
            source.header       = buffer;
            source.headerOffset = worp_p;
            source.headerLength = pageLength;
            source.body         = buffer;
            source.bodyOffset   = worp_p+pageLength;
            source.bodyLength   = segmentBytes;
        }
        resyncFailed = 0;
        int bytes = pageLength+segmentBytes;
        start += bytes;

        pageLength=0;
        segmentBytes=0;
        return bytes;
    }

    public int readPacket(OggPage source)
    {
        int result;
        // Returns 1 for a page and 0 for more data. It returns -1 only for the first skip after a
        // good page; later skips loop on silently.
        while (true) {
            result=readPage(source);
            if (result>0)
                return 1;
            if (result==0)
                return 0;
            if (resyncFailed!=0)
                continue;
            resyncFailed=1;
            return -1;
        }
    }
}
