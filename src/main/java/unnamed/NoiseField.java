package unnamed;

import java.util.Random;

/**
 * Density from inverse-square sources that move as their phases advance.
 */
public class NoiseField extends IsoSurface {
   private int componentCount = 15;
   private Random rng;
   private Vector3[] vectors;
   private float[][] phases;
   private float[][] phaseSteps;

   public NoiseField(int var1) {
      this.componentCount = var1;
      this.vectors = new Vector3[var1];
      this.phases = new float[var1][3];
      this.phaseSteps = new float[var1][3];
      this.rng = new Random();
      // Seed 0 gives the same step sizes, and so the same motion, on every run. Each step is in
      // [-0.3, 0.3).
      this.rng.setSeed(0L);

      int var4;
      for(int var2 = 0; var2 < var1; ++var2) {
         for(int var3 = 0; var3 < 3; ++var3) {
            this.phases[var2][var3] = 0.0F;
            this.phaseSteps[var2][var3] = (-1.0F + this.rng.nextFloat() * 2.0F) * 0.3F;
         }
      }

      this.volume = new Mesh();
      this.volume.allocateVertices(65536);
      this.volume.allocateIndices(65536);
      this.vertexPool = this.volume.vertices;
      this.indexBuffer = this.volume.indices;
      this.triangleBuffer = this.volume.planes;

      for(var4 = 0; var4 < this.vectors.length; ++var4) {
         this.vectors[var4] = new Vector3();
      }

      for(var4 = 0; var4 < this.vertexPool.length; ++var4) {
         this.vertexPool[var4] = new Vertex();
      }

      this.meshes = new ListNode(this.volume, (ListNode)null);
      this.transform = new Transform();
      this.transform.setIdentity();
      this.scale = 200.0F;

      // Maps grid 0..32 to -0.5*scale..0.5*scale; with scale 200, grid 16 lands at 0.
      for(var4 = 0; var4 < 3; ++var4) {
         this.transform.m[Transform.index(var4, var4)] = 0.031250F * this.scale;
         this.transform.m[Transform.index(3, var4)] = -0.5F * this.scale;
      }

   }

   public final void prepare() {
      // With all phases at zero every source sits at (0.5, 0, 0.5). These steps spread them apart
      // before the full grid is sampled.
      for(int var1 = 0; var1 < 1500; ++var1) {
         this.advancePhases();
      }

      for(int var2 = 0; var2 < 32; ++var2) {
         for(int var3 = 0; var3 < 32; ++var3) {
            byte var4 = 0;

            for(int var5 = index3D(var2, var3, var4); var4 < 32; ++var5) {
               this.densityValues[var5] = this.sampleDensity(var2, var3, var4);
               ++var4;
            }
         }
      }

   }

   /**
    * Positions use the phases before the step, so each component is in [-0.5, 0.5].
    */
   public final void advancePhases() {
      for(int var1 = 0; var1 < this.vectors.length; ++var1) {
         this.vectors[var1].x = (float)Math.cos((double)this.phases[var1][0]) * 0.5F;
         this.vectors[var1].y = (float)Math.sin((double)this.phases[var1][1]) * 0.5F;
         this.vectors[var1].z = (float)Math.cos((double)this.phases[var1][2]) * 0.5F;
         float[] var10000 = this.phases[var1];
         var10000[0] += this.phaseSteps[var1][0];
         var10000 = this.phases[var1];
         var10000[1] += this.phaseSteps[var1][1];
         var10000 = this.phases[var1];
         var10000[2] += this.phaseSteps[var1][2];
      }

   }

   public final float sampleDensity(int var1, int var2, int var3) {
      // Points within two cells of any grid edge read 0, so for a positive threshold the surface
      // closes inside the grid.
      if (var1 >= 2 && var1 < 30 && var2 >= 2 && var2 < 30 && var3 >= 2 && var3 < 30) {
         // Grid index i maps to -1 + i/14; i = 14 gives 0.
         Vector3 var4 = new Vector3(-1.0F + (float)var1 * 0.071428575F, -1.0F + (float)var2 * 0.071428575F, -1.0F + (float)var3 * 0.071428575F);
         double var5 = 1.0D;
         double var7 = 1.0D;

         float var9;
         // Sum of inverse squared distances, accumulated as a single fraction.
         for(int var10 = 0; var10 < this.vectors.length; ++var10) {
            Vector3 var11 = this.vectors[var10].subtract(var4);
            var9 = var11.dot(var11);
            // The fraction starts at 1/1, so the result is 1 + the sum of 1/d². Example: one
            // source at d² = 0.25 gives 5.
            var5 = var5 * (double)var9 + var7;
            var7 *= (double)var9;
         }

         var9 = (float)(var5 / var7);
         return var9;
      } else {
         return 0.0F;
      }
   }

   /**
    * The flood fill reaches only surface parts connected to a seed. Sampled densities persist
    * unless rebuild cleared them.
    */
   public final void generate(float var1) {
      this.clearCaches();

      for(int var2 = 0; var2 < this.visitedBits.length; ++var2) {
         this.visitedBits[var2] = 0;
      }

      this.vertexCount = 0;
      this.indexCount = 0;
      this.outCount = 0;

      for(int var3 = 0; var3 < this.vectors.length; ++var3) {
         this.seedFrom(this.vectors[var3].x, this.vectors[var3].y, this.vectors[var3].z, var1);
      }

      this.volume.indexCount = this.indexCount;
   }
}
