/*
 * Checks how Transform composes matrices, inverts them in place and as a copy, rotates from camera
 * angles, and chains lookAt, perspective and viewport so that a world point maps to screen pixels
 * and depth after division by w.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TransformTest
{
    /**
     * The translation sits in the index(3,0..2) entries, and apply then adds it to the point.
     */
    static Transform translation(float x, float y, float z)
    {
        Transform t = new Transform();
        t.setIdentity();
        t.m[Transform.index(3,0)] = x;
        t.m[Transform.index(3,1)] = y;
        t.m[Transform.index(3,2)] = z;
        return t;
    }

    static TexCoords apply(Transform t, float x, float y, float z)
    {
        TexCoords out = new TexCoords();
        t.apply(out, new Vertex(x, y, z));
        return out;
    }

    @Test
    public void multiplyAppliesTheLeftMatrixFirstAndInverseUndoesIt()
    {
        Transform scale = new Transform();
        scale.setIdentity();
        scale.m[Transform.index(0,0)] = 2;
        // Translate first, then scale: (1 + 1) * 2 = 4.
        TexCoords p = apply(translation(1, 0, 0).multiply(scale), 1, 0, 0);
        assertEquals(4, p.x, 1e-6);
        // Scale first, then translate: 1 * 2 + 1 = 3.
        p = apply(scale.multiply(translation(1, 0, 0)), 1, 0, 0);
        assertEquals(3, p.x, 1e-6);

        Transform m = Transform.fromCamera(camera(0.3f, 1.1f, -0.7f)).multiply(translation(5, -2, 9));
        Transform product = m.multiply(m.inverse());
        for (int i = 0; i < 16; i++)
            assertEquals(i % 5 == 0 ? 1 : 0, product.m[i], 1e-5);
        // invert works in place; apply(Vector3) leaves the translation out.
        Transform n = m.inverse();
        n.invert();
        for (int i = 0; i < 16; i++)
            assertEquals(m.m[i], n.m[i], 1e-5);
        // The translation is left out, so (1,2,3) comes back unchanged.
        Vector3 d = translation(5, 5, 5).apply(new Vector3(1, 2, 3));
        assertEquals(1, d.x, 0);
        assertEquals(3, d.z, 0);
    }

    static CameraState camera(float x, float y, float z)
    {
        CameraState c = new CameraState();
        c.reset();
        c.rotationX = x;
        c.rotationY = y;
        c.rotationZ = z;
        return c;
    }

    @Test
    public void cameraChainProjectsTheTargetToTheScreenCentre()
    {
        CameraState c = new CameraState();
        c.reset();
        TexCoords p = apply(Transform.fromCamera(c), 1, 2, 3);
        // A reset camera leaves the point where it is.
        assertEquals(2, p.y, 0);
        // Rotation about Y by 90 degrees turns +x into -z.
        p = apply(Transform.fromCamera(camera(0, (float) Math.PI / 2, 0)), 1, 0, 0);
        assertEquals(-1, p.z, 1e-6);

        Transform view = Transform.lookAt(new Vector3(0, 0, -100), new Vector3(0, 0, 0), new Vector3(0, 1, 0));
        Transform chain = view.multiply(Transform.perspective((float) Math.PI / 2, 4f / 3, 1, 1000))
            .multiply(Transform.viewport(0, 0, 400, 300));
        p = apply(chain, 0, 0, 0);
        // After division by w, the origin lands at the centre of the 400x300 viewport.
        assertEquals(200, p.x / p.w, 1e-3);
        assertEquals(150, p.y / p.w, 1e-3);
        // A point up and to the right lands up (smaller y) and right on screen.
        p = apply(chain, 50, 50, 0);
        // At distance 100 with 90 degrees, the view's half-height is 100 and its half-width is
        // 133.3. So x = 50 maps to 200 + 0.5 * 200 * 3/4 = 275, and y = 50 maps to 150 - 75 = 75.
        assertEquals(200 + 50 / 100f * 200 * 3 / 4, p.x / p.w, 1e-2);
        assertEquals(150 - 50 / 100f * 150, p.y / p.w, 1e-2);
        // Depth runs from 0 at the near plane to w at the far plane.
        assertEquals(0, apply(chain, 0, 0, -99).z, 1e-3);
        p = apply(chain, 0, 0, 900);
        assertEquals(1, p.z / p.w, 1e-5);
    }
}
