/*
 * Builds a density field from a fixed set of moving point sources and meshes its isosurface. The
 * generator is seeded with 0, so each source gets the same random phase steps on every run. Each
 * step, a source's coordinates become cosines or sines of its phases scaled to ±0.5, and then the
 * phases advance. prepare advances 1500 steps and fills the whole grid for a full sweep. generate
 * instead starts one flood fill just above each source, sampling only the cells the surface
 * reaches.
 */
package unnamed;

import java.util.Random;

public class NoiseField extends IsoSurface {
   private int componentCount = 15;
   private Random rng;
   private Vector3[] sources;
   private float[][] phases;
   private float[][] phaseSteps;

   public NoiseField(int count) {
      this.componentCount = count;
      this.sources = new Vector3[count];
      this.phases = new float[count][3];
      this.phaseSteps = new float[count][3];
      this.rng = new Random();
      this.rng.setSeed(0L);

      int i;
      for(int source = 0; source < count; ++source) {
         for(int axis = 0; axis < 3; ++axis) {
            this.phases[source][axis] = 0.0F;
            // Each phase step lies in [-0.3, 0.3).
            this.phaseSteps[source][axis] = (-1.0F + this.rng.nextFloat() * 2.0F) * 0.3F;
         }
      }

      this.volume = new Mesh();
      this.volume.allocateVertices(65536);
      this.volume.allocateIndices(65536);
      this.vertexPool = this.volume.vertices;
      this.indexBuffer = this.volume.indices;
      this.triangleBuffer = this.volume.planes;

      for(i = 0; i < this.sources.length; ++i) {
         this.sources[i] = new Vector3();
      }

      for(i = 0; i < this.vertexPool.length; ++i) {
         this.vertexPool[i] = new Vertex();
      }

      this.meshes = new ListNode(this.volume, null);
      this.transform = new Transform();
      this.transform.setIdentity();
      this.scale = 200.0F;

      for(i = 0; i < 3; ++i) {
         this.transform.m[Transform.index(i, i)] = 0.031250F * this.scale;
         this.transform.m[Transform.index(3, i)] = -0.5F * this.scale;
      }

   }

   public final void prepare() {
      for(int step = 0; step < 1500; ++step) {
         this.advancePhases();
      }

      for(int x = 0; x < 32; ++x) {
         for(int y = 0; y < 32; ++y) {
            byte z = 0;

            for(int index = index3D(x, y, z); z < 32; ++index) {
               this.densityValues[index] = this.sampleDensity(x, y, z);
               ++z;
            }
         }
      }

   }

   public final void advancePhases() {
      for(int i = 0; i < this.sources.length; ++i) {
         this.sources[i].x = (float)Math.cos(this.phases[i][0]) * 0.5F;
         this.sources[i].y = (float)Math.sin(this.phases[i][1]) * 0.5F;
         this.sources[i].z = (float)Math.cos(this.phases[i][2]) * 0.5F;
         this.phases[i][0] += this.phaseSteps[i][0];
         this.phases[i][1] += this.phaseSteps[i][1];
         this.phases[i][2] += this.phaseSteps[i][2];
      }

   }

   public final float sampleDensity(int x, int y, int z) {
      // Points outside 2..29 get density 0, below any positive threshold, so the surface closes
      // before the grid edge. Grid coordinate g maps to -1 + g/14, which matches seedFrom.
      if (x >= 2 && x < 30 && y >= 2 && y < 30 && z >= 2 && z < 30) {
         Vector3 point = new Vector3(-1.0F + x * 0.071428575F, -1.0F + y * 0.071428575F, -1.0F + z * 0.071428575F);
         double num = 1.0D;
         double den = 1.0D;

         float distSq;
         // Sum of inverse squared distances, accumulated as a single fraction.
         for(int i = 0; i < this.sources.length; ++i) {
            Vector3 d = this.sources[i].subtract(point);
            distSq = d.dot(d);
            // Adding 1/d to num/den gives (num*d + den)/(den*d). Starting from 1/1, the result is
            // 1 plus the sum of 1/d over all sources. Example: one source at squared distance 0.25
            // gives 1 + 4 = 5.
            num = num * distSq + den;
            den *= distSq;
         }

         return (float)(num / den);
      } else {
         return 0.0F;
      }
   }

   /**
    * sampledBits is not cleared here; rebuild clears it before calling this method.
    */
   public final void generate(float threshold) {
      this.clearCaches();

      for(int i = 0; i < this.visitedBits.length; ++i) {
         this.visitedBits[i] = 0;
      }

      this.vertexCount = 0;
      this.indexCount = 0;
      this.outCount = 0;

      for(int i = 0; i < this.sources.length; ++i) {
         this.seedFrom(this.sources[i].x, this.sources[i].y, this.sources[i].z, threshold);
      }

      this.volume.indexCount = this.indexCount;
   }
}
