/*
 * Extracts a triangle mesh where a density field crosses a threshold, on a grid of 32 points per
 * axis flattened by index3D. Subclasses supply densities through prepare, generate and
 * sampleDensity. buildSurface has prepare fill the grid and then sweeps every interior cell with
 * marchAll; marchVoxel instead flood-fills outward from a seed cell, sampling densities only where
 * needed. Each cell's corner mask picks a row of caseToTriangles, which the static initializer
 * expands from a few base cases by rotating the cube. emitVertex creates each crossing vertex once
 * per grid edge through edgeVertexCache and appends indices to the mesh buffers, while bit arrays
 * record visited cells, sampled points and computed gradients.
 */
package unnamed;

public abstract class IsoSurface extends Scene {
   // Edge-cache slot offsets (three slots per cell) for each of the twelve cube edges.
   protected static final int[] edgeSlotOffsets = new int[] { 3170, 3076, 99, 3073, 96, 3074, 3, 0, 98, 4, 1, 2 };
   /**
    * Flat-index offsets of the eight cube corners from the cell's lowest corner; bit i of
    * cornerMask tests corner i. Each edgeSlotOffsets value is three times the offset of the edge's
    * lower corner plus its axis (0 x, 1 y, 2 z); for example, 3170 = 3*1056 + 2 is the z edge
    * starting at corner 1056.
    */
   protected static final int[] cornerOffsets = new int[] { 0, 1, 32, 33, 1024, 1025, 1056, 1057 };
   /**
    * Each pair holds an edge's higher corner offset first and its lower second; emitVertex reads
    * them as hi and lo.
    */
   protected static final GridPoint[] edgeEndpoints = new GridPoint[] { new GridPoint(cornerOffsets[7], cornerOffsets[6]), new GridPoint(cornerOffsets[7], cornerOffsets[5]), new GridPoint(cornerOffsets[7], cornerOffsets[3]), new GridPoint(cornerOffsets[6], cornerOffsets[4]), new GridPoint(cornerOffsets[6], cornerOffsets[2]), new GridPoint(cornerOffsets[5], cornerOffsets[4]), new GridPoint(cornerOffsets[5], cornerOffsets[1]), new GridPoint(cornerOffsets[4], cornerOffsets[0]), new GridPoint(cornerOffsets[3], cornerOffsets[2]), new GridPoint(cornerOffsets[3], cornerOffsets[1]), new GridPoint(cornerOffsets[2], cornerOffsets[0]), new GridPoint(cornerOffsets[1], cornerOffsets[0]) };
   /**
    * Corner numbers of each base configuration, ended by -1; initTables sets bit n of a mask for
    * each corner n and rotates these rows in place.
    */
   protected static final byte[][] baseCaseCorners = new byte[][] { { -1 }, { 1, -1 }, { 5, 1, -1 }, { 7, 1, -1 }, { 5, 4, 0, -1 }, { 5, 4, 1, 0, -1 }, { 5, 4, 3, 0, -1 }, { 7, 4, 2, 1, -1 }, { 4, 2, 1, 0, -1 }, { 5, 4, 2, 0, -1 }, { 6, 1, -1 }, { 6, 5, 1, -1 }, { 6, 5, 3, -1 }, { 6, 4, 3, 1, -1 }, { 6, 4, 1, 0, -1 }, { 2, 0, 1, 4, 5, -1 }, { 2, 6, 0, 1, 5, -1 }, { 2, 6, 0, 1, 4, 5, -1 }, { 2, 7, 0, 1, 4, -1 }, { 2, 7, 0, 1, 4, 5, -1 }, { 2, 6, 7, 0, 1, 5, -1 }, { 2, 6, 7, 0, 1, 4, 5, -1 }, { 0, 1, 2, 3, 4, 5, 6, 7, -1 } };
   /**
    * Edge lists for the matching baseCaseCorners row, three edges per triangle, ending in -1. The
    * longest row has five triangles and fills all 16 slots of a caseToTriangles row.
    */
   protected static final byte[][] triangleEdges = new byte[][] { { -1 }, { 9, 6, 11, -1 }, { 9, 1, 11, 1, 5, 11, -1 }, { 9, 6, 11, 2, 0, 1, -1 }, { 6, 1, 11, 11, 1, 10, 10, 1, 3, -1 }, { 9, 1, 3, 9, 3, 10, -1 }, { 2, 9, 8, 6, 1, 11, 11, 1, 10, 10, 1, 3, -1 }, { 9, 6, 11, 2, 0, 1, 8, 10, 4, 3, 7, 5, -1 }, { 5, 3, 6, 6, 3, 4, 4, 9, 6, 4, 8, 9, -1 }, { 8, 11, 6, 8, 6, 3, 8, 3, 4, 1, 3, 6, -1 }, { 9, 6, 11, 0, 4, 3, -1 }, { 9, 1, 11, 1, 5, 11, 0, 4, 3, -1 }, { 1, 5, 6, 2, 9, 8, 0, 4, 3, -1 }, { 0, 7, 5, 7, 0, 4, 2, 6, 11, 11, 8, 2, -1 }, { 0, 6, 5, 0, 10, 6, 0, 4, 10, 10, 9, 6, -1 }, { 1, 8, 9, 1, 3, 8, 3, 4, 8, -1 }, { 0, 8, 9, 0, 9, 7, 0, 7, 3, 9, 1, 7, 7, 1, 5, -1 }, { 1, 8, 9, 1, 0, 8, -1 }, { 8, 9, 6, 8, 6, 4, 4, 6, 5, 4, 5, 3, 0, 1, 2, -1 }, { 8, 9, 4, 4, 9, 3, 3, 9, 2, 0, 3, 2, -1 }, { 2, 8, 9, 3, 5, 7, -1 }, { 2, 8, 9, -1 }, { -1 } };
   /**
    * Per edge, the neighbour cells that also contain it: 1 is z+1, 2 is z-1, 4 is x-1, 8 is x+1,
    * 16 is y+1 and 32 is y-1. Edge 0 runs along z at x+1, y+1, so it gives 8|16 = 24.
    */
   protected static final byte[] edgeNeighbourBits = new byte[] { 24, 9, 17, 10, 18, 40, 33, 34, 20, 5, 6, 36 };
   /**
    * Corner permutations for a quarter turn about each axis. Each one is made of two 4-cycles, so
    * four applications restore the original order.
    */
   protected static final byte[] permuteX = new byte[] { 1, 3, 0, 2, 5, 7, 4, 6 };
   protected static final byte[] permuteY = new byte[] { 4, 0, 6, 2, 5, 1, 7, 3 };
   protected static final byte[] permuteZ = new byte[] { 2, 3, 6, 7, 0, 1, 4, 5 };
   /**
    * Edge permutations for the same quarter turns, filled in by the static block before initTables
    * uses them.
    */
   protected static final byte[] rotateEdgesX;
   protected static final byte[] rotateEdgesY;
   protected static final byte[] rotateEdgesZ;
   /**
    * 256 rows of 16 bytes indexed by corner mask, each row a -1-ended list of edge triples.
    */
   protected static final byte[][] caseToTriangles;
   /**
    * One density per grid point, indexed by index3D.
    */
   protected final float[] densityValues;
   /**
    * Gradients filled lazily by gradientAt and valid only where gradientBits is set.
    */
   protected final Vector3[] gradients;
   protected Mesh volume;
   protected Vertex[] vertexPool;
   protected short[] indexBuffer;
   protected Plane[] triangleBuffer;
   protected int vertexCount;
   protected int indexCount;
   protected int outCount;
   /**
    * Three slots per grid point, one per axis edge starting there; -1 means that edge has no
    * vertex yet.
    */
   protected final short[] edgeVertexCache;
   /**
    * Bitsets with one bit per grid point: cells entered by marchVoxel, points whose density is
    * loaded, and points whose gradient is computed.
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
    * In place, replaces every entry with mapping[entry] up to the -1 terminator. Entries must be
    * valid indices into mapping.
    */
   protected static final void remapTable(byte[] table, byte[] mapping) {
      for(int i = 0; table[i] != -1; ++i) {
         table[i] = mapping[table[i]];
      }

   }

