package unnamed;

/**
 * Marching-cubes surface over a 32x32x32 density grid, flattened as x*1024 + y*32 + z. Cells run
 * 1..29 on each axis, so gradient lookups at their corners stay inside the grid.
 */
public abstract class IsoSurface extends Scene {
   // Edge-cache slot offsets (three slots per cell) for each of the twelve cube edges.
   protected static final int[] cornerOffsets = new int[] { 3170, 3076, 99, 3073, 96, 3074, 3, 0, 98, 4, 1, 2 };
   /**
    * Flat-index offsets of the eight cube corners; corner i is bit i of cornerMask. Corner 0 is
    * (x,y,z), 1 adds z, 2 adds y, 4 adds x.
    */
   protected static final int[] cellCodes = new int[] { 0, 1, 32, 33, 1024, 1025, 1056, 1057 };
   /**
    * Each edge names two corner offsets, and the first is always the end with the higher
    * coordinate. emitVertex relies on this when it places vertices at 1 - t.
    */
   protected static final GridPoint[] edgeEndpoints = new GridPoint[] { new GridPoint(cellCodes[7], cellCodes[6]), new GridPoint(cellCodes[7], cellCodes[5]), new GridPoint(cellCodes[7], cellCodes[3]), new GridPoint(cellCodes[6], cellCodes[4]), new GridPoint(cellCodes[6], cellCodes[2]), new GridPoint(cellCodes[5], cellCodes[4]), new GridPoint(cellCodes[5], cellCodes[1]), new GridPoint(cellCodes[4], cellCodes[0]), new GridPoint(cellCodes[3], cellCodes[2]), new GridPoint(cellCodes[3], cellCodes[1]), new GridPoint(cellCodes[2], cellCodes[0]), new GridPoint(cellCodes[1], cellCodes[0]) };
   /**
    * Base cases: each row lists the corners at or above the threshold and ends in -1. initTables
    * rotates these rows in place.
    */
   protected static final byte[][] triangleTable = new byte[][] { { -1 }, { 1, -1 }, { 5, 1, -1 }, { 7, 1, -1 }, { 5, 4, 0, -1 }, { 5, 4, 1, 0, -1 }, { 5, 4, 3, 0, -1 }, { 7, 4, 2, 1, -1 }, { 4, 2, 1, 0, -1 }, { 5, 4, 2, 0, -1 }, { 6, 1, -1 }, { 6, 5, 1, -1 }, { 6, 5, 3, -1 }, { 6, 4, 3, 1, -1 }, { 6, 4, 1, 0, -1 }, { 2, 0, 1, 4, 5, -1 }, { 2, 6, 0, 1, 5, -1 }, { 2, 6, 0, 1, 4, 5, -1 }, { 2, 7, 0, 1, 4, -1 }, { 2, 7, 0, 1, 4, 5, -1 }, { 2, 6, 7, 0, 1, 5, -1 }, { 2, 6, 7, 0, 1, 4, 5, -1 }, { 0, 1, 2, 3, 4, 5, 6, 7, -1 } };
   /**
    * Edge lists for the matching triangleTable row, three edges per triangle, ending in -1. The
    * longest row has five triangles and fills all 16 slots of a caseToTriangles row.
    */
   protected static final byte[][] triangleEdges = new byte[][] { { -1 }, { 9, 6, 11, -1 }, { 9, 1, 11, 1, 5, 11, -1 }, { 9, 6, 11, 2, 0, 1, -1 }, { 6, 1, 11, 11, 1, 10, 10, 1, 3, -1 }, { 9, 1, 3, 9, 3, 10, -1 }, { 2, 9, 8, 6, 1, 11, 11, 1, 10, 10, 1, 3, -1 }, { 9, 6, 11, 2, 0, 1, 8, 10, 4, 3, 7, 5, -1 }, { 5, 3, 6, 6, 3, 4, 4, 9, 6, 4, 8, 9, -1 }, { 8, 11, 6, 8, 6, 3, 8, 3, 4, 1, 3, 6, -1 }, { 9, 6, 11, 0, 4, 3, -1 }, { 9, 1, 11, 1, 5, 11, 0, 4, 3, -1 }, { 1, 5, 6, 2, 9, 8, 0, 4, 3, -1 }, { 0, 7, 5, 7, 0, 4, 2, 6, 11, 11, 8, 2, -1 }, { 0, 6, 5, 0, 10, 6, 0, 4, 10, 10, 9, 6, -1 }, { 1, 8, 9, 1, 3, 8, 3, 4, 8, -1 }, { 0, 8, 9, 0, 9, 7, 0, 7, 3, 9, 1, 7, 7, 1, 5, -1 }, { 1, 8, 9, 1, 0, 8, -1 }, { 8, 9, 6, 8, 6, 4, 4, 6, 5, 4, 5, 3, 0, 1, 2, -1 }, { 8, 9, 4, 4, 9, 3, 3, 9, 2, 0, 3, 2, -1 }, { 2, 8, 9, 3, 5, 7, -1 }, { 2, 8, 9, -1 }, { -1 } };
   /**
    * For each edge, the face neighbours that share it, as marchVoxel direction bits: 1 z+1, 2 z-1,
    * 4 x-1, 8 x+1, 16 y+1, 32 y-1. Edge 0 runs along z at x+1, y+1, so it gives 8|16 = 24.
    */
   protected static final byte[] edgeWeights = new byte[] { 24, 9, 17, 10, 18, 40, 33, 34, 20, 5, 6, 36 };
   /**
    * Quarter-turn corner permutations. Every cycle has length four, so four applications restore
    * the original order; permuteZ, for example, maps 0 to 2, 6, 4 and back to 0.
    */
   protected static final byte[] permuteX = new byte[] { 1, 3, 0, 2, 5, 7, 4, 6 };
   protected static final byte[] permuteY = new byte[] { 4, 0, 6, 2, 5, 1, 7, 3 };
   protected static final byte[] permuteZ = new byte[] { 2, 3, 6, 7, 0, 1, 4, 5 };
   /**
    * Edge permutations matching permuteX/Y/Z. They are set in the static block before initTables
    * reads them.
    */
   protected static final byte[] rotateEdgesX;
   protected static final byte[] rotateEdgesY;
   protected static final byte[] rotateEdgesZ;
   /**
    * 256 rows of 16 bytes, indexed by cornerMask. Each row is a -1-terminated edge list with three
    * edges per triangle.
    */
   protected static final byte[][] caseToTriangles;
   protected final float[] densityValues;
   protected final Vector3[] gradients;
   protected Mesh volume;
   protected Vertex[] vertexPool;
   protected short[] indexBuffer;
   protected Plane[] triangleBuffer;
   protected int vertexCount;
   protected int indexCount;
   protected int outCount;
   /**
    * Three vertex indices per grid point, one per axis; -1 means the vertex has not been emitted
    * in this pass.
    */
   protected final short[] edgeVertexCache;
   /**
    * Bit sets over the 32768 grid points: visited cells, sampled densities and cached gradients.
    */
   protected final int[] visitedBits;
   protected final int[] sampledBits;
   protected final int[] gradientBits;

