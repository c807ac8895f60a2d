package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A small reader of the XML-like Script.xml: elements with quoted attributes, and text between
 * them (trimmed; blank text is dropped). Comments, the <?xml ?> line and other <! > or <? >
 * declarations are skipped; a closing tag ends the innermost open element, whatever its name.
 */
public class ScriptFile
{
    /** The top-level ScriptNode elements (and any top-level text). */
    public Vector nodes = new Vector();

    private String text;
    private int pos;

    public ScriptFile(DataInputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte buffer[] = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        text = out.toString();
        pos = 0;
        readContent(nodes);
    }

    // Adds text and elements to list up to a closing tag (which is consumed) or the end.
    private void readContent(Vector list)
    {
        while (pos < text.length()) {
            int next = text.indexOf('<', pos);
            if (next < 0)
                next = text.length();
            String s = text.substring(pos, next).trim();
            if (s.length() > 0)
                list.addElement(s);
            pos = next;

            if (pos >= text.length())
                return;
            if (text.startsWith("<!--", pos))
                skipPast("-->");
            else if (text.startsWith("<?", pos) || text.startsWith("<!", pos))
                skipPast(">");
            else if (text.startsWith("</", pos)) {
                skipPast(">");
                return;
            }
            else
                list.addElement(readElement());
        }
    }

    private ScriptNode readElement()
    {
        ScriptNode node = new ScriptNode();
        pos++;
        node.name = readName();
        while (true) {
            skipSpace();
            char c = text.charAt(pos);
            if (c == '/') {
                skipPast(">");
                return node;
            }
            if (c == '>') {
                pos++;
                readContent(node.children);
                return node;
            }
            Attribute attribute = new Attribute();
            attribute.key = readName();
            skipSpace();
            // the '='
            pos++;
            skipSpace();
            char quote = text.charAt(pos++);
            int end = text.indexOf(quote, pos);
            attribute.value = text.substring(pos, end);
            pos = end + 1;
            node.attributes.addElement(attribute);
        }
    }

    private String readName()
    {
        int start = pos;
        while (pos < text.length() && " \t\r\n=/>".indexOf(text.charAt(pos)) < 0)
            pos++;
        return text.substring(start, pos);
    }

    private void skipSpace()
    {
        while (" \t\r\n".indexOf(text.charAt(pos)) >= 0)
            pos++;
    }

    // Moves past the next end, or to the end of the text when there is none.
    private void skipPast(String end)
    {
        int i = text.indexOf(end, pos);
        pos = (i < 0) ? text.length() : i + end.length();
    }
}
