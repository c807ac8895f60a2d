package unnamed;

import java.util.Vector;

/**
 * An element of Script.xml: its name, its attributes (Attribute) and its children (ScriptNode
 * elements and String text, in file order).
 */
public class ScriptNode
{
    public String name;
    public Vector attributes = new Vector();
    public Vector children = new Vector();
}
