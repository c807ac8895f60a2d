package unnamed;

/**
 * Maps entries to vectors of dimensions floats, decoded through a prefix-code tree and a lookup
 * table.
 */
public class Codebook2 {
   public int dimensions;
   public int entries;
   public Codebook spec = new Codebook();
   public float[] values;
   public MeshData decodeTree;
   private int[] tempIndices = new int[15];

   /**
    * Value j of vector i goes to var2 + j*(var4/dimensions) + i. Example: dimensions 2 and var4 6
    * put vector 1 at offsets 1 and 4. All symbols are decoded before output changes, so a -1
    * return leaves var1 untouched. Synchronized because tempIndices is shared.
    */
   public synchronized int decodeAddVectors(float[] var1, int var2, BitReader var3, int var4) {
      int var5 = var4 / this.dimensions;
      if (this.tempIndices.length < var5) {
         this.tempIndices = new int[var5];
      }

      int var6;
      for(var6 = 0; var6 < var5; ++var6) {
         int var7 = this.decodeSymbol(var3);
         if (var7 == -1) {
            return -1;
         }

         this.tempIndices[var6] = var7 * this.dimensions;
      }

      var6 = 0;

      for(int var8 = 0; var6 < this.dimensions; var8 += var5) {
         for(int var9 = 0; var9 < var5; ++var9) {
            var1[var2 + var8 + var9] += this.values[this.tempIndices[var9] + var6];
         }

         ++var6;
      }

      return 0;
   }

   /**
    * Adds whole vectors one after another, dimensions values per symbol. On -1, vectors already
    * added stay.
    */
   public int decodeAddBlocks(float[] var1, int var2, BitReader var3, int var4) {
      int var5;
      int var6;
      int var7;
      int var8;
      if (this.dimensions > 8) {
         var5 = 0;

         while(var5 < var4) {
            var6 = this.decodeSymbol(var3);
            if (var6 == -1) {
               return -1;
            }

            var7 = var6 * this.dimensions;

            for(var8 = 0; var8 < this.dimensions; ++var8) {
               var1[var2 + var5++] += this.values[var7 + var8];
            }
         }
      } else {
         var5 = 0;

         while(var5 < var4) {
            var6 = this.decodeSymbol(var3);
            if (var6 == -1) {
               return -1;
            }

            var7 = var6 * this.dimensions;
            var8 = 0;
            // Unrolled accumulation for small vector sizes.
            switch (this.dimensions) {
               case 1:
                  break;
               // Cases fall through, one add each, and the add after the switch covers the last
               // value.
               case 8:
                  var1[var2 + var5++] += this.values[var7 + var8++];
               case 7:
                  var1[var2 + var5++] += this.values[var7 + var8++];
               case 6:
                  var1[var2 + var5++] += this.values[var7 + var8++];
               case 5:
                  var1[var2 + var5++] += this.values[var7 + var8++];
               case 4:
                  var1[var2 + var5++] += this.values[var7 + var8++];
               case 3:
                  var1[var2 + var5++] += this.values[var7 + var8++];
               case 2:
                  var1[var2 + var5++] += this.values[var7 + var8++];
                  break;
               default:
                  continue;
            }

            var1[var2 + var5++] += this.values[var7 + var8++];
         }
      }

      return 0;
   }

   /**
    * Same layout as decodeAddBlocks, but overwrites instead of adding.
    */
   public int decodeSetVectors(float[] var1, int var2, BitReader var3, int var4) {
      int var5 = 0;

      while(var5 < var4) {
         int var6 = this.decodeSymbol(var3);
         if (var6 == -1) {
            return -1;
         }

         int var7 = var6 * this.dimensions;

         for(int var8 = 0; var8 < this.dimensions; ++var8) {
            var1[var2 + var5++] = this.values[var7 + var8];
         }
      }

      return 0;
   }

   /**
    * Position p goes to var1[p % var3][p / var3]. Channels start at 0, so var2 is taken as a
    * multiple of var3. Example: two channels receive values a, b, c at ch0[f], ch1[f], ch0[f+1].
    */
   public int decodeInterleaved(float[][] var1, int var2, int var3, BitReader var4, int var5) {
      int var6 = 0;
      int var7 = var2 / var3;

      while(var7 < (var2 + var5) / var3) {
         int var9 = this.decodeSymbol(var4);
         if (var9 == -1) {
            return -1;
         }

         int var10 = var9 * this.dimensions;

         for(int var11 = 0; var11 < this.dimensions; ++var11) {
            var1[var6++][var7] += this.values[var10 + var11];
            if (var6 == var3) {
               var6 = 0;
               ++var7;
            }
         }
      }

      return 0;
   }

   /**
    * Returns the entry number, or -1 when bits run out.
    */
   public int decodeSymbol(BitReader var1) {
      int var2 = 0;
      MeshData var8 = this.decodeTree;
      // Fast path: resolve short codes through the lookup table.
      int var4 = var1.peekBits(var8.vertexCount);
      if (var4 >= 0) {
         var2 = var8.colors[var4];
         int var3 = var8.texCoords[var4];
         var1.skipBits(var3);
         // A value ≤ 0 is a leaf holding the negated entry, so entry 0 reads as 0. A positive
         // value is a node where the bitwise walk resumes. If the peek fails, var2 stays 0, the
         // root.
         if (var2 <= 0) {
            return -var2;
         }
      }

      // At least one bit is read, so root node 0 is not taken for entry 0.
      do {
         switch (var1.readBit()) {
            case 0:
               var2 = var8.triangleIndices[var2];
               break;
            case 1:
               var2 = var8.normals[var2];
               break;
            default:
               return -1;
         }
      } while(var2 > 0);

      return -var2;
   }

