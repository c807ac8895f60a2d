package unnamed;

/**
 * Declares two accessors: one returns a Triangle buffer and the other an int count.
 */
public interface ValueSource {
   Triangle getBuffer();

   int available();
}
