/*
 * Signals music beats by polling the clock against a table of millisecond times. onText loads and
 * plays the clip and starts the clock, then getState hands out each beat index once its time has
 * passed. onData can swap in a different timing table, and onEnd stops the clip.
 */
package unnamed;

import java.applet.Applet;
import java.applet.AudioClip;

public class AudioBeatPlayer implements EventSink
{
    public int[] timings;
    public int beatIndex;
    public long startTime;
    public Applet applet;
    public AudioClip clip;

    public AudioBeatPlayer(final Applet applet)
    {
        this.applet = applet;

        // The default table holds four fixed times, then a steady beat every 598 ms, ending in one
        // final slot.
        this.timings = new int[4096];

        this.timings[0] = 11215;
        this.timings[1] = 11856;
        this.timings[2] = 12454;
        this.timings[3] = 13049;

        for(int i=4;i<this.timings.length;i++)
        {
            // For example, slot 4 is 13049 + 598 = 13647 ms.
            this.timings[i] = this.timings[i-1]+598;
        }
        // This end marker is a time a normal run never reaches, so the index stops advancing at
        // the last slot.
        this.timings[this.timings.length-1] = Integer.MAX_VALUE;

    }

	public void onText(final String url)
	{
        try
        {
            this.clip = applet.getAudioClip(applet.getCodeBase(),url);
            this.clip.play();
        }
        catch(NullPointerException e)
        {
        }

        // The clock starts even when the clip could not be loaded or played, so beats still fire
        // without sound.
        this.startTime = System.currentTimeMillis();
        this.beatIndex = 0;

	}
	public void onEnd()
	{
        if (this.clip != null)
            this.clip.stop();
	}

    public int elapsedMillis()
    {
        return (int)(System.currentTimeMillis() - this.startTime);
    }

	public void onData(final int[] timings)
	{
        this.timings = timings;
	}

    /**
     * Each beat index is returned once. Late polls catch up one beat per call, and -1 means no
     * beat is due or onText has not started the music yet.
     */
    public int getState()
    {
        // A startTime of zero means onText has not run yet.
        if(this.timings != null && this.startTime != 0 && this.elapsedMillis() >= this.timings[this.beatIndex])
        {
            return this.beatIndex++;
        }
        else
        {
            return -1;
        }
    }
}
