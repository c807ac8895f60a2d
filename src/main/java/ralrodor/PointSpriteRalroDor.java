package ralrodor;

import unnamed.SpanState;
import unnamed.TexCoords;

/**
 * Base of the point sprite fillers: a triangle draws a sprite at each of its corners, its size
 * shrinking with distance: pitch * SIZE * 1/w pixels, about SIZE world units across at the engine's
 * 45 degree field of view.
 */
public abstract class PointSpriteRalroDor extends RalroDor
{
    static final float SIZE = 4;

    public abstract void drawSprite(TexCoords v, float size);

    public void draw3DTriangleClipped(TexCoords a, TexCoords b, TexCoords c)
    {
        drawSprite(a, pitch * SIZE * a.w);
        drawSprite(b, pitch * SIZE * b.w);
        drawSprite(c, pitch * SIZE * c.w);
    }

    /** Only the corners in front of the eye and between near and far (depth z*w in 0..1) draw. */
    public void draw3DTriangle(TexCoords a, TexCoords b, TexCoords c)
    {
        if (a.w > 0 && a.z >= 0 && a.z * a.w <= 1)
            drawSprite(a, pitch * SIZE * a.w);
        if (b.w > 0 && b.z >= 0 && b.z * b.w <= 1)
            drawSprite(b, pitch * SIZE * b.w);
        if (c.w > 0 && c.z >= 0 && c.z * c.w <= 1)
            drawSprite(c, pitch * SIZE * c.w);
    }

    // sprites have no spans
    public void drawSpans(SpanState span, int subdiv)
    {
    }
}
