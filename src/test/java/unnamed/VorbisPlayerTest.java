package unnamed;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.net.URL;
import org.junit.Test;

/**
 * VorbisPlayer's event schedule: nothing before the music plays, then each due index once, by
 * the line's position. Playing needs a sound output (e.g. a PulseAudio null sink).
 */
public class VorbisPlayerTest
{
    /** A host whose code base is the test resources. */
    public static class Host extends Applet
    {
        public URL getCodeBase()
        {
            return VorbisPlayerTest.class.getResource("/sine440-stereo.ogg");
        }
    }

    static Applet host()
    {
        return new Host();
    }

    @Test
    public void staysMinusOneWithoutMusic() throws Exception
    {
        VorbisPlayer player = new VorbisPlayer(host());
        player.onData(new int[] { 0, Integer.MAX_VALUE });
        player.onText("missing.ogg");
        Thread.sleep(500);
        assertEquals(-1, player.getState());
        player.onEnd();
    }

    @Test
    public void reportsDueEventsOnceInOrder() throws Exception
    {
        VorbisPlayer player = new VorbisPlayer(host());
        player.onData(new int[] { 100, 200, 300, Integer.MAX_VALUE });
        assertEquals(-1, player.getState());
        player.onText("sine440-stereo.ogg");

        StringBuffer events = new StringBuffer();
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            int state = player.getState();
            if (state != -1)
                events.append(state);
            Thread.sleep(2);
        }
        player.onEnd();
        assertEquals("012", events.toString());
    }
}
