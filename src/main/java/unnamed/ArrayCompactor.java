package unnamed;

// Keeps only the entries flagged in the mask and passes them on in one call.
public class ArrayCompactor extends Processor
{
    /**
     * Moves kept entries to the front of input in their original order, overwriting it. Returns 0
     * without invoking when nothing is kept.
     */
    public int compactAndInvoke(ProcessContext ctx,Object target,
        float[][] input,int[] keepMask,int n)
    {

        int j=0;
        for (int i=0; i<n; i++) {
            if (keepMask[i]!=0)
                input[j++] = input[i];
        }

        if (j!=0)
            return Processor.invoke(ctx,target,input,j,1);
        return 0;
    }
}
