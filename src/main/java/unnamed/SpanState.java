package unnamed;

/**
 * The steps a triangle setup hands to its filler's drawSpans: edges in 16.16, depth z*w scaled by
 * 2^31, 1/w and the premultiplied texture layers (8), shade in 16.16. TSetupRalroDor and
 * TGSetupRalroDor write the first group, MTGSetupRalroDor and LinearRalroDor the second.
 */
public class SpanState
{
    public int topRows, bottomRows, startRow;
    public boolean longOnRight;
    public int xLeft, xRight, leftStep, rightStep;
    public int xLeftAlt, leftStepAlt, xRightAlt, rightStepAlt;
    public int zFixed, zStep, zRowStep;
    public int shade, shadeStep, shadeRowStep;
    public float w, wStep, wRowStep;
    public float u[] = new float[8], uStep[] = new float[8], uRowStep[] = new float[8];
    public float v[] = new float[8], vStep[] = new float[8], vRowStep[] = new float[8];

    public int topCount, bottomCount;
    public int leftX, rightX, leftX2, leftStep2, rightX2, rightStep2;
    public int zRow, zXStep, zStart16, zXStep16, zRowStep16;
    public float invW, invWPerX, invWPerY;
    public float texU[] = new float[8], texUPerX[] = new float[8], texUPerY[] = new float[8];
    public float texV[] = new float[8], texVPerX[] = new float[8], texVPerY[] = new float[8];
}
