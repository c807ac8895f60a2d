package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AudioBeatPlayerTest
{
    @Test
    public void beatsStartOnlyWithTheMusic()
    {
        // No applet: onText swallows the failed clip lookup and only starts the clock.
        AudioBeatPlayer player = new AudioBeatPlayer(null);
        // The first beat is due at any clock reading: unstarted, the int clock can be negative.
        player.onData(new int[] { Integer.MIN_VALUE, Integer.MAX_VALUE });
        assertEquals(-1, player.getState());
        // An end before the music has no clip to stop.
        player.onEnd();

        player.onText("demo/music.au");
        assertEquals(0, player.getState());
        assertEquals(-1, player.getState());
    }
}
