/*
 * Abstract callbacks that decode, process and release opaque data objects; handlers holds one
 * shared Handler instance.
 */
package unnamed;

// Base handler for decode/process/release callbacks.
public abstract class DispatchHandler
{
    public static DispatchHandler[] handlers = {
            new Handler()
        };


    public abstract Object decode(Decoder d, BitReader in);
    public abstract Object process(Codec codec, CodecOptions context,
                                   Object data);
    public abstract void   release(Object data);
}
