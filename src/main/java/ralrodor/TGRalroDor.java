/*
 * Rasterizes a triangle's spans from precomputed edge and gradient state, row by row: the upper
 * part first, then the lower part. Each row is clipped to the left and right limits, and its start
 * values are shifted to the clipped column. Texture coordinates are divided by w only every subdiv
 * pixels, with linear steps in between. A pixel is written only when its depth is below the stored
 * one, and the texel's color channels are scaled by the interpolated shade.
 */
package ralrodor;

import unnamed.SpanState;
import unnamed.Texture;
import unnamed.Vector3;

/**
 * Draws the spans set up by TGSetupRalroDor: depth-tested texels, perspective-corrected every
 * subdiv pixels and modulated by the interpolated shade.
 */
public final class TGRalroDor extends TGSetupRalroDor {

  @Override
  public final void drawSpans(SpanState s, int subdiv) {
    int xLeft = s.xLeft;
    int xRight = s.xRight;
    int leftStep = s.leftStep;
    int rightStep = s.rightStep;
    int shade = s.shade;
    int z = s.zFixed;
    float w = s.w;
    float u = s.u[0];
    float v = s.v[0];
    int rows = s.topRows;
    Texture texture = textures[0];

    // Inverse spacing between perspective divides; it turns the difference between two divided
    // coordinates into a per-pixel step.
    float fscale = Vector3.reciprocal(subdiv);
    float fw0ddx = subdiv * s.wStep;
    float fu0ddx = subdiv * s.uStep[0];
    float fv0ddx = subdiv * s.vStep[0];

    int rowOffset = s.startRow * pitch;
    int tu = 0;
    int tv = 0;
    int tuStep = 0;
    int tvStep = 0;
    float fdy = 0.0F;
    // Column that the stored span values belong to; the sign term rounds a negative xLeft up, so
    // -1.5 in 16.16 gives -2 - (-1) = -1.
    int x = (xLeft >> 16) - (xLeft >> 31);
    int vShift = 16 - texture.log2Width;
    // tv >> vShift moves v's integer part to row * width; the shifted mask drops the fraction bits
    // left below it.
    int vMask = texture.vMask << texture.log2Width;
    int[] texels = texture.texels;
    int uMask = texture.uMask;
    int half = 0;

    while (true) {
      int remainingRows = rows;
      rows = remainingRows - 1;
      if (remainingRows <= 0) {
        if (half >= 1) {
          return;
        }
        // switch to the lower half of the triangle
        rows = s.bottomRows;
        if (s.longOnRight) {
          xLeft = s.xLeftAlt;
          leftStep = s.leftStepAlt;
        } else {
          xRight = s.xRightAlt;
          rightStep = s.rightStepAlt;
        }
        half++;
        continue;
      }

      int count = 1;
      int prevX = x;
      x = Math.max(left, xLeft >> 16);
      int width = Math.min(right, xRight >> 16) - x;
      // Row values sit at the previous row's start column, so they are moved by dx pixel steps;
      // going from column 10 to 12 adds two steps.
      int dx = x - prevX;
      int shadeStart = shade + dx * s.shadeStep;
      int zStart = z + dx * s.zStep;
      float wStart = w + dx * s.wStep;
      float uStart = u + dx * s.uStep[0];
      float vStart = v + dx * s.vStep[0];
      int shadeCur = shadeStart;
      int zCur = zStart;
      float wCur = wStart;
      float uCur = uStart;
      float vCur = vStart;
      float uz = 65536.0F / wCur;
      int nextU = (int) (uCur * uz);
      int nextV = (int) (vCur * uz);
      int offset = rowOffset + x;

      while (true) {
        int remainingPixels = width;
        width = remainingPixels - 1;
        if (remainingPixels <= 0) {
          xLeft += leftStep;
          xRight += rightStep;
          shade = shadeStart + s.shadeRowStep;
          z = zStart + s.zRowStep;
          w = wStart + s.wRowStep;
          u = uStart + s.uRowStep[0];
          v = vStart + s.vRowStep[0];
          rowOffset += pitch;
          break;
        }

        // perspective correct every subdiv pixels, interpolate linearly in between
        if (--count == 0) {
          tu = nextU;
          tv = nextV;
          count = subdiv;
          wCur += fw0ddx;
          uCur += fu0ddx;
          vCur += fv0ddx;
          float uzNext = 65536.0F / wCur;
          nextU = (int) (uCur * uzNext);
          nextV = (int) (vCur * uzNext);
          tuStep = (int) ((nextU - tu) * fscale);
          tvStep = (int) ((nextV - tv) * fscale);
        }

        if (zCur < zbuffer[offset]) {
          zbuffer[offset] = zCur;
          int texel = texels[(tu >> 16 & uMask) + (tv >> vShift & vMask)];
          int intensity = shadeCur >> 16;
          // Red/blue and green are multiplied separately and shifted right by 8, so an intensity
          // of 256 keeps the texel's color.
          pixels[offset] = ((texel & 0xff00ff) * intensity & ~0xff00ff | (texel & 0xff00) * intensity & 0xff0000) >> 8;
        }

        offset++;
        zCur += s.zStep;
        shadeCur += s.shadeStep;
        tu += tuStep;
        tv += tvStep;
      }
    }
  }

}
