/*
 * Holds the output size and a TwiddleTable buffer. setSize stores the size and calls init on the
 * buffer with twice the width.
 */
package unnamed;

public class Viewport
{
    public int width, height;
    public TwiddleTable buffer;

    public Viewport()
    {
        this.buffer = new TwiddleTable();
    }

    public void setSize(final int width, final int height)
    {
        this.width = width;
        this.height = height;
        this.buffer.init(width*2);
    }
}
