/*
 * Projects a vertex and sets its lighting and texture coordinates. The environment, reflection and
 * flat cores extend this class and reuse its public fields; sphereMap and cam are not read here,
 * only by subclasses.
 */
package elrerix;

import unnamed.Light;
import unnamed.Material;
import unnamed.TexCoords;
import unnamed.Transform;
import unnamed.Vector3;
import unnamed.Vertex;

/**
 * Vertex lit, single textured CPU transform and light core.
 */
public class ElreRix {
	public Transform setup;
	public Transform sphereMap;
	public Material material;
	public Vector3 cam;
	public Light[] lights;
	public int ambient;
	public int maxIntensity;

	public TexCoords processVertex(TexCoords result, Vertex vertex) {
		setup.apply(result, vertex);

		// Stores 1/w in result.w, then multiplies x and y by it, so a w of 2 turns x = 100 into
		// 50.
		result.w = Vector3.reciprocal(result.w);
		result.x *= result.w;
		result.y *= result.w;

		float totalIntensity = 0.0f;

		for (int lightNum = 0; lightNum < lights.length; ++lightNum) {
			totalIntensity += lights[lightNum].specular(vertex, material.power);
		}

		int intensityInt = (int)(totalIntensity * material.intensity);

		result.intensity = Math.min(maxIntensity, intensityInt + ambient + vertex.baseColor);

		for (int layer = 0; layer < material.textures.length; ++layer) {
			result.u[layer] = vertex.texU[layer] * result.w;
			result.v[layer] = vertex.texV[layer] * result.w;
		}

		return result;
	}
}
