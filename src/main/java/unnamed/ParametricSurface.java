/*
 * Builds a 32 by 32 grid mesh of a wavy closed surface whose radius at each point is a sum of four
 * powered sine and cosine terms. The constructor sizes the single mesh, fills it with Vertex
 * objects and puts a uniform scale of 50 on the transform. buildSurface depends on that prepared
 * storage. It stores its parameter array in waveParams for placeVertex to read, writes positions,
 * normals and second-slot texture coordinates, and then writes the triangle indices. setMaterial
 * only swaps the material of that one mesh.
 */
package unnamed;

public class ParametricSurface
  extends Scene
{
  /**
   * uScale is 1/(2π) and vScale is 1/π, so texture coordinates run from 0 to 1 over the sampled
   * angle ranges.
   */
  public float uScale = 0.15915494309189535F;
  public float vScale = 0.3183098861837907F;
  /**
   * uStep is 2π/31 and vStep is π/31, so the 32 samples end exactly at 2π in u and at π in v.
   */
  public float uStep = 0.2026834F;
  public float vStep = 0.1013417F;
  public Mesh mesh = new Mesh();
  private Vertex[] vs;
  private short[] idx;
  public float[] waveParams;
  
  public ParametricSurface()
  {
    // 1024 is the 32×32 vertex grid, and 5766 is 31×31 cells times two triangles times three
    // indices, which the index loop fills exactly.
    this.mesh.allocateVertices(1024);
    this.mesh.allocateIndices(5766);
    this.vs = this.mesh.vertices;
    this.idx = this.mesh.indices;
    int i = 0;
    while (i < this.vs.length)
    {
      this.vs[i] = new Vertex();
      i += 1;
    }
    this.meshes = new ListNode(this.mesh, null);
    this.transform = new Transform();
    this.transform.setIdentity();
    this.scale = 50.0F;
    i = 0;
    while (i < 3)
    {
      // Writes scale onto the three diagonal entries of the identity, scaling x, y and z by the
      // same amount.
      this.transform.m[Transform.index(i, i)] = this.scale;
      i += 1;
    }
  }
  
  public void placeVertex(Vertex paramVertex, float paramFloat1, float paramFloat2)
  {
    // With waveParams w, r = sin(w0·v)^w1 + cos(w2·v)^w3 + sin(w4·u)^w5 + cos(w6·u)^w7, so
    // waveParams needs at least eight entries.
    float f = (float)Math.pow(Math.sin(this.waveParams[0] * paramFloat2), this.waveParams[1]) + (float)Math.pow(Math.cos(this.waveParams[2] * paramFloat2), this.waveParams[3]) + (float)Math.pow(Math.sin(this.waveParams[4] * paramFloat1), this.waveParams[5]) + (float)Math.pow(Math.cos(this.waveParams[6] * paramFloat1), this.waveParams[7]);
    float f2 = (float)Math.sin(paramFloat2);
    float f3 = f * f2;
    float f1 = (float)Math.cos(paramFloat2);
    // Spherical mapping with v as the polar angle from +y and u as the azimuth: x = r·sin v·cos u,
    // y = r·cos v, z = r·sin v·sin u.
    paramVertex.x = f3 * (float)Math.cos(paramFloat1);
    paramVertex.y = (f * f1);
    paramVertex.z = ((float)Math.sin(paramFloat1) * f3);
    paramVertex.texU[1] = (this.uScale * paramFloat1);
    paramVertex.texV[1] = (paramFloat2 * this.vScale);
  }
  
  public void computeNormal(Vector3 paramVector3A, Vector3 paramVector3B, Vector3 paramVector3C, Vector3 paramVector3D)
  {
    // Takes edge vectors from B to C and from B to D; their cross product, normalized, is written
    // into A's components, so A can be a vertex's own normal.
    paramVector3C = paramVector3C.subtract(paramVector3B);
    paramVector3D = paramVector3D.subtract(paramVector3B);
    paramVector3B = paramVector3C.cross(paramVector3D);
    paramVector3A.x = paramVector3B.x;
    paramVector3A.y = paramVector3B.y;
    paramVector3A.z = paramVector3B.z;
    paramVector3A.normalize();
  }
  
  public void buildSurface(float[] paramArrayOfFloat)
  {
    int i = 0;
    Vertex localVertex1 = new Vertex();
    Vertex localVertex2 = new Vertex();
    this.waveParams = paramArrayOfFloat;
    int j = 0;
    i = 0;
    while (i < 32)
    {
      float f1 = i * this.uStep;
      int k = 0;
      for (;;)
      {
        if (k >= 32)
        {
          i += 1;
          break;
        }
        float f2 = k * this.vStep;
        placeVertex(this.vs[j], f1, f2);
        // Two nearby points, a tenth of a step along u and along v, give the tangent directions
        // from which the normal at this vertex is computed.
        placeVertex(localVertex1, this.uStep / 10.0F + f1, f2);
        placeVertex(localVertex2, f1, this.vStep / 10.0F + f2);
        computeNormal(this.vs[j].normal, this.vs[j], localVertex1, localVertex2);
        // The vertex index is j = i*32 + k, the row layout that the index loop below relies on.
        j += 1;
        k += 1;
      }
    }
    // two triangles per cell of the 32x32 vertex grid
    j = 0;
    int base = 0;
    i = 0;
    while (i < 31)
    {
      int k = 0;
      for (;;)
      {
        if (k >= 31)
        {
          i += 1;
          break;
        }
        // For cell (i, k) with base = i*32, for example i = 0 and k = 0, the triangles are 0, 32,
        // 1 and 1, 32, 33.
        this.idx[(j++)] = ((short)(base + k));
        this.idx[(j++)] = ((short)(base + k + 32));
        this.idx[(j++)] = ((short)(base + k + 1));
        this.idx[(j++)] = ((short)(base + k + 1));
        this.idx[(j++)] = ((short)(base + k + 32));
        this.idx[(j++)] = ((short)(base + k + 32 + 1));
        k += 1;
      }
      base += 32;
    }
  }
  
  public final void setMaterial(Material paramMaterial)
  {
    this.mesh.material = paramMaterial;
  }
}
