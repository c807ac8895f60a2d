package elrerix;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.Light;
import unnamed.Material;
import unnamed.PhongMaterial;
import unnamed.TexCoords;
import unnamed.Texture;
import unnamed.Transform;
import unnamed.Vector3;
import unnamed.Vertex;

/** The cores' output for the vertex (1, 2, 4) with the uv (0.5, 0.25). */
public class ElreRixTest
{
    /** Lit by one light toward -z, ambient 10, the vertex's base colour 5, 90 degrees onto 100x100. */
    static TexCoords process(ElreRix core, float nx, float ny, float nz, int maxIntensity)
    {
        core.material = new Material(core, null);
        core.material.textures = new Texture[1];
        core.material.power = 0;
        core.setup = Transform.perspective((float) Math.PI / 2, 1, 1, 10).multiply(Transform.viewport(0, 0, 100, 100));
        core.sphereMap = new Transform();
        core.sphereMap.setIdentity();
        core.cam = new Vector3(0, 0, 0);
        Light light = new PhongMaterial(0, 0, -1, 1);
        light.eye = core.cam;
        core.lights = new Light[] { light };
        core.ambient = 10;
        core.maxIntensity = maxIntensity;
        Vertex v = new Vertex(1, 2, 4);
        v.normal = new Vector3(nx, ny, nz);
        v.texU[0] = 0.5f;
        v.texV[0] = 0.25f;
        v.baseColor = 5;
        return core.processVertex(new TexCoords(), v);
    }

    @Test
    public void projectsLightsAndPremultipliesTheUv()
    {
        ElreRix cores[] = { new ElreRix(), new STLCore(), new TCore(), new FlatElreRix(), new FlatSTLCore() };
        // diffuse plus specular (power 0 makes it 1), diffuse alone, no lights, the flat cores'
        // diffuse (blue of the material's diffuse) plus ambient capped at 255
        int intensities[] = { 2 * 256 + 15, 256 + 15, 15, 255, 255 };
        for (int i = 0; i < cores.length; i++) {
            TexCoords t = process(cores[i], 0, 0, -1, 1024);
            String name = cores[i].getClass().getName();
            assertEquals(name, 62.5f, t.x, 1e-3f);
            assertEquals(name, 25f, t.y, 1e-3f);
            assertEquals(name, 0.25f, t.w, 1e-6f);
            assertEquals(name, intensities[i], t.intensity);
            assertEquals(name, 0.125f, t.u[0], 1e-6f);
            assertEquals(name, 0.0625f, t.v[0], 1e-6f);
        }
        assertEquals(300, process(new ElreRix(), 0, 0, -1, 300).intensity);
    }

    @Test
    public void environmentCoresMapTheNormalOntoLayer0()
    {
        // a normal (0.6, 0.8, 0) looks up (0.8, 0.1); the EM cores keep the uv in layer 1, the
        // EMBM cores in layers 1 and 2
        ElreRix cores[] = { new EnvironmentElreRix(), new EnvironmentSTLCore(), new EMTLCore(), new EMSTLCore(),
            new EMBMTLCore(), new EMBMSTLCore() };
        for (int i = 0; i < cores.length; i++) {
            TexCoords t = process(cores[i], 0.6f, 0.8f, 0, 1024);
            String name = cores[i].getClass().getName();
            assertEquals(name, 0.8f * 0.25f, t.u[0], 1e-6f);
            assertEquals(name, 0.1f * 0.25f, t.v[0], 1e-6f);
            for (int layer = 1; layer <= i / 2; layer++) {
                assertEquals(name, 0.125f, t.u[layer], 1e-6f);
                assertEquals(name, 0.0625f, t.v[layer], 1e-6f);
            }
        }
    }

    @Test
    public void reflectionCoresMapTheReflectedViewOntoLayer0()
    {
        // the view (1, 2, 4) off the normal (0, 0, -1) reflects to (1, 2, -4)
        float s = 0.5f / (float) Math.sqrt(21);
        ElreRix cores[] = { new ReflectionElreRix(), new ReflectionSTLCore() };
        for (int i = 0; i < cores.length; i++) {
            TexCoords t = process(cores[i], 0, 0, -1, 1024);
            assertEquals((0.5f + s) * 0.25f, t.u[0], 1e-6f);
            assertEquals((0.5f - 2 * s) * 0.25f, t.v[0], 1e-6f);
        }
    }
}
