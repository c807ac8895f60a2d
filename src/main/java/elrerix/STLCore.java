/*
 * Like ElreRix.processVertex, but sums each light's diffuse term instead of specular, scales it by
 * material.intensity and projects every material texture layer's UVs by 1/w.
 */
package elrerix;

import unnamed.TexCoords;
import unnamed.Vector3;
import unnamed.Vertex;

/**
 * Vertex lit CPU transform and light core
 */
public class STLCore extends ElreRix {
	public TexCoords processVertex(TexCoords result, Vertex vertex) {
		setup.apply(result, vertex);

		result.w = Vector3.reciprocal(result.w);
		result.x *= result.w;
		result.y *= result.w;

		float totalIntensity = 0.0f;

		for (int lightNum = 0; lightNum < lights.length; ++lightNum) {
			totalIntensity += lights[lightNum].diffuse(vertex);
		}

		int intensityInt = (int)(totalIntensity * material.intensity);

		// With maxIntensity 255, a lit 150 plus ambient 40 and base 100 gives 290, clamped to 255;
		// nothing clamps from below.
		result.intensity = Math.min(maxIntensity, intensityInt + ambient + vertex.baseColor);
		// texU, texV, result.u and result.v need at least material.textures.length entries.
		for (int layer = 0; layer < material.textures.length; ++layer) {
			result.u[layer] = vertex.texU[layer] * result.w;
			result.v[layer] = vertex.texV[layer] * result.w;
		}

		return result;
	}
}
