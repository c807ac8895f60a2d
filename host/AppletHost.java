// An example applet host for unnamed.Engine, in place of a browser: a window holding the applet,
// the current folder as code base and document base, and name=value arguments as parameters.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Serves as both the stub and the context of the one applet it hosts: getAppletContext hands back
 * this same object.
 */
public class AppletHost implements AppletStub, AppletContext
{
    Hashtable parameters = new Hashtable();
    URL base;
    Applet applet;
    Frame frame;

    public static void main(String[] args) throws Exception
    {
        final AppletHost host = new AppletHost();
        // The working folder as a file URL; getCodeBase and getDocumentBase both return it.
        host.base = new File(System.getProperty("user.dir")).toURI().toURL();

        for (int i = 0; i < args.length; i++) {
            // Each argument must hold an '=': the key is the text before the first one and the
            // value is all after it, so a=b=c gives key a, value b=c; without one, substring(0,
            // -1) throws.
            int eq = args[i].indexOf('=');
            host.parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }

        // width and height as the applet tag would give them.
        String w = host.getParameter("width");
        String h = host.getParameter("height");
        host.applet = new unnamed.Engine();
        host.frame = new Frame("AppletHost");
        host.frame.add(host.applet);
        // The stub goes in before init so that the applet's parameter and context lookups inside
        // init reach this host.
        host.applet.setStub(host);
        host.frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                // Runs the rest of the applet lifecycle before the window goes away and the
                // process exits.
                host.applet.stop();
                host.applet.destroy();
                host.frame.dispose();
                System.exit(0);
            }
        });
        // Missing sizes default to 512 x 384; a value that is not an integer makes parseInt throw.
        host.applet.setPreferredSize(new Dimension(w == null ? 512 : Integer.parseInt(w), h == null ? 384 : Integer.parseInt(h)));
        // pack lays the applet out at its preferred size before init, so init already sees that
        // size.
        host.frame.pack();
        host.applet.init();
        host.frame.setVisible(true);
        host.frame.validate();
        host.applet.start();
    }

    // AppletStub

    public boolean isActive()
    {
        return true;
    }

    public URL getDocumentBase()
    {
        return base;
    }

    public URL getCodeBase()
    {
        return base;
    }

    public String getParameter(String name)
    {
        return (String) parameters.get(name);
    }

    public AppletContext getAppletContext()
    {
        return this;
    }

    public void appletResize(int width, int height)
    {
        // The size asked for is the applet's area, so the frame's borders are added around it.
        Insets in = frame.getInsets();
        frame.setSize(width + in.left + in.right, height + in.top + in.bottom);
    }

    // AppletContext

    public AudioClip getAudioClip(URL url)
    {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url)
    {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name)
    {
        // No applet can be found by name, not even this one.
        return null;
    }

    public Enumeration getApplets()
    {
        Vector applets = new Vector();
        applets.addElement(applet);
        return applets.elements();
    }

    public void showDocument(URL url)
    {
    }

    public void showDocument(URL url, String target)
    {
    }

    public void showStatus(String status)
    {
        // Status text goes to standard output.
        System.out.println(status);
    }

    public void setStream(String key, InputStream stream)
    {
    }

    public InputStream getStream(String key)
    {
        return null;
    }

    public Iterator getStreamKeys()
    {
        return new Vector().iterator();
    }
}