   /**
    * Gradients and edge vertices depend on the current densities, so both are reset before each
    * build. visitedBits and sampledBits are left alone here; rebuild and the subclass generate
    * clear them.
    */
   protected final void clearCaches() {
      for(int i = 0; i < this.edgeVertexCache.length; ++i) {
         this.edgeVertexCache[i] = -1;
      }

      for(int i = 0; i < this.gradientBits.length; ++i) {
         this.gradientBits[i] = 0;
      }

   }

   /**
    * x is the slowest axis and z the fastest. Example: (1, 2, 3) gives 1024 + 64 + 3 = 1091. Each
    * coordinate must be in 0..31.
    */
   protected static final int index3D(int x, int y, int z) {
      return x * 1024 + y * 32 + z;
   }

   /**
    * sampledBits is cleared first so that marchVoxel samples every density again instead of
    * reusing values from the previous build.
    */
   public final void rebuild(float threshold) {
      for(int i = 0; i < this.sampledBits.length; ++i) {
         this.sampledBits[i] = 0;
      }

      this.generate(threshold);
   }

   public abstract void prepare();

   public abstract void generate(float threshold);

   public abstract float sampleDensity(int x, int y, int z);

   public final void buildSurface(float threshold) {
      this.prepare();
      this.marchAll(threshold);
   }

