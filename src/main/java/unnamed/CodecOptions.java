package unnamed;

/**
 * A Vorbis mode from the setup header: block size flag and mapping number (window and
 * transform types are 0 in Vorbis I).
 */
public class CodecOptions
{
    public int blockFlag;
    public int windowType;
    public int transformType;
    public int mapping;
}
