/*
 * Fills the spans that the setup class leaves in a SpanState, upper half of the triangle first and
 * then the lower half, which swaps in the short edge. Each row clamps its edge columns to the clip
 * rectangle and brings shade, depth, w, u and v up to the new start column. Each pixel is depth
 * tested, samples four texels of the first texture layer bilinearly and is written modulated by
 * the shade. Texture coordinates are exact every subdiv pixels and stepped linearly between.
 */
package ralrodor;

import unnamed.SpanState;
import unnamed.Texture;
import unnamed.Vector3;

/**
 * As TGRalroDor, with the texels bilinearly filtered and the shade's product saturating per
 * channel (the shade may pass 256): draws the spans set up by TGSetupRalroDor.
 */
public final class TGSBFRalroDor extends TGSetupRalroDor {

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

    // fscale turns the coordinate change across one block of subdiv pixels into a per-pixel step;
    // the ddx values are the w, u and v changes across that block.
    float fscale = Vector3.reciprocal(subdiv);
    float fw0ddx = subdiv * s.wStep;
    float fu0ddx = subdiv * s.uStep[0];
    float fv0ddx = subdiv * s.vStep[0];

    int rowOffset = s.startRow * pitch;
    int tu = 0;
    int tv = 0;
    int tuStep = 0;
    int tvStep = 0;
    // The column the incoming start values belong to: the floor of xLeft, plus one when xLeft is
    // negative.
    int x = (xLeft >> 16) - (xLeft >> 31);
    int vShift = 16 - texture.log2Width;
    // Rows stay pre-multiplied by the width: tv >> vShift puts the integer row at bit log2Width,
    // so col plus row indexes texels directly.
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
      int dx = x - prevX;
      // Start values move by dx columns from where the previous row began, because the edges shift
      // from row to row.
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
          // The next row steps from this row's start values, not from the pixel-stepped ones.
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
          // Example: tu 0x10000, nextU 0x30000 and a per-pixel scale of one half give a tuStep of
          // 0x10000.
          tuStep = (int) ((nextU - tu) * fscale);
          tvStep = (int) ((nextV - tv) * fscale);
        }

        if (zCur < zbuffer[offset]) {
          zbuffer[offset] = zCur;
          // the four texels around the sample point, wrapping at the edges
          int col = tu >> 16 & uMask;
          int row = tv >> vShift & vMask;
          int col1 = col + 1 & uMask;
          // Adding one row's width and masking wraps the last row round to the first.
          int row1 = row + (1 << texture.log2Width) & vMask;
          int t00 = texels[col + row];
          int t10 = texels[col1 + row];
          int t01 = texels[col + row1];
          int t11 = texels[col1 + row1];
          // Bits 8-15 of the 16.16 coordinates weight them; the weights sum to about 256.
          int fu = tu >> 8 & 0xFF;
          int fv = tv >> 8 & 0xFF;
          // Example: fu 128 and fv 0 give m00 and m10 of 128 and the other weights 0, an even
          // blend of the two texels in the row.
          int m00 = (256 - fu) * (256 - fv) >> 8;
          int m10 = fu * (256 - fv) >> 8;
          int m01 = (256 - fu) * fv >> 8;
          int m11 = fu * fv >> 8;
          // Red and blue are weighted in one multiply: a channel times weights summing to at most
          // 256 stays within its own 16 bits, and >>> 8 with the masks takes the top bytes back.
          int rb = (t00 & 0xFF00FF) * m00 + (t10 & 0xFF00FF) * m10 + (t01 & 0xFF00FF) * m01 + (t11 & 0xFF00FF) * m11;
          int g = (t00 & 0xFF00) * m00 + (t10 & 0xFF00) * m10 + (t01 & 0xFF00) * m01 + (t11 & 0xFF00) * m11;
          pixels[offset] = modulate((rb >>> 8 & 0xFF00FF) | (g >>> 8 & 0xFF00), shadeCur >> 16);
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
