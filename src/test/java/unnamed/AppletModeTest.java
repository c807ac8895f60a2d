/*
 * Runs Engine as an applet: a Host stub gives it the working directory as its code base and
 * answers "true" to the BrowserDemo parameter. The test calls init, waits for the load thread, and
 * then expects an AudioBeatPlayer holding a clip whose first event is due at once. It stops the
 * engine at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;

import org.junit.Test;

/** Engine as an applet: the host's stub gives the code base and BrowserDemo. */
public class AppletModeTest
{
    /**
     * Serves as both stub and context, since getAppletContext returns this; the context methods
     * the test does not use return null or do nothing.
     */
    static class Host implements AppletStub, AppletContext
    {
        public boolean isActive() { return true; }
        public URL getDocumentBase() { return getCodeBase(); }
        public URL getCodeBase()
        {
            try {
                // An empty path resolves to the working directory, which becomes a file URL used
                // as both code base and document base.
                return new File("").getAbsoluteFile().toURI().toURL();
            }
            catch (Exception e) {
                // If the conversion fails, the engine gets a null code base.
                return null;
            }
        }
        public String getParameter(String name) { return "BrowserDemo".equals(name) ? "true" : null; }
        public AppletContext getAppletContext() { return this; }
        public void appletResize(int width, int height) {}
        public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
        public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
        public Applet getApplet(String name) { return null; }
        public Enumeration getApplets() { return null; }
        public void showDocument(URL url) {}
        public void showDocument(URL url, String target) {}
        public void showStatus(String status) {}
        public void setStream(String key, InputStream stream) {}
        public InputStream getStream(String key) { return null; }
        public Iterator getStreamKeys() { return null; }
    }

    @Test
    public void browserDemoPlaysTheAuSoundtrackByTheClock() throws Exception
    {
        Engine engine = new Engine();
        engine.setStub(new Host());
        engine.resize(64, 48);
        engine.init();
        assertTrue(engine.appletMode);
        // The join is capped at two minutes; after a timeout the assertions run against whatever
        // the loader has set up.
        engine.loadThread.join(120000);
        AudioBeatPlayer player = (AudioBeatPlayer) engine.soundPlayer;
        assertTrue(player.clip != null);
        // The first scene event (at 0 ms) is due as soon as the music started.
        assertEquals(0, player.getState());
        engine.stop();
    }
}
