package elrerix;

import unnamed.TexCoords;
import unnamed.Vector3;
import unnamed.Vertex;

/**
 * Textured, but unlit CPU Vertex transform and light
 */
public class TCore extends ElreRix {
	public TexCoords processVertex(TexCoords result, Vertex vertex) {
		setup.apply(result, vertex);

		result.w = Vector3.reciprocal(result.w);
		result.x *= result.w;
		result.y *= result.w;

		// Unlit: ambient plus base color, capped at maxIntensity. Lights and intensityScale are
		// ignored.
		result.intensity = Math.min(maxIntensity, ambient + vertex.baseColor);

		// Needs at least material.textures.length entries in the UV arrays.
		for (int layer = 0; layer < material.textures.length; ++layer) {
			result.u[layer] = vertex.texU[layer] * result.w;
			result.v[layer] = vertex.texV[layer] * result.w;
		}

		return result;
	}
}
