/*
 * Scales a block of data in place by a floor curve. First each codeWord coefficient is replaced by
 * its cosine. Then, for each run of equal values in amplitudes, p and q products over that
 * amplitude's cosine give one factor, exp(logScale·sqrt(mantissa)·2^(exponent+codeWordLength) −
 * offset), which multiplies every data element in the run. codeWord is overwritten, so calling
 * again on the same array would take cosines of cosines.
 */
package unnamed;

public class CurveSynthesis
{
	public static void applyCurve(
		float[] data,
		int[] amplitudes,
		int partitionSize,
		int amplitudeBits,
		float[] codeWord,
		int codeWordLength,
		float logScale,
		float offset)
	{
		final float phaseScale = ((float)Math.PI) / amplitudeBits;

		// Replace each coefficient by its cosine
		for(int j=0; j<codeWordLength; ++j)
		{
            codeWord[j] = MathUtil.cos(codeWord[j]);
		}

		// Pairs of coefficients feed p and q alternately. An odd last coefficient is handled
		// separately below.
		final int evenLength = codeWordLength / 2 * 2;
		int a = 0;

		while(a < partitionSize)
		{
			final int amplitude = amplitudes[a];
			// Both products start at sqrt(1/2).
			float q = 0.70710677f;
			float p = 0.70710677f;
			final float cosh = MathUtil.cos(phaseScale * amplitude);
			int k = 0;
			final int halfLength = codeWordLength >>> 1;

			// Determine p and q
			for(int i=0; i<evenLength; i+=2)
			{
				p *= codeWord[i] - cosh;
				q *= codeWord[i+1] - cosh;
			}

			if( (codeWordLength&1) != 0 )
			{
				p *= codeWord[codeWordLength-1] - cosh;
				p *= p;
				q *= q * (1-cosh*cosh);
			}
			else
			{
				p *= p * (1+cosh);
				q *= q * (1-cosh);
			}

			// Calculate linear floor value
			float linear_floor_value;
			{
                // Split the sum into a mantissa in [0.5, 1) and an exponent, as frexp does
                float sum = q + p;
                int ieee_32 = Float.floatToIntBits(sum);
                int c = ieee_32&0x7FFFFFFF;
                int e = 0;

                // Zero, infinity and NaN skip the split, keeping exponent 0 and the sum unchanged.
                if(c < 0x7F800000 && c != 0)
                {
                    if(c < 0x00800000)
                    {
                        // Subnormals have no implicit leading bit, so they are scaled by 2^25
                        // first and the exponent is corrected by −25.
                        final double rounding_multiplier = (double)0x02000000; // 2**25, scales subnormals up
                        ieee_32 = Float.floatToIntBits((float)(sum*rounding_multiplier));
                        c = ieee_32&0x7FFFFFFF;
                        e = -25;
                    }

		            // For example, a sum of 3.0 has biased exponent 128, giving e = 2 with
		            // mantissa 0.75.
		            e += (c >>> 23) - 0x7E;

		            // The sign and fraction bits are kept and the exponent field is forced to 126,
		            // which puts the magnitude in [0.5, 1).
		            sum = Float.intBitsToFloat(ieee_32 & 0x807FFFFF | 0x3F000000);
                }

				linear_floor_value = MathUtil.sqrt(sum);
				linear_floor_value = logScale*linear_floor_value*MathUtil.pow2((e+codeWordLength))-offset;
                linear_floor_value = MathUtil.exp(linear_floor_value);
            }

			// The factor is computed once per run. For example, amplitudes {4, 4, 7} need two
			// computations. partitionSize must not exceed the lengths of data and amplitudes.
			for(;;)
			{
				// Render line-segment
				data[a++] *= linear_floor_value;

				if( a>=partitionSize ||
					amplitudes[a] != amplitude )
					break;

			}
		}
	}
}