   public final void marchAll(float threshold) {
      this.clearCaches();
      this.vertexCount = 0;
      this.indexCount = 0;
      this.outCount = 0;

      // Cells stop at 1..29 so that corners reach at most 30 and gradients read at most 31 or at
      // least 0, which keeps every access inside the grid.
      for(int x = 1; x < 30; ++x) {
         for(int y = 1; y < 30; ++y) {
            byte z = 1;

            // Along z the flat index grows by one, so index stays equal to index3D(x, y, z).
            for(int index = index3D(x, y, z); z < 30; ++index) {
               this.marchCell(x, y, z, index, threshold);
               ++z;
            }
         }
      }

      // Hands the final index count to the mesh so that it covers only this build's triangles.
      this.volume.indexCount = this.indexCount;
   }

   public final void setOutputTarget(Material material) {
      this.volume.material = material;
   }

   /**
    * Bit i is set when corner cornerOffsets[i] is at or above the threshold; a density equal to the
    * threshold counts as inside.
    */
   protected final int cornerMask(int index, float threshold) {
      return 0 | (this.densityValues[index] >= threshold ? 1 : 0) | (this.densityValues[index + 1] >= threshold ? 2 : 0) | (this.densityValues[index + 32] >= threshold ? 4 : 0) | (this.densityValues[index + 32 + 1] >= threshold ? 8 : 0) | (this.densityValues[index + 1024] >= threshold ? 16 : 0) | (this.densityValues[index + 1024 + 1] >= threshold ? 32 : 0) | (this.densityValues[index + 1024 + 32] >= threshold ? 64 : 0) | (this.densityValues[index + 1024 + 32 + 1] >= threshold ? 128 : 0);
   }

   /**
    * Central differences over one grid step on each side, left unscaled; neighbours at ±1, ±32 and
    * ±1024 must already hold densities. The result is computed once per point until clearCaches
    * resets gradientBits.
    */
   protected final Vector3 gradientAt(int index) {
      if ((this.gradientBits[index >> 5] & 1 << (index & 31)) == 0) {
         float x0 = this.densityValues[index - 1024];
         float x1 = this.densityValues[index + 1024];
         float y0 = this.densityValues[index - 32];
         float y1 = this.densityValues[index + 32];
         float z0 = this.densityValues[index - 1];
         float z1 = this.densityValues[index + 1];
         this.gradients[index] = new Vector3(x1 - x0, y1 - y0, z1 - z0);
         this.gradientBits[index >> 5] |= 1 << (index & 31);
      }

      return this.gradients[index];
   }

