package elrerix;

import unnamed.TexCoords;
import unnamed.Vector3;
import unnamed.Vertex;

/**
 * Environment mapping, single layer, vertex lit CPU transform and light core
 */
public class EnvironmentElreRix extends ElreRix {
	/** Working variable to minimize new() calls */
	public Vector3 texCoord = new Vector3();

	public TexCoords processVertex(TexCoords dst, Vertex src) {
		// Runs the lit base pass first, so dst.w already holds 1/w for premultiplying below.
		super.processVertex(dst, src);

		// Transform the normal to screen space
		sphereMap.apply(texCoord, src.normal);

		// Calculate the texture coordinate using the transformed normal (sphere map)
		float len = 0.5f * Vector3.reciprocalSqrt(texCoord.dot(texCoord));

		// Radius 0.5 centred at 0.5 keeps u and v within [0, 1]. Negating y flips the vertical
		// axis.
		texCoord.x *= len;
		texCoord.y *= -len;
		texCoord.x += 0.5f;
		texCoord.y += 0.5f;

		dst.u[0] = texCoord.x * dst.w;
		dst.v[0] = texCoord.y * dst.w;

		return dst;
	}
}
