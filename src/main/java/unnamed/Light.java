package unnamed;

/**
 * A directional light: direction is a unit vector toward the light, eye the viewer's position in
 * the same space (for the specular term).
 */
public abstract class Light
{
    public Vector3 direction;
    public float intensity;
    public Vector3 eye;

    public Light()
    {
        this(0, 0, -1, 1);
    }

    public Light(final float x, final float y, final float z, final float intensity)
    {
        this(new Vector3(x, y, z), intensity);
    }

    public Light(final Vector3 direction, final float intensity)
    {
        this.direction = new Vector3(direction.x, direction.y, direction.z);
        this.direction.normalize();
        this.intensity = intensity;
    }

    public abstract float diffuse(Vertex vertex);

    public abstract float specular(Vertex vertex, float shininess);

    public abstract Light transform(Transform transform);
}
