package unnamed;

/**
 * Object placement that Transform.fromCamera turns into a matrix: rotations about X, Y and Z (in
 * radians), then a move by the offsets and by distance along Z. radius is kept with them;
 * fromCamera does not use it.
 */
public class CameraState
{
    public float rotationX, rotationY, rotationZ;
    public float offsetX, offsetY, offsetZ;
    public float distance;
    public float radius;

    public void reset()
    {
        rotationX = rotationY = rotationZ = 0;
        offsetX = offsetY = offsetZ = 0;
        distance = 0;
        radius = 0;
    }
}
