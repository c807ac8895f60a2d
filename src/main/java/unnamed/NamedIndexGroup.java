/*
 * Plain data record holding a name, an int index array and two int dimensions.
 */
package unnamed;

public class NamedIndexGroup
{
  public String name;
  public int height;
  public int[] indices;
  public int width;
}
