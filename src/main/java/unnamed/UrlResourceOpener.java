package unnamed;

import java.applet.Applet;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Opens package/file relative to the applet's code base.
 */
public class UrlResourceOpener implements ResourceOpener
{
    private Applet applet;

    public UrlResourceOpener(Applet applet)
    {
        this.applet = applet;
    }

    /**
     * An empty package names the code base itself. Prints the exception and gives null when the
     * file cannot be opened.
     */
    public DataInputStream open(String packageName, String file)
    {
        String path = packageName.length() > 0 ? packageName + "/" + file : file;
        try {
            URL url = new URL(applet.getCodeBase(), path);
            return new DataInputStream(url.openStream());
        }
        catch (IOException e) {
            System.err.println(e);
            return null;
        }
    }
}
