/*
 * Opens a resource, given its URL and MIME type, as a data input stream.
 */
package unnamed;

import java.io.DataInputStream;

public interface ResourceOpener
{
    public DataInputStream open(String url, String mimeType);
}
