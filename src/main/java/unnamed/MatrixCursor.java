package unnamed;

/**
 * A camera key's view matrix.
 */
public class MatrixCursor
{
    public Transform transform;

    public MatrixCursor(final Transform transform)
    {
        this.transform = transform;
    }
}
