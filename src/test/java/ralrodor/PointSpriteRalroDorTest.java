/*
 * Tests the point-sprite fillers by passing three equal corners to draw3DTriangleClipped or
 * draw3DTriangle, so each call draws one sprite around a single projected point. Each target is
 * 32x24 with a grey 8x8 texture, a flat background colour and a depth buffer preset to 0.9, so the
 * depth test alone decides whether the sprite's corner is in front. The tests check adding that
 * saturates at white, subtracting that stops at zero, upper and lower texel rows both being
 * reached, and corners outside near and far drawing nothing.
 */
package ralrodor;

import static org.junit.Assert.*;
import static ralrodor.RalroDorTest.*;

import java.util.Arrays;

import org.junit.Test;

import unnamed.TexCoords;
import unnamed.Texture;

/** PSpAddRalroDor, PSpAddBFRalroDor and PSpSubBFRalroDor through PointSpriteRalroDor. */
public class PointSpriteRalroDorTest
{
    /**
     * Sets r up through target and then overwrites its pixels and depths, so the colour and depth
     * come from here rather than from target's defaults.
     */
    static RalroDor sprites(RalroDor r, int background)
    {
        target(r, 0, 256, new Texture[] { texture(8, 8, 0xc0c0c0, 0xc0c0c0) });
        Arrays.fill(r.pixels, background);
        // depth 0.9: a corner at z = 6 (0.93) is behind it, one at z = 5 (0.89) in front
        Arrays.fill(r.zbuffer, (int) (0.9 * 2147483648.0));
        return r;
    }

    @Test
    public void addsASaturatedSpriteWherePassingTheDepthTest()
    {
        RalroDor r = sprites(new PSpAddRalroDor(), 0x808080);
        TexCoords behind = corner(0, 0, 6, 0, 0, 0), front = corner(0, 0, 5, 0, 0, 0);
        r.draw3DTriangleClipped(behind, behind, behind);
        // At depth 0.93 the corner is behind the preset 0.9, so the sprite fails the depth test
        // and the pixel keeps the background.
        assertEquals(0x808080, pixel(r, 16, 12));

        r.draw3DTriangleClipped(front, front, front);
        // 4 units across at z = 5: 128 / 5 = 25.6 pixels, from x = 3.2 to 28.8
        assertEquals(0xffffff, pixel(r, 16, 12));
        assertEquals(0xffffff, pixel(r, 4, 12));
        // x = 2 lies left of the sprite's edge at 3.2, so it keeps the background.
        assertEquals(0x808080, pixel(r, 2, 12));
    }

    @Test
    public void filteredSpriteAddsAndSubtractsWithinZeroTo255()
    {
        TexCoords front = corner(0, 0, 5, 0, 0, 0);
        RalroDor add = sprites(new PSpAddBFRalroDor(), 0x808080);
        add.draw3DTriangleClipped(front, front, front);
        assertEquals(0xffffff, pixel(add, 16, 12));

        // 0x404040 less the 0xc0 texel would go below zero in every channel, so the result is
        // black.
        RalroDor sub = sprites(new PSpSubBFRalroDor(), 0x404040);
        sub.draw3DTriangleClipped(front, front, front);
        assertEquals(0, pixel(sub, 16, 12));
    }

    @Test
    public void spritesReachEveryTexelRow()
    {
        // three sprites added to, or taken from, 0x606060: their upper rows red, their lower rows blue
        RalroDor fillers[] = { new PSpAddRalroDor(), new PSpAddBFRalroDor(), new PSpSubBFRalroDor() };
        int upper[] = { 0xc06060, 0xc06060, 0x006060 }, lower[] = { 0x6060c0, 0x6060c0, 0x606000 };
        TexCoords front = corner(0, 0, 5, 0, 0, 0);
        for (int i = 0; i < fillers.length; i++) {
            RalroDor r = sprites(fillers[i], 0x606060);
            r.textures[0] = rows(8, 8, 0x200000, 0x000020);
            r.draw3DTriangleClipped(front, front, front);
            assertEquals(upper[i], pixel(r, 16, 3));
            assertEquals(lower[i], pixel(r, 16, 20));
        }
    }

    @Test
    public void cornersOutsideNearAndFarDrawNoSprite()
    {
        RalroDor r = sprites(new PSpAddRalroDor(), 0x808080);
        // With every depth at the maximum the depth test passes everywhere, so only clipping
        // against near, far and the eye can keep these corners from drawing.
        Arrays.fill(r.zbuffer, Integer.MAX_VALUE);
        // between the eye and near, behind the eye, beyond far
        r.draw3DTriangle(corner(0, 0, 0.5f, 0, 0, 0), corner(0, 0, -3, 0, 0, 0), corner(0, 0, 12, 0, 0, 0));
        for (int i = 0; i < W * H; i++)
            assertEquals(0x808080, r.pixels[i]);
    }
}
