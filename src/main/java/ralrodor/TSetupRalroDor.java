package ralrodor;

import unnamed.SpanState;
import unnamed.TexCoords;
import unnamed.Texture;
import unnamed.Vector3;

/**
 * Setup for textured triangles without shading. It sorts by y, computes row and pixel steps into
 * setup, and calls drawSpans. x is 16.16; depth is z*w scaled by about 2^31.
 */
public abstract class TSetupRalroDor extends RalroDor {
  public SpanState setup = new SpanState();

  @Override
  public final void draw3DTriangleClipped(TexCoords v0, TexCoords v1, TexCoords v2) {
    TexCoords temp;

    // sort vertices by Y order
    if (v2.y < v1.y) {
      temp = v1;
      v1 = v2;
      v2 = temp;
    }

    if (v1.y < v0.y) {
      temp = v0;
      v0 = v1;
      v1 = temp;
    }

    if (v2.y < v1.y) {
      temp = v1;
      v1 = v2;
      v2 = temp;
    }

    float x1 = v0.x, y1 = v0.y;
    float x2 = v1.x, y2 = v1.y;
    float x3 = v2.x, y3 = v2.y;

    Texture texture = textures[0];

    float zw1 = v0.z * v0.w;
    float zw2 = v1.z * v1.w;
    float zw3 = v2.z * v2.w;
    float w1 = v0.w, w2 = v1.w, w3 = v2.w;
    float tu1 = v0.u[0], tv1 = v0.v[0];
    float tu2 = v1.u[0], tv2 = v1.v[0];
    float tu3 = v2.u[0], tv3 = v2.v[0];

    // snap nearly flat edges
    if (y2 - y1 < 0.05f)
      y1 = y2;
    if (y3 - y2 < 0.05f)
      y2 = y3;

    // After the snaps above, an edge shorter than 0.05 rows has zero height, and its slope falls
    // back to zero.
    float dy21 = y2 - y1;
    float dy31 = y3 - y1;

    // calculate y1,y2 and y3 as integers
    int iy1 = (int) Math.max(top, y1);
    // Clamped to top and bottom before truncation. topRows covers iy1 to iy2 - 1 and bottomRows
    // covers iy2 to iy3 - 1.
    int iy2 = (int) Math.min(bottom, Math.max(top, y2));
    int iy3 = (int) Math.min(bottom, y3);

    setup.topRows = iy2 - iy1;
    setup.bottomRows = iy3 - iy2;
    setup.startRow = iy1;

    // return if empty
    if (setup.topRows + setup.bottomRows == 0) {
      return;
    }

    float fdxdy;
    if (dy21 != 0) {
      fdxdy = (x2 - x1) / dy21;
    } else {
      fdxdy = 0; // free division
    }

    float fdxdy2, fdzwdy;
    if (dy31 != 0) {
      float scale = Vector3.reciprocal(dy31);
      fdxdy2 = (x3 - x1) * scale;
      fdzwdy = (zw3 - zw1) * scale;

      setup.wRowStep = (w3 - w1) * scale;
      setup.uRowStep[0] = (tu3 - tu1) * scale;
      setup.vRowStep[0] = (tv3 - tv1) * scale;
    } else {
      fdxdy2 = 0; // free division
      fdzwdy = 0;

      setup.wRowStep = 0;
      setup.uRowStep[0] = 0;
      setup.vRowStep[0] = 0;
    }

    // long edge position at the middle vertex
    float xmid = x1 + dy21 * fdxdy2;
    float wmid = w1 + dy21 * setup.wRowStep;
    // Signed distance from the middle vertex to the long edge on its row. When it is zero, the
    // per-pixel steps stay zero.
    float spanWidth = xmid - x2;

    float fdzwdx;
    if (spanWidth != 0) {
      float scale = Vector3.reciprocal(spanWidth);
      float zwMid = zw1 + dy21 * fdzwdy;
      float uMid = tu1 + dy21 * setup.uRowStep[0];
      float vMid = tv1 + dy21 * setup.vRowStep[0];
      fdzwdx = (zwMid - zw2) * scale;
      setup.wStep = (wmid - w2) * scale;
      setup.uStep[0] = (uMid - tu2) * scale;
      setup.vStep[0] = (vMid - tv2) * scale;
    } else {
      fdzwdx = 0;
      setup.wStep = 0;
      setup.uStep[0] = 0;
      setup.vStep[0] = 0;
    }

    // calculate the number of pixels between perspective corrections
    int subdiv = Math.max(2, (int) ((Vector3.reciprocal(w2) + Vector3.reciprocal(wmid)) * (w2 + wmid) * 0.25F * -320.0F
        + 340.0F));

    // row steps along the left edge
    float fdzwdyEdge = fdzwdy - fdzwdx * fdxdy2;
    // Row steps at fixed x: the long-edge rate minus the edge's horizontal drift, using the slope
    // from before the swap below.
    setup.wRowStep -= setup.wStep * fdxdy2;
    setup.uRowStep[0] -= setup.uStep[0] * fdxdy2;
    setup.vRowStep[0] -= setup.vStep[0] * fdxdy2;

    // calculate if long line is on left or right
    setup.longOnRight = xmid > x2;
    // After the swap, fdxdy2 is the left slope and fdxdy the right.
    if (setup.longOnRight) {
      float swap = fdxdy2;
      fdxdy2 = fdxdy;
      fdxdy = swap;
    }

    // Prestep to y = iy1 + 1, so y1 = 10.3 gives fdy = 0.7. It also spans any rows clipped above
    // top.
    float fdy = iy1 + 1 - y1;
    setup.xLeft = (int) ((x1 + fdy * fdxdy2) * 65536.0F);
    setup.xRight = (int) ((x1 + fdy * fdxdy) * 65536.0F);
    float zwLeft = zw1 + fdy * fdzwdyEdge;
    setup.zRowStep = (int) (fdzwdyEdge * 2.1474836E09F);
    setup.w = w1 + fdy * setup.wRowStep;
    setup.u[0] = tu1 + fdy * setup.uRowStep[0];
    setup.v[0] = tv1 + fdy * setup.vRowStep[0];

    // move to the first pixel center of the span
    float fdx = (setup.xLeft >> 16) - (setup.xLeft >> 31) + 1 - x1;
    // Moves values to one past the start column. The sign term matches drawSpans's first x, so both
    // must change together.
    setup.zFixed = (int) ((zwLeft + fdx * fdzwdx) * 2.1474836E09F);
    setup.zStep = (int) (fdzwdx * 2.1474836E09F);
    setup.w += fdx * setup.wStep;
    setup.u[0] += fdx * setup.uStep[0];
    setup.v[0] += fdx * setup.vStep[0];

    // select the mip level from the texture gradients
    float scale = 0.33F / w1 + 0.33F / w2 + 0.33F / w3;
    float dudx = setup.uStep[0] * scale;
    float dudy = setup.uRowStep[0] * scale;
    float dvdx = setup.vStep[0] * scale;
    float dvdy = setup.vRowStep[0] * scale;
    float dudx2 = dudx * dudx;
    float dudy2 = dudy * dudy;
    float dvdx2 = dvdx * dvdx;
    float dvdy2 = dvdy * dvdy;
    float gradX = dudx2 + dvdx2;
    float gradY = dudy2 + dvdy2;
    float gradLength = (float) Math.sqrt(Math.max(gradX, gradY));
    // The longer of the pixel and row steps counts. A length of 0.25 gives max(0.25, 0.5) * 64 +
    // 0.85, truncated to 32. This is measured before uScale and vScale are applied.
    texture.setLod((int) (0.85F + Math.max(gradLength, (float) Math.sqrt(gradLength)) * 64.0F));
    setup.u[0] *= (float) texture.uScale;
    setup.uStep[0] *= (float) texture.uScale;
    setup.uRowStep[0] *= (float) texture.uScale;
    setup.v[0] *= (float) texture.vScale;
    setup.vStep[0] *= (float) texture.vScale;
    setup.vRowStep[0] *= (float) texture.vScale;

    setup.leftStep = (int) (fdxdy2 * 65536.0F);
    setup.rightStep = (int) (fdxdy * 65536.0F);

    // calculate next speeds when short line is updated
    float dy32 = y3 - y2;
    // bottomRows > 0 implies y3 > y2, so dy32 is nonzero. Edge v1-v2 replaces v0-v1 on its side.
    if (setup.bottomRows > 0) {
      float fdy2 = iy2 + 1 - y2;
      if (setup.longOnRight) {
        float slope = (x3 - x2) / dy32;
        setup.xLeftAlt = (int) ((x2 + fdy2 * slope) * 65536.0F);
        setup.leftStepAlt = (int) (slope * 65536.0F);
      } else {
        float slope = (x3 - x2) / dy32;
        setup.xRightAlt = (int) ((x2 + fdy2 * slope) * 65536.0F);
        setup.rightStepAlt = (int) (slope * 65536.0F);
      }
    }

    // For positive w, equal w2 and wmid give 20 pixels if reciprocal returns 1/x. Differing values
    // give fewer, down to 2.
    drawSpans(setup, subdiv);
  }

}
