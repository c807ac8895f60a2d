package unnamed;

import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays an Ogg Vorbis file from the applet's code base through Java Sound on its own thread,
 * decoded by Decoder and Codec, and reports demo events by the line's played position.
 */
public class VorbisPlayer implements EventSink, Runnable
{
    public Applet applet;
    public String name;
    public volatile int[] timings;
    public int    eventIndex;

    private volatile SourceDataLine line;
    private volatile boolean        running;

    public VorbisPlayer(final Applet applet)
    {
        this.applet = applet;
    }

    public void onText(final String name)
    {
        this.name = name;
        running = true;
        Thread thread = new Thread(this, "VorbisPlayer");
        thread.setDaemon(true);
        thread.start();
    }

    public void onData(final int[] timings)
    {
        this.timings = timings;
        this.eventIndex = 0;
    }

    /**
     * The next event index once the played position (ms) reaches its time, then the one after on
     * the next call; -1 when none is due, before the music plays, or without onData.
     */
    public int getState()
    {
        SourceDataLine l = line;
        if (l == null || timings == null || eventIndex >= timings.length)
            return -1;
        if (l.getMicrosecondPosition() / 1000 >= timings[eventIndex])
            return eventIndex++;
        return -1;
    }

    public void onEnd()
    {
        running = false;
        SourceDataLine l = line;
        if (l != null) {
            l.stop();
            l.flush();
            l.close();
        }
    }

    private void start(SourceDataLine l)
    {
        l.start();
        line = l;
    }

    public void run()
    {
        try {
            InputStream in = new BufferedInputStream(new URL(applet.getCodeBase(), name).openStream());
            Decoder decoder = new Decoder(in);
            Codec codec = new Codec(decoder);
            int channels = decoder.channels;
            AudioFormat format = new AudioFormat(decoder.rate, 16, channels, true, false);
            SourceDataLine l = AudioSystem.getSourceDataLine(format);
            l.open(format);
            byte[] bytes = new byte[decoder.blockSizes[1] * channels];

            Packet packet;
            while (running && (packet = decoder.nextPacket()) != null) {
                int count = codec.synthesis(packet);
                for (int c = 0; c < channels; c++) {
                    float[] pcm = codec.pcm[c];
                    for (int i = 0, at = 2 * c; i < count; i++, at += 2 * channels) {
                        int v = (int) (pcm[i] * 32767);
                        v = v > 32767 ? 32767 : v < -32768 ? -32768 : v;
                        bytes[at] = (byte) v;
                        bytes[at + 1] = (byte) (v >> 8);
                    }
                }
                // The line starts once its buffer is full: Java Sound over ALSA's PulseAudio
                // plugin loses what a started line is given while it is still empty.
                if (line == null && l.available() < count * 2 * channels)
                    start(l);
                l.write(bytes, 0, count * 2 * channels);
            }
            if (line == null)
                start(l);
            // The line stays open, so its position holds at the end of the music until onEnd.
            if (running)
                l.drain();
            else
                l.close();
            in.close();
        } catch (Exception e) {
            if (running)
                System.out.println(e);
        }
    }
}