   /**
    * Appends one index for the crossing on the edge, creates the vertex only on first use, and
    * returns that edge's neighbour bits.
    */
   protected final byte emitVertex(int index, int x, int y, int z, int edge, float threshold) {
      // index times three plus the per-edge offset, so two cells that share an edge reach the same
      // slot and reuse one vertex.
      int slot = index + index + index + edgeSlotOffsets[edge];
      short vertexIndex = this.edgeVertexCache[slot];
      if (vertexIndex == -1) {
         GridPoint ends = edgeEndpoints[edge];
         // The vertex takes the next free pool position, so vertexCount must stay below the pool
         // size.
         vertexIndex = (short)this.vertexCount;
         Vertex vertex = this.vertexPool[this.vertexCount++];
         int hi = index + ends.x;
         int lo = index + ends.y;
         float hiDensity = this.densityValues[hi];
         float delta = this.densityValues[lo] - hiDensity;
         // t is measured from the higher-coordinate end. Example: densities 2 and 0 at threshold 1
         // give t = 0.5. On an edge the surface crosses, the ends straddle the threshold, so delta
         // is nonzero.
         float t = (threshold - hiDensity) / delta;
         Vector3 hiGrad = this.gradientAt(hi);
         Vector3 loGrad = this.gradientAt(lo);
         // The normal blends the two corner gradients by the same t as the position and is then
         // scaled to unit length.
         vertex.normal.x = hiGrad.x + t * (loGrad.x - hiGrad.x);
         vertex.normal.y = hiGrad.y + t * (loGrad.y - hiGrad.y);
         vertex.normal.z = hiGrad.z + t * (loGrad.z - hiGrad.z);
         vertex.normal.normalize();
         // offset is the distance from the lower end, which lies on the cell's own coordinate for
         // the edge's axis. Each case adds offset on that axis and 1 on any axis where the edge
         // sits on the far face. Example: edge 7 runs along x from the cell origin, so t = 0.25
         // puts the vertex at x + 0.75.
         float offset = 1.0F - t;
         vertex.x = x;
         vertex.y = y;
         vertex.z = z;
         switch (edge) {
            case 0:
               vertex.x += 1.0F;
               vertex.y += 1.0F;
               vertex.z += offset;
               break;
            case 1:
               vertex.x += 1.0F;
               vertex.y += offset;
               vertex.z += 1.0F;
               break;
            case 2:
               vertex.x += offset;
               vertex.y += 1.0F;
               vertex.z += 1.0F;
               break;
            case 3:
               vertex.x += 1.0F;
               vertex.y += offset;
               break;
            case 4:
               vertex.x += offset;
               vertex.y += 1.0F;
               break;
            case 5:
               vertex.x += 1.0F;
               vertex.z += offset;
               break;
            case 6:
               vertex.x += offset;
               vertex.z += 1.0F;
               break;
            case 7:
               vertex.x += offset;
               break;
            case 8:
               vertex.y += 1.0F;
               vertex.z += offset;
               break;
            case 9:
               vertex.y += offset;
               vertex.z += 1.0F;
               break;
            case 10:
               vertex.y += offset;
               break;
            case 11:
               vertex.z += offset;
         }

         this.edgeVertexCache[slot] = vertexIndex;
      }

      // An index is appended on every call, including cache hits, so each triangle adds exactly
      // three indices.
      this.indexBuffer[this.indexCount++] = vertexIndex;
      return edgeNeighbourBits[edge];
   }

   /**
    * Polygonizes one cell from densities already loaded; index must equal index3D(x, y, z).
    */
   protected final void marchCell(int x, int y, int z, int index, float threshold) {
      // Densities of all eight corners and of their axis neighbours must already be loaded,
      // because emitVertex computes gradients at the corners.
      byte[] edges = caseToTriangles[this.cornerMask(index, threshold)];

      for(int i = 0; edges[i] != -1;) {
         for(int v = 0; v < 3; ++v) {
            this.emitVertex(index, x, y, z, edges[i++], threshold);
         }
      }

   }

   /**
    * Takes a point in [-1,1] and the threshold, with grid coordinate = 14*(v+1). Start
    * sqrt(1/threshold) above the point, where an inverse-square term equals it. At threshold 4 that
    * is 0.5, or 7 cells.
    */
   public final void seedFrom(float x, float y, float z, float threshold) {
      float startZ = z + (float)Math.sqrt(1.0F / threshold);
      final int gx = (int)(14.0F * (x + 1.0F));
      final int gy = (int)(14.0F * (y + 1.0F));
      int gz = (int)(14.0F * (startZ + 1.0F));
      // If the start cell falls outside 1..29 on any axis, nothing is seeded. Example: x = 0 maps
      // to gx = 14.
      if (gx >= 1 && gx <= 29 && gy >= 1 && gy <= 29 && gz >= 1 && gz <= 29) {
         // Step along z until a cell that contains the surface starts the flood fill.
         while(gz <= 29) {
            if (this.marchVoxel(gx, gy, gz, threshold)) {
               return;
            }

            ++gz;
         }

      }
   }