   public IsoSurface() {
      this.vertexCount = 0;
      this.indexCount = 0;
      this.outCount = 0;
      this.densityValues = new float['耀'];
      this.gradients = new Vector3['耀'];
      this.edgeVertexCache = new short[98304];
      this.visitedBits = new int[1024];
      this.sampledBits = new int[1024];
      this.gradientBits = new int[1024];
   }

   /**
    * In place, replaces every entry with var1[entry] up to the -1 terminator. Entries must be
    * valid indices into var1.
    */
   protected static final void remapTable(byte[] var0, byte[] var1) {
      for(int var2 = 0; var0[var2] != -1; ++var2) {
         var0[var2] = var1[var0[var2]];
      }

   }

   /**
    * Must run before each pass. Otherwise stale entries would point at vertices from a pass whose
    * counters were reset.
    */
   protected final void clearCaches() {
      for(int var1 = 0; var1 < this.edgeVertexCache.length; ++var1) {
         this.edgeVertexCache[var1] = -1;
      }

      for(int var2 = 0; var2 < this.gradientBits.length; ++var2) {
         this.gradientBits[var2] = 0;
      }

   }

   /**
    * Each argument must be in 0..31. Example: (1,2,3) gives 1024 + 64 + 3 = 1091.
    */
   protected static final int index3D(int var0, int var1, int var2) {
      return var0 * 1024 + var1 * 32 + var2;
   }

