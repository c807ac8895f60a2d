package unnamed;

/**
 * The three vertex indices of one triangle.
 */
public class Triangle
{
    public int indices[];

    public Triangle(final int a, final int b, final int c)
    {
        indices = new int[] { a, b, c };
    }
}
