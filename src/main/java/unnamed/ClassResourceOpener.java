package unnamed;

import java.applet.Applet;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Opens package/file through the applet's class loader.
 */
public class ClassResourceOpener implements ResourceOpener
{
    private Applet applet;

    public ClassResourceOpener(Applet applet)
    {
        this.applet = applet;
    }

    /**
     * An empty package names the class path root. Prints an exception and gives null when there
     * is no such resource.
     */
    public DataInputStream open(String packageName, String file)
    {
        String path = packageName.length() > 0 ? packageName + "/" + file : file;
        InputStream in = applet.getClass().getResourceAsStream("/" + path);
        if (in == null) {
            System.err.println(new FileNotFoundException(path));
            return null;
        }
        return new DataInputStream(in);
    }
}