   /**
    * Clearing sampledBits makes the flood fill resample every density it uses.
    */
   public final void rebuild(float var1) {
      for(int var2 = 0; var2 < this.sampledBits.length; ++var2) {
         this.sampledBits[var2] = 0;
      }

      this.generate(var1);
   }

   public abstract void prepare();

   public abstract void generate(float var1);

   public abstract float sampleDensity(int var1, int var2, int var3);

   public final void buildSurface(float var1) {
      this.prepare();
      this.marchAll(var1);
   }

   /**
    * Visits every cell 1..29 on each axis. It reads densityValues as loaded and samples nothing.
    */
   public final void marchAll(float var1) {
      this.clearCaches();
      this.vertexCount = 0;
      this.indexCount = 0;
      this.outCount = 0;

      for(int var2 = 1; var2 < 30; ++var2) {
         for(int var3 = 1; var3 < 30; ++var3) {
            byte var4 = 1;

            // Along z the flat index grows by one, so var5 stays equal to index3D(var2, var3,
            // var4).
            for(int var5 = index3D(var2, var3, var4); var4 < 30; ++var5) {
               this.marchCell(var2, var3, var4, var5, var1);
               ++var4;
            }
         }
      }

      this.volume.indexCount = this.indexCount;
   }

   public final void setOutputTarget(Material var1) {
      this.volume.material = var1;
   }

   /**
    * Bit i is set when corner cellCodes[i] is at or above the threshold; a density equal to the
    * threshold counts as inside.
    */
   protected final int cornerMask(int var1, float var2) {
      return 0 | (this.densityValues[var1] >= var2 ? 1 : 0) | (this.densityValues[var1 + 1] >= var2 ? 2 : 0) | (this.densityValues[var1 + 32] >= var2 ? 4 : 0) | (this.densityValues[var1 + 32 + 1] >= var2 ? 8 : 0) | (this.densityValues[var1 + 1024] >= var2 ? 16 : 0) | (this.densityValues[var1 + 1024 + 1] >= var2 ? 32 : 0) | (this.densityValues[var1 + 1024 + 32] >= var2 ? 64 : 0) | (this.densityValues[var1 + 1024 + 32 + 1] >= var2 ? 128 : 0);
   }

   /**
    * Central differences along x, y and z, cached until clearCaches. The point must lie in 1..30
    * on every axis, and the vector points toward higher density.
    */
   protected final Vector3 gradientAt(int var1) {
      if ((this.gradientBits[var1 >> 5] & 1 << (var1 & 31)) == 0) {
         float var2 = this.densityValues[var1 - 1024];
         float var3 = this.densityValues[var1 + 1024];
         float var4 = this.densityValues[var1 - 32];
         float var5 = this.densityValues[var1 + 32];
         float var6 = this.densityValues[var1 - 1];
         float var7 = this.densityValues[var1 + 1];
         this.gradients[var1] = new Vector3(var3 - var2, var5 - var4, var7 - var6);
         int[] var10000 = this.gradientBits;
         var10000[var1 >> 5] |= 1 << (var1 & 31);
      }

      return this.gradients[var1];
   }

