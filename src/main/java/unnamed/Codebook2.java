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
    * Value j of vector i goes to offset + j*(count/dimensions) + i. E.g. dimensions 2 and count 6
    * put vector 1 at offsets 1 and 4. All symbols are decoded before output changes, so a -1
    * return leaves target untouched. Synchronized because tempIndices is shared.
    */
   public synchronized int decodeAddVectors(float[] target, int offset, BitReader bits, int count) {
      int vectorCount = count / this.dimensions;
      if (this.tempIndices.length < vectorCount) {
         this.tempIndices = new int[vectorCount];
      }

      int index;
      for(index = 0; index < vectorCount; ++index) {
         int symbol = this.decodeSymbol(bits);
         if (symbol == -1) {
            return -1;
         }

         this.tempIndices[index] = symbol * this.dimensions;
      }

      index = 0;

      for(int rowStart = 0; index < this.dimensions; rowStart += vectorCount) {
         for(int vector = 0; vector < vectorCount; ++vector) {
            target[offset + rowStart + vector] += this.values[this.tempIndices[vector] + index];
         }

         ++index;
      }

      return 0;
   }

   /**
    * Adds whole vectors one after another, dimensions values per symbol. On -1, vectors already
    * added stay.
    */
   public int decodeAddBlocks(float[] target, int offset, BitReader bits, int count) {
      int pos;
      int symbol;
      int base;
      int dim;
      if (this.dimensions > 8) {
         pos = 0;

         while(pos < count) {
            symbol = this.decodeSymbol(bits);
            if (symbol == -1) {
               return -1;
            }

            base = symbol * this.dimensions;

            for(dim = 0; dim < this.dimensions; ++dim) {
               target[offset + pos++] += this.values[base + dim];
            }
         }
      } else {
         pos = 0;

         while(pos < count) {
            symbol = this.decodeSymbol(bits);
            if (symbol == -1) {
               return -1;
            }

            base = symbol * this.dimensions;
            dim = 0;
            // Unrolled accumulation for small vector sizes.
            switch (this.dimensions) {
               case 1:
                  break;
               // Cases fall through, one add each, and the add after the switch covers the last
               // value.
               case 8:
                  target[offset + pos++] += this.values[base + dim++];
               case 7:
                  target[offset + pos++] += this.values[base + dim++];
               case 6:
                  target[offset + pos++] += this.values[base + dim++];
               case 5:
                  target[offset + pos++] += this.values[base + dim++];
               case 4:
                  target[offset + pos++] += this.values[base + dim++];
               case 3:
                  target[offset + pos++] += this.values[base + dim++];
               case 2:
                  target[offset + pos++] += this.values[base + dim++];
                  break;
               default:
                  continue;
            }

            target[offset + pos++] += this.values[base + dim++];
         }
      }

      return 0;
   }

   /**
    * Same layout as decodeAddBlocks, but overwrites instead of adding.
    */
   public int decodeSetVectors(float[] target, int offset, BitReader bits, int count) {
      int pos = 0;

      while(pos < count) {
         int symbol = this.decodeSymbol(bits);
         if (symbol == -1) {
            return -1;
         }

         int base = symbol * this.dimensions;

         for(int dim = 0; dim < this.dimensions; ++dim) {
            target[offset + pos++] = this.values[base + dim];
         }
      }

      return 0;
   }

   /**
    * Position p goes to targets[p % channels][p / channels]. Channels start at 0, so offset is
    * taken as a multiple of channels. E.g. two channels get a, b, c at ch0[f], ch1[f], ch0[f+1].
    */
   public int decodeInterleaved(float[][] targets, int offset, int channels, BitReader bits, int count) {
      int channel = 0;
      int frame = offset / channels;

      while(frame < (offset + count) / channels) {
         int symbol = this.decodeSymbol(bits);
         if (symbol == -1) {
            return -1;
         }

         int base = symbol * this.dimensions;

         for(int dim = 0; dim < this.dimensions; ++dim) {
            targets[channel++][frame] += this.values[base + dim];
            if (channel == channels) {
               channel = 0;
               ++frame;
            }
         }
      }

      return 0;
   }

   /**
    * Returns the entry number, or -1 when bits run out.
    */
   public int decodeSymbol(BitReader bits) {
      int node = 0;
      MeshData tree = this.decodeTree;
      // Fast path: resolve short codes through the lookup table.
      int slot = bits.peekBits(tree.lookupBits);
      if (slot >= 0) {
         node = tree.lookupNodes[slot];
         bits.skipBits(tree.lookupLengths[slot]);
         // A value ≤ 0 is a leaf holding the negated entry, so entry 0 reads as 0. A positive
         // value is a node where the bitwise walk resumes. If the peek fails, node stays 0, the
         // root.
         if (node <= 0) {
            return -node;
         }
      }

      // At least one bit is read, so root node 0 is not taken for entry 0.
      do {
         switch (bits.readBit()) {
            case 0:
               node = tree.zeroChildren[node];
               break;
            case 1:
               node = tree.oneChildren[node];
               break;
            default:
               return -1;
         }
      } while(node > 0);

      return -node;
   }

   public void onInitFailed() {
   }

   /**
    * Returns -1, after onInitFailed, when the codeword lengths over-fill the code.
    */
   public int setup(Codebook header) {
      this.spec = header;
      this.entries = header.entries;
      this.dimensions = header.dimensions;
      this.values = header.getVectors();
      this.decodeTree = this.buildDecodeTree();
      if (this.decodeTree == null) {
         this.onInitFailed();
         return -1;
      } else {
         return 0;
      }
   }

   /**
    * lengths are 0..32, with 0 meaning unused. nextCode[n] is the next free codeword of length
    * n. Example: lengths 1, 2, 2 give 0, 10, 11; a further length 1 returns null.
    */
   public static int[] computeCodewords(int[] lengths, int count) {
      int[] nextCode = new int[33];
      int[] codewords = new int[count];

      int entry;
      int bits;
      int code;
      for(entry = 0; entry < count; ++entry) {
         bits = lengths[entry];
         if (bits > 0) {
            code = nextCode[bits];
            // An overfull length set cannot form a valid prefix code.
            if (bits < 32 && code >>> bits != 0) {
               return null;
            }

            codewords[entry] = code;

            for(int len = bits; len > 0; --len) {
               if ((nextCode[len] & 1) != 0) {
                  if (len == 1) {
                     ++nextCode[1];
                  } else {
                     nextCode[len] = nextCode[len - 1] << 1;
                  }

                  break;
               }

               ++nextCode[len];
            }

            for(int longer = bits + 1; longer < 33 && nextCode[longer] >>> 1 == code; ++longer) {
               code = nextCode[longer];
               nextCode[longer] = nextCode[longer - 1] << 1;
            }
         }
      }

      // Reverse the bits of each codeword.
      for(entry = 0; entry < count; ++entry) {
         // Trees are walked from bit 0 upward, so bit 0 must hold the first code bit. Example:
         // length 3, 110 becomes 011.
         bits = 0;

         for(code = 0; code < lengths[entry]; ++code) {
            bits <<= 1;
            bits |= codewords[entry] >>> code & 1;
         }

         codewords[entry] = bits;
      }

      return codewords;
   }

   /**
    * zeroChildren and oneChildren hold the 0 and 1 children; 0 means no child yet. 2*entries nodes
    * suffice for a binary tree with entries leaves.
    */
   public MeshData buildDecodeTree() {
      int count = 0;
      MeshData tree = new MeshData();
      int[] zeroChild = tree.zeroChildren = new int[this.entries * 2];
      int[] oneChild = tree.oneChildren = new int[this.entries * 2];
      int[] codewords = computeCodewords(this.spec.codewordLengths, this.spec.entries);
      if (codewords == null) {
         return null;
      } else {
         tree.nodeCapacity = this.entries * 2;

         for(int entry = 0; entry < this.entries; ++entry) {
            if (this.spec.codewordLengths[entry] > 0) {
               int node = 0;

               int bit;
               for(bit = 0; bit < this.spec.codewordLengths[entry] - 1; ++bit) {
                  if ((codewords[entry] >>> bit & 1) == 0) {
                     if (zeroChild[node] == 0) {
                        ++count;
                        zeroChild[node] = count;
                     }

                     node = zeroChild[node];
                  } else {
                     if (oneChild[node] == 0) {
                        ++count;
                        oneChild[node] = count;
                     }

                     node = oneChild[node];
                  }
               }

               if ((codewords[entry] >>> bit & 1) == 0) {
                  zeroChild[node] = -entry;
               } else {
                  oneChild[node] = -entry;
               }
            }
         }

         // Width is ilog(entries) - 4, at least 5; 4096 entries give 9 bits and 512 slots.
         // lookupNodes holds the node reached and lookupLengths the bits used.
         tree.lookupBits = ilog(this.entries) - 4;
         if (tree.lookupBits < 5) {
            tree.lookupBits = 5;
         }

         count = 1 << tree.lookupBits;
         tree.lookupNodes = new int[count];
         tree.lookupLengths = new int[count];

         int slot;
         for(slot = 0; slot < count; ++slot) {
            int node = 0;

            int depth;
            // The first step always runs because the root is node 0. A leaf stops the walk early,
            // so lookupLengths can be below the width.
            for(depth = 0; depth < tree.lookupBits && (node > 0 || depth == 0); ++depth) {
               if ((slot & 1 << depth) != 0) {
                  node = oneChild[node];
               } else {
                  node = zeroChild[node];
               }
            }

            tree.lookupNodes[slot] = node;
            tree.lookupLengths[slot] = depth;
         }

         return tree;
      }
   }

   /**
    * Bit length of value: 0 gives 0, 1 gives 1, 8 gives 4.
    */
   private static int ilog(int value) {
      int bits;
      for(bits = 0; value != 0; ++bits) {
         value >>>= 1;
      }

      return bits;
   }
}
