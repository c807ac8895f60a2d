/*
 * Lights a vertex from lights[0] alone: the normal's dot with its direction times
 * material.diffuse's low byte, floored at 0, plus ambient's low byte, capped at 255. Only UV layer
 * 0 is projected.
 */
package elrerix;

import unnamed.TexCoords;
import unnamed.Vector3;
import unnamed.Vertex;

/**
 * Vertex lit, single textured flat shaded CPU transform and light core
 */
public class FlatElreRix extends ElreRix {
	public TexCoords processVertex(TexCoords dst, Vertex src) {
		setup.apply(dst, src);

		dst.w = Vector3.reciprocal(dst.w);
		dst.x *= dst.w;
		dst.y *= dst.w;

		dst.intensity = Math.min(255,
			Math.max(0, (int)(lights[0].direction.dot(src.normal) * (material.diffuse & 0x000000FF)))
			+ (ambient & 0x000000FF));

		dst.u[0] = src.texU[0] * dst.w;
		dst.v[0] = src.texV[0] * dst.w;

		return dst;
	}
}