   /**
    * Appends one index for the crossing on edge var5, creates the vertex only on first use, and
    * returns that edge's neighbour bits.
    */
   protected final byte emitVertex(int var1, int var2, int var3, int var4, int var5, float var6) {
      // Slot = 3 * owning grid point + axis (0 x, 1 y, 2 z). Edge 0 lies along z at (x+1, y+1), so
      // its slot offset is 3*1056 + 2 = 3170. Neighbouring cells reach the same slot and reuse the
      // vertex.
      int var7 = var1 + var1 + var1 + cornerOffsets[var5];
      short var8 = this.edgeVertexCache[var7];
      if (var8 == -1) {
         GridPoint var9 = edgeEndpoints[var5];
         var8 = (short)this.vertexCount;
         Vertex var10 = this.vertexPool[this.vertexCount++];
         int var11 = var1 + var9.x;
         int var12 = var1 + var9.y;
         float var13 = this.densityValues[var11];
         float var14 = this.densityValues[var12] - var13;
         // t is measured from the higher-coordinate end. Example: densities 2 and 0 at threshold 1
         // give t = 0.5. On an edge the surface crosses, the ends straddle the threshold, so var14
         // is nonzero.
         float var15 = (var6 - var13) / var14;
         Vector3 var16 = this.gradientAt(var11);
         Vector3 var17 = this.gradientAt(var12);
         // The normal is the gradient interpolated at the same t, then normalized.
         var10.normal.x = var16.x + var15 * (var17.x - var16.x);
         var10.normal.y = var16.y + var15 * (var17.y - var16.y);
         var10.normal.z = var16.z + var15 * (var17.z - var16.z);
         var10.normal.normalize();
         // This is the offset from the cell origin along the edge's axis, because t = 0 is the +1
         // end.
         float var18 = 1.0F - var15;
         var10.x = (float)var2;
         var10.y = (float)var3;
         var10.z = (float)var4;
         switch (var5) {
            case 0:
               var10.x += 1.0F;
               var10.y += 1.0F;
               var10.z += var18;
               break;
            case 1:
               var10.x += 1.0F;
               var10.y += var18;
               var10.z += 1.0F;
               break;
            case 2:
               var10.x += var18;
               var10.y += 1.0F;
               var10.z += 1.0F;
               break;
            case 3:
               var10.x += 1.0F;
               var10.y += var18;
               break;
            case 4:
               var10.x += var18;
               var10.y += 1.0F;
               break;
            case 5:
               var10.x += 1.0F;
               var10.z += var18;
               break;
            case 6:
               var10.x += var18;
               var10.z += 1.0F;
               break;
            case 7:
               var10.x += var18;
               break;
            case 8:
               var10.y += 1.0F;
               var10.z += var18;
               break;
            case 9:
               var10.y += var18;
               var10.z += 1.0F;
               break;
            case 10:
               var10.y += var18;
               break;
            case 11:
               var10.z += var18;
         }

         this.edgeVertexCache[var7] = var8;
      }

      this.indexBuffer[this.indexCount++] = var8;
      return edgeWeights[var5];
   }

   /**
    * Polygonizes one cell from densities already loaded; var4 must equal index3D(var1, var2,
    * var3).
    */
   protected final void marchCell(int var1, int var2, int var3, int var4, float var5) {
      byte[] var6 = caseToTriangles[this.cornerMask(var4, var5)];

      for(int var7 = 0; var6[var7] != -1;) {
         for(int var8 = 0; var8 < 3; ++var8) {
            this.emitVertex(var4, var1, var2, var3, var6[var7++], var5);
         }
      }

   }

   /**
    * Takes a point in [-1,1] and the threshold var4, with grid coordinate = 14*(v+1). Start
    * sqrt(1/var4) above the point, where an inverse-square term equals var4. With threshold 4 that
    * is 0.5, or 7 cells.
    */
   public final void seedFrom(float var1, float var2, float var3, float var4) {
      float var5 = var3 + (float)Math.sqrt(1.0F / var4);
      final int var6 = (int)(14.0F * (var1 + 1.0F));
      final int var7 = (int)(14.0F * (var2 + 1.0F));
      int var8 = (int)(14.0F * (var5 + 1.0F));
      if (var6 >= 1 && var6 <= 29 && var7 >= 1 && var7 <= 29 && var8 >= 1 && var8 <= 29) {
         // Step along z until a cell that contains the surface starts the flood fill.
         while(var8 <= 29) {
            if (this.marchVoxel(var6, var7, var8, var4)) {
               return;
            }

            ++var8;
         }

      }
   }

