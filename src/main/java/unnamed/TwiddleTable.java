/*
 * Factors a transform length into small radices and precomputes cosine and sine pairs for each
 * factor stage. init allocates a float buffer three times the length and a 32-slot factor array.
 * fillTwiddlesDefault then passes the length as the write offset, so the pairs start after the
 * first third. The factor array holds the length at index 0, the factor count at index 1 and the
 * factors from index 2 on.
 */
package unnamed;

public class TwiddleTable
{
  public static int[] RADIX_ORDER = { 4, 2, 3, 5 };
  public static float TWO_PI = 6.2831855F;
  public float[] twiddles;
  public int[] factors;
  public int size;
  public static float SQRT_HALF = 0.70710677F;
  public static float SQRT3_HALF = 0.8660254F;
  public static float NEG_HALF = -0.5F;
  public static float SQRT2 = 1.4142135F;
  
  public void init(int paramInt)
  {
    this.size = paramInt;
    // Pairs are written from offset size onward, and the first size slots are left untouched.
    this.twiddles = new float[3 * this.size];
    this.factors = new int[32];
    fillTwiddlesDefault(paramInt, this.twiddles, this.factors);
  }
  
  /*
   * Factors paramInt (trying 4, 2, 3, 5, then odd numbers) into paramArrayOfInt
   * and writes cos/sin twiddle pairs into paramArrayOfFloat from offset paramInt1.
   */
  public static void fillTwiddles(int paramInt, float[] paramArrayOfFloat, int paramInt1, int[] paramArrayOfInt)
  {
    int factor = 0;
    int tryIndex = -1;
    int remaining = paramInt;
    int count = 0;
    boolean nextFactor = true;
    
    while (true)
    {
      System.err.print("");
      if (nextFactor)
      {
        // The candidates are 4, 2, 3 and 5, then 7, 9, 11 and so on. nextFactor stays false after
        // a success, so the same candidate is tried again.
        tryIndex += 1;
        if (tryIndex < 4) {
          factor = RADIX_ORDER[tryIndex];
        } else {
          factor += 2;
        }
      }
      int quotient = remaining / factor;
      if (remaining - factor * quotient != 0)
      {
        nextFactor = true;
        continue;
      }
      count += 1;
      paramArrayOfInt[(count + 1)] = factor;
      remaining = quotient;
      // a factor of 2 is moved to the front of the list
      if ((factor == 2) && (count != 1))
      {
        // Example n = 8: 4 is found first and then 2, giving 4, 2. The shift turns this into 2, 4,
        // so the factors array reads 8, 2, 2, 4.
        for (int k = 1; k < count; k++)
        {
          int m = count - k + 1;
          paramArrayOfInt[(m + 1)] = paramArrayOfInt[m];
        }
        paramArrayOfInt[2] = 2;
      }
      if (remaining == 1) {
        break;
      }
      nextFactor = false;
    }
    
    paramArrayOfInt[0] = paramInt;
    paramArrayOfInt[1] = count;
    
    float f4 = TWO_PI / paramInt;
    int offset = 0;
    int factorCount = count - 1;
    int l1 = 1;
    // A length that is a single prime factor writes no pairs.
    if (factorCount == 0) {
      return;
    }
    
    for (int j = 0; j < factorCount; j++)
    {
      int n = paramArrayOfInt[(j + 2)];
      int k = 0;
      int i1 = n * l1;
      // Each stage uses l1, the product of the earlier factors, and m = n / (factor × l1). The
      // last factor gets no stage.
      int m = paramInt / i1;
      int i2 = n - 1;
      for (int jj = 0; jj < i2; jj++)
      {
        k += l1;
        int i3 = offset;
        // For each multiple k = l1, 2·l1, … of θ = 2π/n, this writes floor((m−1)/2) pairs of cos
        // and sin of k·θ, 2·k·θ, and so on, then moves offset on by m. Example n = 12 has factors
        // 4, 3, so stage 0 has m = 3 and k = 1, 2, 3 each write one pair for k·π/6, at relative
        // offsets 0, 3 and 6.
        float f1 = k * f4;
        float f2 = 0.0F;
        for (int ii = 2; ii < m; ii += 2)
        {
          f2 += 1.0F;
          float f3 = f2 * f1;
          paramArrayOfFloat[(paramInt1 + i3++)] = ((float)Math.cos(f3));
          paramArrayOfFloat[(paramInt1 + i3++)] = ((float)Math.sin(f3));
        }
        offset += m;
      }
      l1 = i1;
    }
  }
  
  public static void fillTwiddlesDefault(int paramInt, float[] paramArrayOfFloat, int[] paramArrayOfInt)
  {
    // Length 0 or 1 leaves factors all zero and writes nothing.
    if (paramInt <= 1) {
      return;
    }
    
    fillTwiddles(paramInt, paramArrayOfFloat, paramInt, paramArrayOfInt);
  }
}
