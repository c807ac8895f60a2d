/*
 * Three-component float vector with helpers for shading and geometry. add, subtract, cross and
 * lerp return new vectors, while normalize changes this vector in place.
 */
package unnamed;

public class Vector3
{
    public static final float reciprocalSqrt(final float x)
    {
        // An input of zero gives infinity, so normalizing a zero vector leaves NaN components.
        return 1/(float)Math.sqrt(x);
	}

    public static final float reciprocal(final float x)
    {
        return 1/x;
    }


	public float x,y,z;

	public Vector3()
	{
		x = y = z = 0.0f;
	}

	public Vector3(final float x, final float y, final float z)
	{
		this.x = x;
        this.y = y;
		this.z = z;
	}

	public final Vector3 add(final Vector3 a)
	{
		return new Vector3(x + a.x, y + a.y, z + a.z);
	}

	public final Vector3 subtract(final Vector3 a)
	{
		return new Vector3(x - a.x, y - a.y, z - a.z);
	}

	public final float dot(final Vector3 a)
	{
		return x * a.x + y * a.y + z * a.z;
	}

	/**
	 * The result follows the right-hand rule, so a.cross(b) = −b.cross(a).
	 */
	public final Vector3 cross(final Vector3 a)
	{
		return new Vector3(y * a.z - z * a.y,
			z * a.x - x * a.z,
			x * a.y - y * a.x);
	}

	public final float length()
	{
		return (float) Math.sqrt(this.dot(this));
	}

	public final void normalize()
	{
		final float recip = reciprocalSqrt(this.dot(this));
		x *= recip;
        y *= recip;
        z *= recip;
	}

    /**
     * Alpha 0 gives a copy of this and alpha 1 a copy of other. For example, halfway from (0,0,0)
     * to (2,4,6) is (1,2,3).
     */
    public final Vector3 lerp(final Vector3 other, final float alpha)
    {
        float x=this.x+alpha*(other.x-this.x);
        float y=this.y+alpha*(other.y-this.y);
        float z=this.z+alpha*(other.z-this.z);

        return new Vector3(x,y,z);
    }

	public String toString()
	{
		return new StringBuffer().append("( ").append(x).append(", ").append(y).append(", ").append(z).append(")").toString();
	}
}
