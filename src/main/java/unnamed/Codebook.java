/*
 * Parses one Vorbis codebook from a BitReader, then can expand its lookup table into float
 * vectors. read checks the sync pattern and reads the dimension and entry counts. It then reads
 * one codeword length per entry and, for lookup types 1 and 2, the packed minimum and delta, the
 * value width, the sequence flag and the multiplicands. getVectors depends on those fields, so it
 * is only meaningful after read has returned 0. Both use lookup1Values and floatUnpack. A readBits
 * result of -1 is treated as a read failure, and read returns -1 on any rejected header.
 */
package unnamed;

/**
  Reads a Vorbis codebook header and unpacks its vector lookup table.
*/
public class Codebook
{

    public int dimensions; // 16 bits
    public int entries; // 24 bits

    public int[] codewordLengths;

    public int lookupType;
    public int minimumValue; // float32
    public int deltaValue; //float32
    public int valueBits; // uint4
    public int sequenceP; //sequence_p : 1 bit
    public int[] multiplicands; // lookupValues values of valueBits length

	public int read(final BitReader stream)
	{
		int synchronizationPattern;

          // [sync_pattern] : 24 bits
        synchronizationPattern = stream.readBits(24) ;

        // Any other sync value rejects the codebook before further bits are consumed.
        if(synchronizationPattern != 0x564342)
        {
            reset();
            return -1;
        }

          // [codebook_dimensions] : 16 bits
        this.dimensions = stream.readBits(16);

          // [codebook_entries] : 24 bits
        this.entries = stream.readBits(24);

		if(this.entries == -1)
        {
            reset();
            return -1;
        }

        // The entries × dimensions product sizes the multiplicand and vector arrays later. For
        // example, 65535 dimensions × 16777215 entries would overflow an int, so it is rejected
        // here.
        if(this.dimensions == -1 || (long)this.entries * this.dimensions > Integer.MAX_VALUE)
        {
            reset();
            return -1;
        }
          // [ordered] : 1 bit

        switch(stream.readBits(1))
        {
            // Unordered lengths. A following bit chooses the sparse form, in which each entry
            // carries a used flag.
            case 0:
                codewordLengths = new int[this.entries];
                if (stream.readBits(1) != 0)
                {
                    for (int i = 0; i < this.entries; ++i)
                    {
                        if (stream.readBits(1) != 0)
                        {
                            int number = stream.readBits(5);
                            if(number == -1)
                            {
                                this.reset();
                                return -1;
                            }

                            // Lengths are stored minus one in 5 bits, so they range from 1 to 32.
                            // An unused sparse entry keeps length 0.
                            this.codewordLengths[i] = number+1;
                        }
                        else
                        {
                            this.codewordLengths[i] = 0;
                        }
                    }
                }
                else
                {
                    for (int i = 0; i < this.entries; ++i)
                    {
                        int number = stream.readBits(5);
                        if(number == -1)
                        {
                            this.reset();
                            return -1;
                        }

                        this.codewordLengths[i] = number+1;
                    }
                }
                break;
            // Ordered lengths come as runs of ascending length. Each run count uses just enough
            // bits to express the entries still left.
            case 1:
                int currentLength = stream.readBits(5)+1;
                this.codewordLengths = new int[this.entries];
                int i = 0;
                while(i < this.entries)
                {
                    // For example, with 10 entries and i = 0, the count is read in ilog(10) = 4
                    // bits.
                    int number = stream.readBits(Codebook.ilog(this.entries-i));
                    // A count larger than the remaining entries would overrun codewordLengths, so
                    // it is rejected. A count of 0 only skips that length.
                    if(number == -1 || number > this.entries - i)
                    {
                        this.reset();
                        return -1;
                    }

                    for(int j = 0; j < number; ++j)
                    {
                        this.codewordLengths[i] = currentLength;
                        ++i;
                    }
                    ++currentLength;
                }
                break;
            case -1:
            default:
                return -1;
        }
        // Type 0 has no lookup table. Types 1 and 2 share the same header fields and differ only
        // in how many multiplicands follow.
        switch(this.lookupType = stream.readBits(4))
        {
                case 0:
                break;
                case 1:
                case 2:
                this.minimumValue = stream.readBits(32); //float32
                this.deltaValue = stream.readBits(32); //float32
                this.valueBits = stream.readBits(4)+1;
                this.sequenceP =  stream.readBits(1); //sequence_p : 1 bit
                
                {
                    // Zero dimensions would make lookup1Values take a 1/0 root and leave the
                    // vectors empty.
                    if(this.dimensions == 0)
                    {
                        this.reset();
                        return -1;
                    }

                    int valueCount = 0;
                    switch(this.lookupType)
                    {
                        case 1:
                            valueCount = lookup1Values();
                        break;
                        case 2:
                            // Type 2 stores one value per entry per dimension. The overflow check
                            // above keeps this product within int range.
                            valueCount = this.entries * this.dimensions;
                        break;
                    }
                    if(valueCount <= 0)
                    {
                        this.reset();
                        return -1;
                    }
                    this.multiplicands = new int[valueCount];

                    for(int i = 0; i < valueCount; ++i)
                    {
                        this.multiplicands[i] = stream.readBits(this.valueBits);
                    }
                    // Only the last multiplicand is tested for -1 as a sign that the reads failed.
                    if(this.multiplicands[valueCount-1] == -1)
                    {
                        this.reset();
                        return -1;
                    }
                }
                break;
                case -1:
                default:
                this.reset();
                return -1;
        }

        return 0;
    }