   public void onInitFailed() {
   }

   /**
    * Returns -1, after onInitFailed, when the codeword lengths over-fill the code.
    */
   public int setup(Codebook var1) {
      this.spec = var1;
      this.entries = var1.entries;
      this.dimensions = var1.dimensions;
      this.values = var1.getVectors();
      this.decodeTree = this.buildDecodeTree();
      if (this.decodeTree == null) {
         this.onInitFailed();
         return -1;
      } else {
         return 0;
      }
   }

   /**
    * var0 holds lengths 0..32, with 0 meaning unused. var2[n] is the next free codeword of length
    * n. Example: lengths 1, 2, 2 give 0, 10, 11; a further length 1 returns null.
    */
   public static int[] computeCodewords(int[] var0, int var1) {
      int[] var2 = new int[33];
      int[] var3 = new int[var1];

      int var4;
      int var5;
      int var6;
      for(var4 = 0; var4 < var1; ++var4) {
         var5 = var0[var4];
         if (var5 > 0) {
            var6 = var2[var5];
            // An overfull length set cannot form a valid prefix code.
            if (var5 < 32 && var6 >>> var5 != 0) {
               return null;
            }

            var3[var4] = var6;

            for(int var7 = var5; var7 > 0; --var7) {
               if ((var2[var7] & 1) != 0) {
                  if (var7 == 1) {
                     ++var2[1];
                  } else {
                     var2[var7] = var2[var7 - 1] << 1;
                  }

                  break;
               }

               ++var2[var7];
            }

            for(int var8 = var5 + 1; var8 < 33 && var2[var8] >>> 1 == var6; ++var8) {
               var6 = var2[var8];
               var2[var8] = var2[var8 - 1] << 1;
            }
         }
      }

      // Reverse the bits of each codeword.
      for(var4 = 0; var4 < var1; ++var4) {
         // Trees are walked from bit 0 upward, so bit 0 must hold the first code bit. Example:
         // length 3, 110 becomes 011.
         var5 = 0;

         for(var6 = 0; var6 < var0[var4]; ++var6) {
            var5 <<= 1;
            var5 |= var3[var4] >>> var6 & 1;
         }

         var3[var4] = var5;
      }

      return var3;
   }

   /**
    * triangleIndices and normals hold the 0 and 1 children; 0 means no child yet. 2*entries nodes
    * suffice for a binary tree with entries leaves.
    */
   public MeshData buildDecodeTree() {
      int var3 = 0;
      MeshData var1 = new MeshData();
      int[] var2 = var1.triangleIndices = new int[this.entries * 2];
      int[] var4 = var1.normals = new int[this.entries * 2];
      int[] var5 = computeCodewords(this.spec.codewordLengths, this.spec.entries);
      if (var5 == null) {
         return null;
      } else {
         var1.mode = this.entries * 2;

         for(int var6 = 0; var6 < this.entries; ++var6) {
            if (this.spec.codewordLengths[var6] > 0) {
               int var7 = 0;

               int var8;
               for(var8 = 0; var8 < this.spec.codewordLengths[var6] - 1; ++var8) {
                  if ((var5[var6] >>> var8 & 1) == 0) {
                     if (var2[var7] == 0) {
                        ++var3;
                        var2[var7] = var3;
                     }

                     var7 = var2[var7];
                  } else {
                     if (var4[var7] == 0) {
                        ++var3;
                        var4[var7] = var3;
                     }

                     var7 = var4[var7];
                  }
               }

               if ((var5[var6] >>> var8 & 1) == 0) {
                  var2[var7] = -var6;
               } else {
                  var4[var7] = -var6;
               }
            }
         }

         // Width is ilog(entries) - 4, at least 5; 4096 entries give 9 bits and 512 slots. colors
         // holds the node reached and texCoords the bits used.
         var1.vertexCount = ilog(this.entries) - 4;
         if (var1.vertexCount < 5) {
            var1.vertexCount = 5;
         }

         var3 = 1 << var1.vertexCount;
         var1.colors = new int[var3];
         var1.texCoords = new int[var3];

         int var11;
         for(var11 = 0; var11 < var3; ++var11) {
            int var6 = 0;

            int var9;
            // The first step always runs because the root is node 0. A leaf stops the walk early,
            // so texCoords can be below the width.
            for(var9 = 0; var9 < var1.vertexCount && (var6 > 0 || var9 == 0); ++var9) {
               int var10 = var11 & 1 << var9;
               if (var10 != 0) {
                  var6 = var4[var6];
               } else {
                  var6 = var2[var6];
               }
            }

            var1.colors[var11] = var6;
            var1.texCoords[var11] = var9;
         }

         return var1;
      }
   }

   /**
    * Bit length of var0: 0 gives 0, 1 gives 1, 8 gives 4.
    */
   private static int ilog(int var0) {
      int var1;
      for(var1 = 0; var0 != 0; ++var1) {
         var0 >>>= 1;
      }

      return var1;
   }
}
