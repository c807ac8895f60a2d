package elrerix;

import unnamed.TexCoords;
import unnamed.Vector3;
import unnamed.Vertex;

/**
 * Spheremapped-environment, single-texturing CPU vertex-transform and lighting.
 */
public class EMTLCore extends ElreRix {
	/** Holds screen space coordinates of reflection vector. */
	public Vector3 texCoord = new Vector3();

	/** Constructor. */
	public EMTLCore() {}

	public TexCoords processVertex(TexCoords result, Vertex vertex) {
		// The base pass fills intensity, 1/w and the vertex UVs. The coordinates below depend on
		// that 1/w.
		super.processVertex(result, vertex);
		sphereMap.apply(texCoord, vertex.normal);

		// Calculate the texture coordinate using the transformed normal (sphere map)
		float lengths = 0.5f * Vector3.reciprocalSqrt(texCoord.dot(texCoord));

		texCoord.x *= lengths;
		texCoord.y *= -lengths; // Needs to be negated for this modified sphere map
		texCoord.x += 0.5f;
		texCoord.y += 0.5f;
		// Copy layer 0's vertex U and V before they are overwritten below. Reversing the order would lose
		// them.
		result.u[1] = result.u[0];
		result.v[1] = result.v[0];
		result.u[0] = texCoord.x * result.w;
		result.v[0] = texCoord.y * result.w;

		return result;
	}
}