    /**
     * Returns the largest v with v^dimensions ≤ entries. It starts from a floating-point root and
     * steps by one to correct rounding. For example, with 100 entries and 2 dimensions: if pow
     * yields 9.9999, v = 9 gives 81 ≤ 100 but 10² = 100 is not > 100, so v rises to 10, and then
     * 100 ≤ 100 < 121 returns 10.
     */
    private int lookup1Values()
    {
        int v = (int)Math.floor(Math.pow(this.entries, 1.0/this.dimensions));
        for(;;)
        {
            int i=0, truncated=1, external = 1;
            for(i=0; i<this.dimensions; ++i)
            {
                truncated *= v;
                external *= v+1;
            }
            if(truncated <= this.entries && external > this.entries)
            {
                return v;
            }
            if(truncated > this.entries)
            {
                --v;
            }
            else
            {
                ++v;
            }
        }
    }

    public void reset()
    {
    }

    /**
     * Returns null when there is no lookup table. Otherwise each component is |multiplicand| ×
     * delta + minimum, plus the previous component of the same entry when sequenceP is set.
     */
    public float[] getVectors()
    {
        if(this.lookupType != 1 && this.lookupType != 2)
            return null;

        float minimumValue = Codebook.floatUnpack(this.minimumValue);
        float deltaValue = Codebook.floatUnpack(this.deltaValue);

        float vector[] = new float[this.entries*this.dimensions];

        switch(this.lookupType)
        {
            case 1:
            {
                int lookupValues = this.lookup1Values();

                for(int j=0; j< this.entries; ++j)
                {
                    float last = 0;
                    int dimOff = 1; // Dimension offset
                    for(int k=0; k < this.dimensions; ++k)
                    {
                        // The multiplicand for dimension k is digit k of j in base lookupValues.
                        // For example, with lookupValues = 3 and j = 5, dimension 0 uses 5 % 3 = 2
                        // and dimension 1 uses 5 / 3 % 3 = 1.
                        int multOff = (j/dimOff) % lookupValues;
                        float v = Math.abs((float)this.multiplicands[multOff]);
                        v = v * deltaValue + minimumValue + last;
                        if(this.sequenceP != 0)
                            last = v;

                        vector[j*this.dimensions+k] = v;
                        dimOff *= lookupValues;
                    }
                }
                break;
            }

            case 2:
            {
                for(int j=0; j<this.entries; ++j)
                {
                    float last = 0;
                    for(int k=0; k < dimensions; ++k)
                    {
                        float v = Math.abs((float)this.multiplicands[j*this.dimensions+k]);
                        v = v * deltaValue + minimumValue + last;
                        if(this.sequenceP != 0)
                            last = v;
                        vector[j*this.dimensions+k] = v;
                    }
                }
                break;
            }
        }

        return vector;
    }

	/**
	 * Counts the bits needed to hold v. For example, ilog(0) = 0, ilog(1) = 1 and ilog(10) = 4.
	 * The unsigned shift also lets negative input end the loop.
	 */
	private static int ilog(int v)
	{
		int ret = 0;
		while(v!=0)
		{
			v >>>= 1;
			++ret;
		}
		return ret;
	}

    public static float floatUnpack(final int x)
    {
        //  Vorbis float32: 21-bit mantissa, 10-bit biased exponent, sign in the top bit
        float mantissa = (float)(x & 0x001FFFFF);
        float sign = (float)(x&0x80000000);
        float exponent = (float)((x&0x7FE00000)>>>21);
        if((x&0x80000000) != 0)
        {
            mantissa = -mantissa;
        }
        
        // The value is mantissa × 2^(exponent − 788). For example, an exponent field of 788 with
        // mantissa 1 unpacks to 1.0.
        return ldexp(mantissa, (int)exponent-20-768);
    }

    /**
     * The product is taken in double and narrowed to float, so very small results become 0.
     */
    public static float ldexp(final float a, final int b)
    {
        return (float)(a * Math.pow(2.0d, b));
    }
}
