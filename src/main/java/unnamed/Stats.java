package unnamed;

/**
 * Plain mutable counters plus a sixteen-slot sample array, with no behaviour.
 */
public class Stats {
   public int hits;
   public int misses;
   public int allocations;
   public int peak;
   public int total;
   public int errors;
   public int[] samples = new int[16];
}
