package unnamed;

/**
 * Codebook2's prefix-code decode tree: child links and a short-code lookup table, null until set.
 */
public class MeshData
{
    public int lookupBits;
    public int[] lookupNodes;
    public int[] oneChildren;
    public int[] lookupLengths;
    public int[] zeroChildren;
    public int nodeCapacity;
}
