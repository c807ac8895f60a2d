/*
 * Checks that Decoder, Codec and OggSync decode two Ogg Vorbis files into the expected sine wave.
 * Further tests check that the page reader skips a corrupted page yet yields the same samples, and
 * that the floor 0 curve matches a direct evaluation of its formula. Constructing the Decoder
 * already reads channels and rate. The Codec is then built on that Decoder, and each packet from
 * nextPacket goes through synthesis, whose samples are read from pcm before the next packet.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import org.junit.Test;

/**
 * Decodes Ogg Vorbis files made by sox and oggenc from a 440 Hz sine of amplitude 0.5 lasting
 * 0.5 s, and checks floor 0 and the skipping of corrupt pages.
 */
public class VorbisDecoderTest
{
    static byte[] resource(String name) throws Exception
    {
        // The resource is read whole in 4096-byte chunks, and the loop ends once read returns zero
        // or less.
        InputStream in = VorbisDecoderTest.class.getResourceAsStream("/" + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;)
            out.write(b, 0, n);
        return out.toByteArray();
    }

    /** All samples, per channel. */
    static float[][] decode(byte[] file, int channels, int rate) throws Exception
    {
        Decoder d = new Decoder(new ByteArrayInputStream(file));
        assertEquals(channels, d.channels);
        assertEquals(rate, d.rate);
        Codec codec = new Codec(d);
        float[][] all = new float[channels][0];
        for (Packet p; (p = d.nextPacket()) != null;) {
            // synthesis returns how many samples each channel gained in codec.pcm, and these are
            // appended to the running arrays before the next packet.
            int n = codec.synthesis(p);
            for (int c = 0; c < channels; c++) {
                float[] grown = new float[all[c].length + n];
                System.arraycopy(all[c], 0, grown, 0, all[c].length);
                System.arraycopy(codec.pcm[c], 0, grown, all[c].length, n);
                all[c] = grown;
            }
        }
        return all;
    }

    static void assertSine(float[] s, int rate)
    {
        // 0.5 s at the given rate is rate / 2 samples. At 22050 that is 11025.
        assertEquals(rate / 2, s.length);
        // Zero crossings and RMS over 0.05 .. 0.45 s: 2 * 440 * 0.4 crossings, 0.5 / sqrt(2).
        int crossings = 0;
        double sum = 0;
        // The window skips the signal's edges. At 22050 Hz it runs from 1102 to 9922, and s[i + 1]
        // stays within the array.
        int from = rate / 20, to = rate * 9 / 20;
        for (int i = from; i < to; i++) {
            if ((s[i] < 0) != (s[i + 1] < 0))
                crossings++;
            sum += s[i] * s[i];
        }
        // 440 Hz crosses zero twice per cycle, so 0.4 s gives 2 * 440 * 0.4 = 352 crossings, with
        // a tolerance of 2.
        assertEquals(352, crossings, 2);
        // The RMS of a sine of amplitude 0.5 is 0.5 / sqrt(2), about 0.3536.
        assertEquals(0.3536, Math.sqrt(sum / (to - from)), 0.02);
    }

    @Test
    public void decodesMonoSine() throws Exception
    {
        assertSine(decode(resource("sine440-mono.ogg"), 1, 22050)[0], 22050);
    }

    @Test
    public void decodesStereoSine() throws Exception
    {
        float[][] s = decode(resource("sine440-stereo.ogg"), 2, 44100);
        assertSine(s[0], 44100);
        assertSine(s[1], 44100);
    }

    @Test
    public void skipsCorruptPage() throws Exception
    {
        // The file's last page is repeated: the first copy with a flipped byte, which must be
        // skipped, the second intact.
        byte[] file = resource("sine440-mono.ogg");
        // Finds the offset of the last "OggS" capture pattern. Starting at 1 skips the page at
        // offset 0.
        int last = 0;
        for (int i = 1; i < file.length - 4; i++)
            if (file[i] == 'O' && file[i + 1] == 'g' && file[i + 2] == 'g' && file[i + 3] == 'S')
                last = i;
        int tail = file.length - last;
        byte[] bad = new byte[file.length + tail];
        System.arraycopy(file, 0, bad, 0, file.length);
        System.arraycopy(file, last, bad, file.length, tail);
        // last + tail - 100 equals file.length - 100, which lies inside the original last page
        // rather than the appended copy.
        bad[last + tail - 100] ^= 0x10;

        OggSync sync = new OggSync();
        // The whole stream is placed in the sync buffer directly, and capacity and end mark all of
        // it as read.
        System.arraycopy(bad, 0, sync.buffer = new byte[bad.length], 0, bad.length);
        sync.capacity = sync.end = bad.length;
        int pages = 0, skips = 0;
        // readPage returns a positive value for each page it yields, a negative value for each
        // skip and zero when no page is left.
        for (int r; (r = sync.readPage(null)) != 0;)
            if (r > 0)
                pages++;
            else
                skips++;
        // The corrupted copy is skipped and the intact copy counts in its place, so the total
        // matches the file's three pages.
        assertEquals(3, pages);
        assertTrue(skips > 0);

        float[] good = decode(file, 1, 22050)[0];
        // The samples must match exactly, with zero tolerance.
        assertArrayEquals(good, decode(bad, 1, 22050)[0], 0f);
    }

    @Test
    public void floor0FollowsSpecification()
    {
        // Vorbis I spec, floor 0 curve: exp(.11512925 (amplitude * offset / ((2^bits - 1)
        // sqrt(p + q)) - offset)), p and q from the cosines of the LSP coefficients.
        int n = 64, barkMapSize = 40, bits = 6, offset = 60, amplitude = 9;
        // Orders 1 to 8 exercise both the odd and the even branch of the formula.
        for (int order = 1; order <= 8; order++) {
            float[] coefficients = new float[order];
            for (int i = 0; i < order; i++)
                coefficients[i] = (float) (Math.PI * (i + 0.5 + 0.3 * Math.sin(7 * i + order)) / (order + 1));
            int[] map = new int[n];
            float[] curve = new float[n];
            for (int i = 0; i < n; i++) {
                // The map runs linearly from bark 0 to 39 over the 64 bins.
                map[i] = i * barkMapSize / n;
                curve[i] = 1;
            }
            float scale = 0.11512925f * offset;
            CurveSynthesis.applyCurve(curve, map, n, barkMapSize, coefficients.clone(), order,
                                      scale * amplitude / ((1 << bits) - 1), scale);

            for (int i = 0; i < n; i++) {
                double cw = Math.cos(Math.PI * map[i] / barkMapSize);
                // For odd order, p starts at 1 - cos² and q at 1/4. For even order they start at
                // (1 - cos) / 2 and (1 + cos) / 2.
                double p = order % 2 == 1 ? 1 - cw * cw : (1 - cw) / 2;
                double q = order % 2 == 1 ? 0.25 : (1 + cw) / 2;
                for (int j = 0; j < order; j++) {
                    double f = 4 * Math.pow(Math.cos(coefficients[j]) - cw, 2);
                    // Odd-indexed coefficients multiply into p and even-indexed ones into q.
                    if (j % 2 == 1)
                        p *= f;
                    else
                        q *= f;
                }
                double expected = Math.exp(.11512925 * (amplitude * offset / (((1 << bits) - 1) * Math.sqrt(p + q)) - offset));
                // The tolerance is relative, 1e-4 of the expected value.
                assertEquals("order " + order + " at " + i, expected, curve[i], expected * 1e-4);
            }
        }
    }
}
