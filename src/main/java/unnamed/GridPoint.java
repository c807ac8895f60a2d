/*
 * Mutable pair of integer x and y grid coordinates.
 */
package unnamed;

public class GridPoint
{
    public int x, y;

    public GridPoint(final int x, final int y)
    {
        this.x = x;
        this.y = y;
    }
}
