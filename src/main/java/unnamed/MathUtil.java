package unnamed;

/**
 * The float functions of the floor 0 curve (CurveSynthesis). The curve divides by the square
 * root of p+q, split into mantissa and exponent, so sqrt and pow2 give reciprocal roots.
 */
public class MathUtil
{
    public static float cos(float x)
    {
        return (float) Math.cos(x);
    }

    /** 1/sqrt(x). */
    public static float sqrt(float x)
    {
        return (float) (1.0 / Math.sqrt(x));
    }

    /** 1/sqrt(2^e), that is 2^(-e/2). */
    public static float pow2(int e)
    {
        return (float) Math.pow(2.0, -0.5 * e);
    }

    public static float exp(float x)
    {
        return (float) Math.exp(x);
    }
}
