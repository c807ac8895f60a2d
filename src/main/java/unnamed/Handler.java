package unnamed;

/**
 * Time domain transform type 0, the only one of Vorbis I: it has no setup data and does
 * nothing in synthesis.
 */
public class Handler extends DispatchHandler
{
    public Object decode(Decoder d, BitReader in)
    {
        return this;
    }

    public Object process(Codec codec, CodecOptions context, Object data)
    {
        return data;
    }

    public void release(Object data)
    {
    }
}