   // Polygonizes one cell and recursively follows the surface into neighbouring cells.
   protected final boolean marchVoxel(final int var1, final int var2, final int var3, float var4) {
      // A visited cell returns true, so seedFrom stops when it meets a part already traced.
      int var5 = index3D(var1, var2, var3);
      if ((this.visitedBits[var5 >> 5] & 1 << (var5 & 31)) != 0) {
         return true;
      } else {
         int[] var10000 = this.visitedBits;
         var10000[var5 >> 5] |= 1 << (var5 & 31);

         // Loads a 4x4x4 block at offsets -1..2, because the corner gradients need one more point
         // on each side.
         for(int var6 = -1; var6 < 3; ++var6) {
            for(int var7 = -1; var7 < 3; ++var7) {
               int var9 = -1;

               for(int var8 = index3D(var1 + var6, var2 + var7, var3 + var9); var9 < 3; ++var8) {
                  if ((this.sampledBits[var8 >> 5] & 1 << (var8 & 31)) == 0) {
                     this.densityValues[var8] = this.sampleDensity(var1 + var6, var2 + var7, var3 + var9);
                     var10000 = this.sampledBits;
                     var10000[var8 >> 5] |= 1 << (var8 & 31);
                  }

                  ++var9;
               }
            }
         }

         byte[] var11 = caseToTriangles[this.cornerMask(var5, var4)];
         int var9 = 0;
         byte var12 = 0;
         // A cell without triangles stays marked visited and is not retried in this pass.
         if (var11[var9] == -1) {
            return false;
         } else {
            do {
               for(byte var10 = 0; var10 < 3; ++var10) {
                  var12 = (byte)(var12 | this.emitVertex(var5, var1, var2, var3, var11[var9++], var4));
               }
            } while(var11[var9] != -1);

            // Only neighbours sharing an edge that got a vertex are followed. The bounds keep
            // those neighbours within cells 1..29.
            if ((var12 & 1) != 0 && var3 < 29) {
               this.marchVoxel(var1, var2, var3 + 1, var4);
            }

            if ((var12 & 2) != 0 && var3 >= 2) {
               this.marchVoxel(var1, var2, var3 - 1, var4);
            }

            if ((var12 & 4) != 0 && var1 >= 2) {
               this.marchVoxel(var1 - 1, var2, var3, var4);
            }

            if ((var12 & 8) != 0 && var1 < 29) {
               this.marchVoxel(var1 + 1, var2, var3, var4);
            }

            if ((var12 & 16) != 0 && var2 < 29) {
               this.marchVoxel(var1, var2 + 1, var3, var4);
            }

            if ((var12 & 32) != 0 && var2 >= 2) {
               this.marchVoxel(var1, var2 - 1, var3, var4);
            }

            return true;
         }
      }
   }

   // Expands the base cases into all 256 corner masks by rotating the cube about each axis.
   protected static final void initTables() {
      // Marks filled masks; the first orientation that reaches a mask wins.
      boolean[] var0 = new boolean[256];

      for(int var1 = 0; var1 < var0.length; ++var1) {
         var0[var1] = false;
      }

      for(int var6 = 0; var6 < 23; ++var6) {
         byte[] var2 = triangleTable[var6];
         byte[] var3 = triangleEdges[var6];

         // Each base case is tried in 64 orientations. Every permutation has order four, so the
         // rows return to their original order after each loop.
         for(int var4 = 0; var4 < 4; ++var4) {
            for(int var5 = 0; var5 < 4; ++var5) {
               for(int var7 = 0; var7 < 4; ++var7) {
                  int var8 = 0;

                  for(int var9 = 0; var2[var9] != -1; ++var9) {
                     var8 |= 1 << var2[var9];
                  }

                  if (!var0[var8]) {
                     var0[var8] = true;
                     byte[] var12 = var3;
                     byte[] var13 = caseToTriangles[var8];

                     int var11;
                     for(var11 = 0; var12[var11] != -1; ++var11) {
                        var13[var11] = var12[var11];
                     }

                     // Copy the -1 terminator too.
                     var13[var11] = var12[var11];
                  }

                  remapTable(var2, permuteZ);
                  remapTable(var3, rotateEdgesZ);
               }

               remapTable(var2, permuteY);
               remapTable(var3, rotateEdgesY);
            }

            remapTable(var2, permuteX);
            remapTable(var3, rotateEdgesX);
         }
      }

   }

   static {
      rotateEdgesX = new byte[]{3, 0, 4, 5, 7, 1, 2, 6, 10, 8, 11, 9};
      rotateEdgesY = new byte[]{2, 9, 8, 1, 0, 6, 11, 5, 4, 10, 3, 7};
      rotateEdgesZ = new byte[]{5, 6, 1, 7, 3, 11, 9, 10, 0, 2, 4, 8};
      // At most five triangles plus the terminator fit in 16 bytes.
      caseToTriangles = new byte[256][16];
      initTables();
   }
}
