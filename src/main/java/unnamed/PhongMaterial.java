/*
 * Light that adds diffuse and specular shading terms for a vertex. diffuse clamps the
 * light-direction-to-normal cosine at zero, and specular adds a Blinn-Phong highlight on top of
 * it. transform returns a new instance with a transformed direction.
 */
package unnamed;

public class PhongMaterial extends Light
{
    public PhongMaterial()
    {
    }

    public PhongMaterial(final float circularFunction0, final float tangentialFunction1, final float circularFunction2, final float intensity)
    {
        super(circularFunction0, tangentialFunction1, circularFunction2, intensity);
    }

    public PhongMaterial(final Vector3 direction, final float intensity)
    {
        super(direction, intensity);
    }

    public final float diffuse(final Vertex vertex)
    {
        return Math.max(0,this.direction.dot(vertex.normal)*intensity);
    }

    public final float specular(final Vertex vertex, final float shininess)
    {
        final float diffuse = diffuse(vertex);

        // The half vector lies between the normalized eye-to-vertex direction and the light
        // direction. Both are normalized so neither dominates.
        Vector3 halfVector = this.eye.subtract(vertex);
        halfVector.normalize();
        halfVector = halfVector.add(this.direction);
        halfVector.normalize();

        // The returned value is the diffuse term plus the highlight, not the highlight alone.
        final float specular = (float)Math.pow(Math.max(0,vertex.normal.dot(halfVector)), shininess)*intensity;

        return diffuse + specular;
    }

    public final Light transform(final Transform transform)
    {
        Vector3 direction = transform.apply(this.direction);
        // The direction is renormalized because the transform may scale it, which would skew both
        // dot products.
        direction.normalize();
        return new PhongMaterial(direction, intensity);
    }
}
