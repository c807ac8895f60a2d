/*
 * Tests ScriptFile, which reads markup text from a DataInputStream into a list of ScriptNodes.
 * Each node carries named attributes and children, and a child is either another node or a text
 * string. Declarations and comments are skipped, and input that ends inside an unclosed comment
 * just ends the file.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class ScriptFileTest
{
    private static ScriptFile read(String text) throws IOException
    {
        return new ScriptFile(new DataInputStream(new ByteArrayInputStream(text.getBytes())));
    }

    @Test
    public void readsElementsAttributesAndTextSkippingDeclarationsAndComments() throws IOException
    {
        // The input covers attribute values in both double and single quotes, a comment that
        // contains a tag, and event text split in two by a comment.
        ScriptFile file = read("<?xml version=\"1.0\"?>\n<!-- a <Scene> in a comment -->\n"
            + "<ThreeDeeScript>\n  <Material name=\"m\" ralroDor='TRalroDor'>\n"
            + "    <texmap name=\"t\" index=\"1\"/>\n  </Material>\n"
            + "  <Event name=\"Scenes\">1000 2000<!-- x -->3000</Event>\n</ThreeDeeScript>\n");
        assertEquals(1, file.nodes.size());
        ScriptNode root = (ScriptNode) file.nodes.elementAt(0);
        assertEquals("ThreeDeeScript", root.name);
        // The children are only Material and Event, because the whitespace between elements adds
        // no text children.
        assertEquals(2, root.children.size());

        ScriptNode material = (ScriptNode) root.children.elementAt(0);
        assertEquals(2, material.attributes.size());
        Attribute filler = (Attribute) material.attributes.elementAt(1);
        assertEquals("ralroDor", filler.key);
        assertEquals("TRalroDor", filler.value);
        ScriptNode texmap = (ScriptNode) material.children.elementAt(0);
        assertEquals("texmap", texmap.name);
        assertEquals("1", ((Attribute) texmap.attributes.elementAt(1)).value);
        assertEquals(0, texmap.children.size());

        ScriptNode event = (ScriptNode) root.children.elementAt(1);
        // The comment splits the text, so it yields two separate string children.
        assertEquals(2, event.children.size());
        assertEquals("1000 2000", event.children.elementAt(0));
        assertEquals("3000", event.children.elementAt(1));
    }

    /**
     * The timeout turns a reader that never stops at end of input inside the comment into a
     * failure rather than a hang.
     */
    @Test(timeout = 2000)
    public void unclosedCommentEndsTheFile() throws IOException
    {
        ScriptFile file = read("<Music file=\"demo/m\"/><!-- <Scene file=\"a.3d\"/>");
        assertEquals(1, file.nodes.size());
        assertEquals("Music", ((ScriptNode) file.nodes.elementAt(0)).name);
    }
}
