/*
 * Tests for the scene pipeline: parsing a text mesh description into a root whose child Scene
 * holds Mesh objects, then running prepare, link and compile on that root in that order, which
 * merges shared corners and builds triangle planes and a bounding sphere. Further tests check that
 * procedural shapes stay inside their bounding spheres and that frustum classification sorts
 * spheres as inside, crossing or outside. The static helpers build small scenes and check bounds
 * for those tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import org.junit.Test;

public class SceneTest
{
    /**
     * A flat square from (-1,-1) to (1,1) at z = 0, split into two triangles along the diagonal
     * from corner 0 to corner 2, with four texture vertices, all normals along +z and a reference
     * to material 1, named "shiny".
     */
    static final String QUAD =
        "*MATERIAL_COUNT 2\n"
        + "*MATERIAL 1 {\n *MATERIAL_NAME \"shiny\"\n}\n"
        + "*GEOMOBJECT {\n *MESH {\n  *MESH_NUMVERTEX 4\n  *MESH_NUMFACES 2\n"
        + "  *MESH_VERTEX_LIST {\n   *MESH_VERTEX 0 -1.0 -1.0 0.0\n   *MESH_VERTEX 1 1.0 -1.0 0.0\n"
        + "   *MESH_VERTEX 2 1.0 1.0 0.0\n   *MESH_VERTEX 3 -1.0 1.0 0.0\n  }\n"
        + "  *MESH_FACE_LIST {\n   *MESH_FACE 0: A: 0 B: 1 C: 2\n   *MESH_FACE 1: A: 0 B: 2 C: 3\n  }\n"
        + "  *MESH_NUMTVERTEX 4\n  *MESH_TVERTLIST {\n   *MESH_TVERT 0 0.0 0.0 0.0\n   *MESH_TVERT 1 1.0 0.0 0.0\n"
        + "   *MESH_TVERT 2 1.0 1.0 0.0\n   *MESH_TVERT 3 0.0 1.0 0.0\n  }\n"
        + "  *MESH_TFACELIST {\n   *MESH_TFACE 0 0 1 2\n   *MESH_TFACE 1 0 2 3\n  }\n"
        + "  *MESH_NORMALS {\n   *MESH_FACENORMAL 0 0.0 0.0 1.0\n    *MESH_VERTEXNORMAL 0 0.0 0.0 1.0\n"
        + "    *MESH_VERTEXNORMAL 1 0.0 0.0 1.0\n    *MESH_VERTEXNORMAL 2 0.0 0.0 1.0\n"
        + "   *MESH_FACENORMAL 1 0.0 0.0 1.0\n    *MESH_VERTEXNORMAL 0 0.0 0.0 1.0\n"
        + "    *MESH_VERTEXNORMAL 2 0.0 0.0 1.0\n    *MESH_VERTEXNORMAL 3 0.0 0.0 1.0\n  }\n }\n"
        + " *MATERIAL_REF 1\n}\n";

    @Test
    public void parsedSceneIsReadiedForRendering() throws Exception
    {
        // The parser resolves the material reference by name through this table, so the mesh must
        // end up holding this very "shiny" instance.
        Hashtable materials = new Hashtable();
        Material shiny = new Material(null, null);
        materials.put("default", new Material(null, null));
        materials.put("shiny", shiny);
        SceneParser parser = new SceneParser(materials);
        parser.parse(new DataInputStream(new ByteArrayInputStream(QUAD.getBytes())));

        // The single GEOMOBJECT gives the root exactly one child, and the null next link confirms
        // that no second child exists.
        Scene node = (Scene) parser.root.children.value;
        assertNull(parser.root.children.next);
        Mesh mesh = (Mesh) node.meshes.value;
        assertSame(shiny, mesh.material);
        // Every face has its own three vertex copies; V is flipped and normals reach the corners.
        assertEquals(6, mesh.vertices.length);
        // Two faces of three corners each give six indices.
        assertEquals(6, mesh.indexCount);
        // Slot 2 is face 0's corner C, which is quad corner 2 at (1,1). Its texture vertex has v =
        // 1, which reads back as 0.
        Vertex v = mesh.vertices[2];
        assertEquals(1, v.x, 0);
        assertEquals(1, v.y, 0);
        assertEquals(1, v.texU[0], 0);
        assertEquals(0, v.texV[0], 0);
        assertEquals(1, v.normal.z, 0);

        // The three passes run in this order before the merged arrays and planes are read.
        parser.root.prepare();
        parser.root.link();
        parser.root.compile();
        // The copies of corners 0 and 2 are now shared, and both triangles keep their corners.
        assertEquals(4, mesh.vertices.length);
        // Texture coordinates are merged along with the positions, so they also number four.
        assertEquals(4, mesh.texCoords.length);
        // Each triangle gets its own plane.
        assertEquals(2, mesh.planes.length);
        // Unnormalised: the normal is twice the triangle's area long, facing +z.
        assertEquals(4, mesh.planes[1].normal.z, 1e-6);
        // Index 5 is triangle 1's corner C, quad corner 3, so it must still resolve to (-1,1)
        // after merging.
        Vertex c = mesh.vertices[mesh.indices[5]];
        assertEquals(-1, c.x, 0);
        assertEquals(1, c.y, 0);
        // The root's bounding sphere holds its child's quad.
        assertEquals(0, parser.root.center().x, 1e-6);
        // The radius is the distance from the centre (0,0) to any corner (±1,±1), which is
        // sqrt(2).
        assertEquals((float) Math.sqrt(2), parser.root.radius(), 1e-5);
    }

    @Test
    public void meshesPast32767IndicesLoad() throws Exception
    {
        // All 11000 faces reuse corners 0, 1 and 2, which gives 33000 indices, more than 32767.
        StringBuffer faces = new StringBuffer();
        for (int i = 0; i < 11000; i++)
            faces.append("*MESH_FACE " + i + ": A: 0 B: 1 C: 2\n");
        String scene = "*GEOMOBJECT {\n *MESH {\n *MESH_NUMVERTEX 3\n *MESH_NUMFACES 11000\n *MESH_VERTEX_LIST {\n"
            + "*MESH_VERTEX 0 0.0 0.0 0.0\n*MESH_VERTEX 1 1.0 0.0 0.0\n*MESH_VERTEX 2 0.0 1.0 0.0\n }\n"
            + " *MESH_FACE_LIST {\n" + faces + " }\n }\n}\n";
        Hashtable materials = new Hashtable();
        materials.put("default", new Material(null, null));
        SceneParser parser = new SceneParser(materials);
        parser.parse(new DataInputStream(new ByteArrayInputStream(scene.getBytes())));
        Mesh mesh = (Mesh) ((Scene) parser.root.children.value).meshes.value;
        // Before compile, each corner has its own copy, so the index stored at position i is i
        // itself.
        assertEquals(33000, mesh.indexCount);
        // 32999 is above 32767, so the value is read back through a 0xffff mask as an unsigned
        // 16-bit number.
        assertEquals(32999, mesh.indices[32999] & 0xffff);
    }

    @Test
    public void shapesBuildTrianglesInsideTheirBounds()
    {
        NoiseField blob = new NoiseField(3);
        blob.buildSurface(8f);
        int built = blob.volume.indexCount;
        // The shape must produce some triangles and a whole number of them.
        assertTrue(built > 0 && built % 3 == 0);
        checkBounds(blob, blob.volume);
        // rebuild follows the moving sources from their seeds and gives a smaller shape at a
        // higher iso level.
        blob.advancePhases();
        // The iso level rises from 8 to 16 after the sources move.
        blob.rebuild(16f);
        assertTrue(blob.volume.indexCount > 0 && blob.volume.indexCount < built);

        ParametricSurface surface = new ParametricSurface();
        surface.buildSurface(new float[] { 0, 1, 0, 1, 0, 1, 0, 1 });
        // Four terms of 0 or 1 give a sphere of radius 2, scaled by 50.
        assertEquals(0, surface.mesh.vertices[40].length() - 2, 1e-5);
        assertEquals(1, surface.mesh.vertices[40].normal.length(), 1e-5);
        // The bounding radius includes the transform's scale: 2 * 50 = 100.
        assertEquals(100, surface.radius(), 1);
        checkBounds(surface, surface.mesh);
    }

    /**
     * Builds a scene whose only mesh has two vertices at x - r and x + r, the ends of a diameter,
     * so the classifier sees a sphere of centre (x,y,z) and radius r.
     */
    static Scene ball(float x, float y, float z, float r)
    {
        Mesh mesh = new Mesh();
        mesh.allocateVertices(2);
        mesh.vertices[0] = new Vertex(x - r, y, z);
        mesh.vertices[1] = new Vertex(x + r, y, z);
        mesh.allocateIndices(2);
        mesh.indices[1] = 1;
        Scene scene = new Scene();
        scene.meshes = new ListNode(mesh, null);
        return scene;
    }

    @Test
    public void frustumSortsSpheresInsideCrossingAndOutside()
    {
        // The engine's camera: eye at z = -100 looking at the origin, 90 degrees, near 1, far 1000.
        Transform chain = Transform.lookAt(new Vector3(0, 0, -100), new Vector3(0, 0, 0), new Vector3(0, 1, 0))
            .multiply(Transform.perspective((float) Math.PI / 2, 1, 1, 1000));
        Engine engine = new Engine();
        Plane planes[] = engine.extractFrustumPlanes(chain, true);
        // The codes are 0 for inside, 1 for crossing and 2 for outside. A ball of radius 30 at the
        // origin lies well inside.
        assertEquals(0, engine.classifyAgainstFrustum(planes, ball(0, 0, 0, 30)));
        // Crossing the right side, the near plane and the far plane.
        assertEquals(1, engine.classifyAgainstFrustum(planes, ball(100, 0, 0, 10)));
        // The near plane lies 1 unit in front of the eye, at z = -99. The ball spans -105 to -95,
        // so it crosses that plane.
        assertEquals(1, engine.classifyAgainstFrustum(planes, ball(0, 0, -100, 5)));
        // The far plane lies at -100 + 1000 = 900, and the ball spans 895 to 905.
        assertEquals(1, engine.classifyAgainstFrustum(planes, ball(0, 0, 900, 5)));
        // Wholly left of the view, behind the eye and beyond far.
        assertEquals(2, engine.classifyAgainstFrustum(planes, ball(-150, 0, 0, 10)));
        // The ball spans z from -125 to -115, which is wholly behind the near plane at -99.
        assertEquals(2, engine.classifyAgainstFrustum(planes, ball(0, 0, -120, 5)));
        // The ball spans z from 915 to 925, past the far plane at 900.
        assertEquals(2, engine.classifyAgainstFrustum(planes, ball(0, 0, 920, 5)));
    }

    /**
     * Moves each indexed vertex through the scene's transform and requires it to lie within the
     * scene's sphere. The factor 1.0001 allows for float rounding.
     */
    static void checkBounds(Scene scene, Mesh mesh)
    {
        Vector3 c = scene.center();
        float r = scene.radius();
        for (int i = 0; i < mesh.indexCount; i++) {
            TexCoords p = new TexCoords();
            // The mask reads indices above 32767 as unsigned.
            scene.transform.apply(p, mesh.vertices[mesh.indices[i] & 0xffff]);
            assertTrue(new Vector3(p.x, p.y, p.z).subtract(c).length() <= r * 1.0001f);
        }
    }
}
