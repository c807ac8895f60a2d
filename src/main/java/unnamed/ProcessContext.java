package unnamed;

/**
 * The audio packet being decoded: its bits, block size and window flags.
 */
public class ProcessContext
{
    public Codec     codec;
    public BitReader reader = new BitReader();
    public int       blockFlag;
    public int       n;        // block size
    public int       prevFlag; // long window on the left
    public int       nextFlag; // long window on the right
}
