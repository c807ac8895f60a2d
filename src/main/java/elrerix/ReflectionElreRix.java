package elrerix;

import unnamed.TexCoords;
import unnamed.Vector3;
import unnamed.Vertex;

/**
 * Reflection-mapped, vertex lit CPU transform and light core
 */
public class ReflectionElreRix extends ElreRix {
	/** Working vector for minimizing new() calls */
	public Vector3 sphereCoord = new Vector3(), reflectVector = new Vector3();

	public TexCoords processVertex(TexCoords result, Vertex vertex) {
		super.processVertex(result, vertex);
		// View vector from the camera to the vertex. It is not normalised.
		reflectVector.x = (vertex.x - cam.x);
		reflectVector.y = (vertex.y - cam.y);
		reflectVector.z = (vertex.z - cam.z);

		// Reflect about the normal: r = d - 2(d·n)n, which needs a unit normal. For d = (0, 0, 1)
		// and n = (0, 0, -1), r = (0, 0, -1).
		float dot = reflectVector.dot(vertex.normal);
		float dp = dot + dot;

		reflectVector.x -= dp * vertex.normal.x;
		reflectVector.y -= dp * vertex.normal.y;
		reflectVector.z -= dp * vertex.normal.z;

		// Transform the reflection vector to screen space
		sphereMap.apply(sphereCoord, reflectVector);

		// Calculate the texture coordinate using the transformed vector (sphere map)
		float lengths = 0.5f * Vector3.reciprocalSqrt(sphereCoord.dot(sphereCoord));

		sphereCoord.x *= lengths;
		sphereCoord.y *= -lengths;
		sphereCoord.x += 0.5f;
		sphereCoord.y += 0.5f;
		result.u[0] = sphereCoord.x * result.w;
		result.v[0] = sphereCoord.y * result.w;

		return result;
	}
}
