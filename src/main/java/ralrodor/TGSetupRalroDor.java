package ralrodor;

import unnamed.SpanState;
import unnamed.TexCoords;
import unnamed.Texture;
import unnamed.Vector3;

/**
 * Setup for textured, Gouraud-shaded triangles. It sorts the vertices by y, computes per-row and
 * per-pixel steps into setup, and hands them to drawSpans. x and shade are 16.16 fixed point; depth
 * is z*w scaled by about 2^31.
 */
public abstract class TGSetupRalroDor extends RalroDor {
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

    float x1 = v0.x, y1 = v0.y, shade1 = v0.intensity;
    float x2 = v1.x, y2 = v1.y, shade2 = v1.intensity;
    float x3 = v2.x, y3 = v2.y, shade3 = v2.intensity;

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
    // Bounds are clamped to top and bottom before truncation. topRows covers rows iy1 to iy2 - 1
    // and bottomRows covers rows iy2 to iy3 - 1.
    int iy2 = (int) Math.min(bottom, Math.max(top, y2));
    int iy3 = (int) Math.min(bottom, y3);

    setup.topRows = iy2 - iy1;
    setup.bottomRows = iy3 - iy2;
    setup.startRow = iy1;

    // return if empty
    if (setup.topRows + setup.bottomRows == 0) {
      // Nothing to draw when no whole row survives clipping.
      return;
    }

    float fdxdy;
    if (dy21 != 0) {
      fdxdy = (x2 - x1) / dy21;
    } else {
      fdxdy = 0;
    }

    float fdxdy2, fdshadedy, fdzwdy;
    if (dy31 != 0) {
      float scale = Vector3.reciprocal(dy31);
      fdxdy2 = (x3 - x1) * scale;
      fdshadedy = (shade3 - shade1) * scale;
      fdzwdy = (zw3 - zw1) * scale;

      setup.wRowStep = (w3 - w1) * scale;
      setup.uRowStep[0] = (tu3 - tu1) * scale;
      setup.vRowStep[0] = (tv3 - tv1) * scale;
    } else {
      fdxdy2 = 0;
      fdshadedy = 0;
      fdzwdy = 0;
      setup.wRowStep = 0;
      setup.uRowStep[0] = 0;
      setup.vRowStep[0] = 0;
    }

    // long edge position at the middle vertex
    float xmid = x1 + dy21 * fdxdy2;
    float wmid = w1 + dy21 * setup.wRowStep;
    // spanWidth is the signed distance from the middle vertex to the long edge on the same row.
    // Per-pixel steps are the change across it; when it is zero, all per-pixel steps stay zero.
    float spanWidth = xmid - x2;

    float fdshadedx, fdzwdx;
    if (spanWidth != 0) {
      float scale = Vector3.reciprocal(spanWidth);
      float shadeMid = shade1 + dy21 * fdshadedy;
      float zwMid = zw1 + dy21 * fdzwdy;
      float uMid = tu1 + dy21 * setup.uRowStep[0];
      float vMid = tv1 + dy21 * setup.vRowStep[0];
      fdshadedx = (shadeMid - shade2) * scale;
      fdzwdx = (zwMid - zw2) * scale;
      setup.wStep = (wmid - w2) * scale;
      setup.uStep[0] = (uMid - tu2) * scale;
      setup.vStep[0] = (vMid - tv2) * scale;
    } else {
      fdshadedx = 0;
      fdzwdx = 0;
      setup.wStep = 0;
      setup.uStep[0] = 0;
      setup.vStep[0] = 0;
    }

    // calculate the number of pixels between perspective corrections
    int subdiv = Math.max(2, (int) ((Vector3.reciprocal(w2) + Vector3.reciprocal(wmid)) * (w2 + wmid) * 0.25F * -320.0F
        + 340.0F));

