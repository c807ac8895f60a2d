/*
 * Walks a short index array three entries at a time and returns a Triangle for each step, reading
 * the indices as unsigned, then returns null once indexCount is reached. available reports the
 * total triangle count, not the number still left.
 */
package unnamed;

public class TriangleIterator
  implements ValueSource
{
  public short[] indices;
  public int indexCount;
  public int cursor = 0;
  
  public TriangleIterator(short[] paramArrayOfShort, int paramInt)
  {
    this.indices = paramArrayOfShort;
    this.indexCount = paramInt;
  }
  
  public final Triangle getBuffer()
  {
    if (this.cursor >= this.indexCount) {
      return null;
    }
    // & 0xFFFF reads each short as unsigned, so a stored -1 gives 65535. indexCount must be a
    // multiple of three that does not go past the array.
    Triangle localTriangle = new Triangle(this.indices[this.cursor] & 0xFFFF, this.indices[(this.cursor + 1)] & 0xFFFF, this.indices[(this.cursor + 2)] & 0xFFFF);
    this.cursor += 3;
    return localTriangle;
  }
  
  public final int available()
  {
    return this.indexCount / 3;
  }
}
