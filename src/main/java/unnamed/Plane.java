/*
 * Plane stored as a normal and a distance, so that normal·p + distance = 0 for each point p on it.
 * It can be built from raw coefficients or from three points.
 */
package unnamed;

public class Plane
{
	public Vector3 normal;
	public float distance;

	public Plane() 
    { 
        normal = new Vector3();
        distance = 0;
    }

    public Plane(final float x, final float y, final float z, final float distance)
    {
        this.normal = new Vector3(x,y,z);
        this.distance = distance;
    }

    public void normalize()
    {
        final float recip = Vector3.reciprocalSqrt(this.normal.dot(this.normal));
		this.normal.x *= recip;
        this.normal.y *= recip;
        this.normal.z *= recip;
        // The distance is scaled along with the normal so the plane stays the same. A zero normal
        // yields NaN values.
        this.distance *= recip;
    }

	public Plane(final Vector3 v1, final Vector3 v2, final Vector3 v3)
    {
        this(v1,v2,v3,false);
    }

    public Plane(final Vector3 v1, final Vector3 v2, final Vector3 v3, final boolean doNormalize)
	{

		// The normal direction depends on the winding order of v1, v2 and v3. Collinear points
		// give a zero normal.
		this.normal = v2.subtract(v1).cross(v3.subtract(v1));

        if(doNormalize)
            this.normal.normalize();

		// The distance is chosen so that v1 satisfies the plane equation.
		this.distance = -(normal.dot(v1));
	}

	public String toString()
	{
		return (new StringBuffer())
			.append(normal.x)
			.append(", ")
			.append(normal.y)
			.append(", ")
			.append(normal.z)
			.append(", ")
			.append(distance)
			.toString();
	}
}
