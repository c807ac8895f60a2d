/*
 * Plain record of a name, start and end points and times, a type and a texture group.
 */
package unnamed;

public class ParamEntry
{
    public String   name;

    public float    startX;
    public float    startY;
    public float    endX;

    public float    endY;

    public int      startTime;
    public int      endTime;
    public int      type;
    public NamedIndexGroup texture;
}