   // Polygonizes one cell and recursively follows the surface into neighbouring cells.
   protected final boolean marchVoxel(final int x, final int y, final int z, float threshold) {
      // The return value tells seedFrom to stop. It is true for a cell already visited and for a
      // cell that produced triangles, and false only for a new empty cell.
      int index = index3D(x, y, z);
      if ((this.visitedBits[index >> 5] & 1 << (index & 31)) != 0) {
         return true;
      } else {
         this.visitedBits[index >> 5] |= 1 << (index & 31);

         // Loads the 4×4×4 block from -1 to +2 on each axis: the corners use 0 and +1, and
         // gradientAt reads one step further out. Points loaded earlier are not sampled again.
         for(int dx = -1; dx < 3; ++dx) {
            for(int dy = -1; dy < 3; ++dy) {
               int dz = -1;

               // point advances by one with dz, so it stays equal to index3D(x + dx, y + dy, z +
               // dz).
               for(int point = index3D(x + dx, y + dy, z + dz); dz < 3; ++point) {
                  if ((this.sampledBits[point >> 5] & 1 << (point & 31)) == 0) {
                     this.densityValues[point] = this.sampleDensity(x + dx, y + dy, z + dz);
                     this.sampledBits[point >> 5] |= 1 << (point & 31);
                  }

                  ++dz;
               }
            }
         }

         byte[] edges = caseToTriangles[this.cornerMask(index, threshold)];
         int i = 0;
         byte neighbours = 0;
         // An empty cell yields no triangles and stops the flood on this branch.
         if (edges[i] == -1) {
            return false;
         } else {
            do {
               for(byte v = 0; v < 3; ++v) {
                  neighbours = (byte)(neighbours | this.emitVertex(index, x, y, z, edges[i++], threshold));
               }
            } while(edges[i] != -1);

            // neighbours is the union of the edge bits of every crossed edge. Each bound keeps the
            // next cell inside 1..29, the same range marchAll uses.
            if ((neighbours & 1) != 0 && z < 29) {
               this.marchVoxel(x, y, z + 1, threshold);
            }

            if ((neighbours & 2) != 0 && z >= 2) {
               this.marchVoxel(x, y, z - 1, threshold);
            }

            if ((neighbours & 4) != 0 && x >= 2) {
               this.marchVoxel(x - 1, y, z, threshold);
            }

            if ((neighbours & 8) != 0 && x < 29) {
               this.marchVoxel(x + 1, y, z, threshold);
            }

            if ((neighbours & 16) != 0 && y < 29) {
               this.marchVoxel(x, y + 1, z, threshold);
            }

            if ((neighbours & 32) != 0 && y >= 2) {
               this.marchVoxel(x, y - 1, z, threshold);
            }

            return true;
         }
      }
   }

   // Expands the base cases into all 256 corner masks by rotating the cube about each axis.
   protected static final void initTables() {
      // Tries all 64 turn combinations for each base case. Many of them land on the same mask, and
      // filled keeps the first row that reaches a mask.
      boolean[] filled = new boolean[256];

      for(int i = 0; i < filled.length; ++i) {
         filled[i] = false;
      }

      for(int base = 0; base < 23; ++base) {
         byte[] corners = baseCaseCorners[base];
         byte[] edges = triangleEdges[base];

         for(int rx = 0; rx < 4; ++rx) {
            for(int ry = 0; ry < 4; ++ry) {
               for(int rz = 0; rz < 4; ++rz) {
                  int mask = 0;

                  for(int i = 0; corners[i] != -1; ++i) {
                     mask |= 1 << corners[i];
                  }

                  if (!filled[mask]) {
                     filled[mask] = true;
                     byte[] row = caseToTriangles[mask];

                     int j;
                     for(j = 0; edges[j] != -1; ++j) {
                        row[j] = edges[j];
                     }

                     // Copies the -1 terminator as well, which marchCell and marchVoxel rely on to
                     // stop.
                     row[j] = edges[j];
                  }

                  // The turns rewrite the base rows in place. Because each permutation is a
                  // 4-cycle, four z turns bring a row back before the next y turn, and likewise
                  // for y within x, so each base row ends up unchanged.
                  remapTable(corners, permuteZ);
                  remapTable(edges, rotateEdgesZ);
               }

               remapTable(corners, permuteY);
               remapTable(edges, rotateEdgesY);
            }

            remapTable(corners, permuteX);
            remapTable(edges, rotateEdgesX);
         }
      }

   }

   static {
      // The edge maps and caseToTriangles must exist before initTables runs. The field
      // initializers above run earlier in textual order, so the corner and edge tables are already
      // set.
      rotateEdgesX = new byte[]{3, 0, 4, 5, 7, 1, 2, 6, 10, 8, 11, 9};
      rotateEdgesY = new byte[]{2, 9, 8, 1, 0, 6, 11, 5, 4, 10, 3, 7};
      rotateEdgesZ = new byte[]{5, 6, 1, 7, 3, 11, 9, 10, 0, 2, 4, 8};
      caseToTriangles = new byte[256][16];
      initTables();
   }
}
