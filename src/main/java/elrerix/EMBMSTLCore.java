package elrerix;

import unnamed.TexCoords;
import unnamed.Vector3;
import unnamed.Vertex;

/**
 * Spheremapped-environment, multi-texturing, vertex-lit CPU vertex-transform and lighting.
 */
public class EMBMSTLCore extends ElreRix {
	/** Holds screen space coordinates of reflection vector. */
	public Vector3 texCoord = new Vector3();

	/** Constructor. */
	public EMBMSTLCore() {}

	public TexCoords processVertex(TexCoords result, Vertex vertex) {
		setup.apply(result, vertex);

		// Keep 1/w here: x and y are divided through by it, and every texture coordinate below is
		// premultiplied by it for perspective-correct interpolation.
		result.w = Vector3.reciprocal(result.w);
		result.x *= result.w;
		result.y *= result.w;

		float totalIntensity = 0.0f;

		for (int lightNum = 0; lightNum < lights.length; ++lightNum) {
			totalIntensity += lights[lightNum].specular(vertex, material.power);
		}

		int intensityInt = (int)(totalIntensity * material.intensity);

		result.intensity = Math.min(maxIntensity, intensityInt + ambient + vertex.baseColor);

		// Transform the normal to screen space
		sphereMap.apply(texCoord, vertex.normal);

		// Calculate the texture coordinate using the transformed normal (sphere map)
		float lengths = 0.5f * Vector3.reciprocalSqrt(texCoord.dot(texCoord));

		// Scale to radius 0.5, then centre at 0.5. A screen normal (1, 0, 0) gives u = 1.0, and
		// (0, 0, 1) gives (0.5, 0.5).
		texCoord.x *= lengths;
		texCoord.y *= -lengths; // Needs to be negated for this modified sphere map
		texCoord.x += 0.5f;
		texCoord.y += 0.5f;
		result.u[0] = texCoord.x * result.w;
		result.v[0] = texCoord.y * result.w;
		// Layers 1 and 2 both take the vertex's first UV set. Layer 0 is the sphere-map
		// coordinate.
		result.u[1] = vertex.texU[0] * result.w;
		result.v[1] = vertex.texV[0] * result.w;
		result.u[2] = vertex.texU[0] * result.w;
		result.v[2] = vertex.texV[0] * result.w;

		return result;
	}
}
