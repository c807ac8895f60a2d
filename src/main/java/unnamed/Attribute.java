package unnamed;

/**
 * An attribute of a ScriptNode: key="value".
 */
public class Attribute
{
    public String key;
    public String value;
}