    // row steps along the left edge
    float fdshadedyEdge = fdshadedy - fdshadedx * fdxdy2;
    // Row steps are rates at fixed x: the long-edge rate minus what the edge's horizontal drift
    // adds. drawSpans moves each row's values to that row's start column separately. The slope used
    // here is the long edge's, taken before the swap below.
    float fdzwdyEdge = fdzwdy - fdzwdx * fdxdy2;
    setup.shadeRowStep = (int) (fdshadedyEdge * 65536.0F);
    // Java's float-to-int cast clamps products outside the int range to its limits.
    setup.zRowStep = (int) (fdzwdyEdge * 2.1474836E09F);
    setup.wRowStep -= setup.wStep * fdxdy2;
    setup.uRowStep[0] -= setup.uStep[0] * fdxdy2;
    setup.vRowStep[0] -= setup.vStep[0] * fdxdy2;

    // calculate if long line is on left or right
    setup.longOnRight = xmid > x2;
    // With the long edge on the right, the short edge v0-v1 bounds the left. After the swap,
    // fdxdy2 is the left slope and fdxdy the right.
    if (setup.longOnRight) {
      float swap = fdxdy2;
      fdxdy2 = fdxdy;
      fdxdy = swap;
    }

    // Prestep to y = iy1 + 1, so y1 = 10.3 gives fdy = 0.7. When y1 is above top, fdy also spans
    // the clipped rows.
    float fdy = iy1 + 1 - y1;
    setup.xLeft = (int) ((x1 + fdy * fdxdy2) * 65536.0F);
    setup.xRight = (int) ((x1 + fdy * fdxdy) * 65536.0F);
    float shadeLeft = shade1 + fdy * fdshadedyEdge;
    float zwLeft = zw1 + fdy * fdzwdyEdge;
    setup.w = w1 + fdy * setup.wRowStep;
    setup.u[0] = tu1 + fdy * setup.uRowStep[0];
    setup.v[0] = tv1 + fdy * setup.vRowStep[0];

    // move to the first pixel center of the span
    float fdx = (setup.xLeft >> 16) - (setup.xLeft >> 31) + 1 - x1;
    // fdx moves values from x1 to one past the start column. xLeft >> 31 is -1 for negative xLeft,
    // matching how drawSpans derives its first x, so both formulas must change together.
    float shadeStart = shadeLeft + fdx * fdshadedx;
    float zwStart = zwLeft + fdx * fdzwdx;
    setup.shade = (int) (shadeStart * 65536.0F);
    setup.shadeStep = (int) (fdshadedx * 65536.0F);
    setup.zFixed = (int) (zwStart * 2.1474836E09F);
    setup.zStep = (int) (fdzwdx * 2.1474836E09F);
    setup.w += fdx * setup.wStep;
    setup.u[0] += fdx * setup.uStep[0];
    setup.v[0] += fdx * setup.vStep[0];

    // select the mip level from the texture gradients
    float dudx = setup.uStep[0];
    float dudy = setup.uRowStep[0];
    float dvdx = setup.vStep[0];
    float dvdy = setup.vRowStep[0];
    float dudx2 = dudx * dudx;
    float dudy2 = dudy * dudy;
    float dvdx2 = dvdx * dvdx;
    float dvdy2 = dvdy * dvdy;
    float gradX = dudx2 + dvdx2;
    float gradY = dudy2 + dvdy2;
    float gradLength = (float) Math.sqrt(Math.max(gradX, gradY));
    // The longer of the per-pixel and per-row texture steps counts. A length of 0.25 gives
    // max(0.25, 0.5) * 64 + 0.85, truncated to 32. Gradients are taken before uScale and vScale
    // are applied.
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
    // bottomRows > 0 implies y3 > y2, so dy32 is nonzero here. The lower half replaces the short
    // edge v0-v1 with v1-v2 on its side, while the long edge keeps its step.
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

    // For positive w, subdiv shrinks as w2 and wmid differ. If Vector3.reciprocal returns 1/x,
    // equal values give 340 - 320 = 20 pixels, and w2 = 1 with wmid = 1.1 gives 19. Large ratios
    // fall to the floor of 2.
    drawSpans(setup, subdiv);
  }

}
