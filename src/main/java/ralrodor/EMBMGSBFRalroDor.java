/*
 * Fills one triangle from a SpanState row by row in two passes, writing color and depth only where
 * the z-buffer test passes. Each row is clipped to the inherited left and right bounds, then
 * gouraud color, depth and three UV pairs are stepped across it in 16.16 fixed point. Texture 0's
 * filtered low byte, scaled by the inherited intensity plus the gouraud color, weights a bilinear
 * sample of texture 2 that is saturated into pixels.
 */
package ralrodor;

import unnamed.SpanState;
import unnamed.Texture;
import unnamed.Vector3;

/**
 * Bilinear-filtered, perspective-correct, environment-mapped bump, gouraud-shaded tri-rasterizer
 */
public final class EMBMGSBFRalroDor extends MTGSetupRalroDor {

	/*
	 * Texture 1 holds bump offsets that perturb the lookup into texture 0; the lit result
	 * then modulates texture 2. The perspective divide is only done every mip pixels.
	 */
	@Override
	public final void drawSpans(SpanState currentSpan, int mip) {
		int xLeft = currentSpan.leftX;
		int xRight = currentSpan.rightX;
		int dxLeft = currentSpan.leftStep;
		int dxRight = currentSpan.rightStep;
		// The gouraud color is held in the span's zStart16 field and stepped with zXStep16 and
		// zRowStep16, apart from the zRow depth.
		int colorVal = currentSpan.zStart16;
		int zStart = currentSpan.zRow;
		float wStart = currentSpan.invW;
		float uStart0 = currentSpan.texU[0];
		float vStart0 = currentSpan.texV[0];
		float uStart1 = currentSpan.texU[1];
		float vStart1 = currentSpan.texV[1];
		float uStart2 = currentSpan.texU[2];
		float vStart2 = currentSpan.texV[2];
		int rowCount = currentSpan.topCount;

		// Steps are scaled by mip so one add moves the perspective anchor mip pixels ahead.
		float wStep = mip * currentSpan.invWPerX;
		float uStep0 = mip * currentSpan.texUPerX[0];
		float vStep0 = mip * currentSpan.texVPerX[0];
		float uStep1 = mip * currentSpan.texUPerX[1];
		float vStep1 = mip * currentSpan.texVPerX[1];
		float uStep2 = mip * currentSpan.texUPerX[2];
		float vStep2 = mip * currentSpan.texVPerX[2];
		int offset = currentSpan.startRow * pitch;

		// 16.16 coordinates and per-pixel deltas for the three layers; set on each row's first
		// pixel because count starts at 1.
		int u0l = 0, v0l = 0, u1l = 0, v1l = 0, u2l = 0, v2l = 0, dUdx0l = 0, dVdx0l = 0, dUdx1l = 0, dVdx1l = 0,
			dUdx2l = 0, dVdx2l = 0;
		Texture texture0 = textures[0], texture1 = textures[1], texture2 = textures[2];

		// Finds multiplication factor for calculating slopes
		float mulFactor = Vector3.reciprocal(mip);

		// Finds where the polygon must be clipped and how many pixels to fill in
		int bu0 = (xLeft >> 16) - (xLeft >> 31);

		// Calculates bit shifts and masks for texture addressing
		int bv0 = 16 - texture0.log2Width;
		// Shifting a 16.16 v by 16 - log2Width and masking with vMask << log2Width leaves a
		// whole-row offset. With log2Width 8, 0x38000 gives 0x300.
		int bv1 = 16 - texture1.log2Width;
		int bv2 = 16 - texture2.log2Width;
		// By masks a shifted v to a whole-row offset that wraps vertically; dv is one row, so
		// adding dv and masking steps down a row with wraparound.
		int By0 = texture0.vMask << texture0.log2Width;
		int By1 = texture1.vMask << texture1.log2Width;
		int By2 = texture2.vMask << texture2.log2Width;
		int dv0 = 1 << texture0.log2Width;
		int dv1 = 1 << texture1.log2Width;
		int dv2 = 1 << texture2.log2Width;

		// Pass 0 walks topCount rows; pass 1 swaps in one edge and walks bottomCount rows.
		for (int pass = 0; pass < 2;) {
			while (rowCount-- > 0) {
				int count = 1; // Forces the perspective divide on the first pixel

				// bu is the previous row's start pixel, which the Start values refer to; the first
				// row uses the edge rounded before the loop.
				int bu = bu0;
				bu0 = Math.max(left, xLeft >> 16);
				// Pixels between the clipped edges; zero or less draws nothing, yet the row's
				// start values still advance.
				int clipStart = Math.min(right, xRight >> 16) - bu0;

				// Shift the interpolants so they start on the first visible pixel
				int colorPointer = colorVal + (bu0 - bu) * currentSpan.zXStep16;
				int zPointer = zStart + (bu0 - bu) * currentSpan.zXStep;
				float wPointer = wStart + (bu0 - bu) * currentSpan.invWPerX;
				float uPointer0 = uStart0 + (bu0 - bu) * currentSpan.texUPerX[0];
				float vPointer0 = vStart0 + (bu0 - bu) * currentSpan.texVPerX[0];
				float uPointer1 = uStart1 + (bu0 - bu) * currentSpan.texUPerX[1];
				float vPointer1 = vStart1 + (bu0 - bu) * currentSpan.texVPerX[1];
				float uPointer2 = uStart2 + (bu0 - bu) * currentSpan.texUPerX[2];
				float vPointer2 = vStart2 + (bu0 - bu) * currentSpan.texVPerX[2];

				int colorCurrent = colorPointer;
				int zCurrent = zPointer;
				float wCurrent = wPointer;
				float dudx0 = uPointer0;
				float dvdx0 = vPointer0;
				float dudx1 = uPointer1;
				float dvdx1 = vPointer1;
				float dudx2 = uPointer2;
				float dvdx2 = vPointer2;

				// wCurrent 0.5 and dudx0 2.0 give oow0 131072 and ou0 0x40000, texel 4 in 16.16.
				float oow0 = 65536f / wCurrent;
				int ou0 = (int)(dudx0 * oow0);
				int ov0 = (int)(dvdx0 * oow0);
				int ou1 = (int)(dudx1 * oow0);
				int ov1 = (int)(dvdx1 * oow0);
				int ou2 = (int)(dudx2 * oow0);
				int ov2 = (int)(dvdx2 * oow0);

				int xLoc = offset + bu0; // current screen pointer
				while (true) {
					if (clipStart-- <= 0) {
						break;
					}

					// Every mip pixels, first pixel included, the last anchor becomes the current
					// coordinate, a new anchor is divided out mip pixels ahead, and the difference
					// times 1/mip is the delta: with mip 8, 0x80000 gives 0x10000.
					if (--count == 0) {
						u0l = ou0;
						v0l = ov0;
						u1l = ou1;
						v1l = ov1;
						u2l = ou2;
						v2l = ov2;
						count = mip;
						wCurrent += wStep;
						dudx0 += uStep0;
						dvdx0 += vStep0;
						dudx1 += uStep1;
						dvdx1 += vStep1;
						dudx2 += uStep2;
						dvdx2 += vStep2;

						oow0 = 65536f / wCurrent;
						ou0 = (int)(dudx0 * oow0);
						ov0 = (int)(dvdx0 * oow0);
						ou1 = (int)(dudx1 * oow0);
						ov1 = (int)(dvdx1 * oow0);
						ou2 = (int)(dudx2 * oow0);
						ov2 = (int)(dvdx2 * oow0);

						dUdx0l = (int)((ou0 - u0l) * mulFactor);
						dVdx0l = (int)((ov0 - v0l) * mulFactor);
						dUdx1l = (int)((ou1 - u1l) * mulFactor);
						dVdx1l = (int)((ov1 - v1l) * mulFactor);
						dUdx2l = (int)((ou2 - u2l) * mulFactor);
						dVdx2l = (int)((ov2 - v2l) * mulFactor);
					}
					// Smaller depth wins; the interpolants below advance either way.
					if (zCurrent < zbuffer[xLoc]) {
						zbuffer[xLoc] = zCurrent; // Z-Buffer depth setting
						int bT, bU, bV, rT, rU, color, B1;
						// Bilinear fetch of texture 1's (u,v), (u,v+1), (u+1,v+1) and (u+1,v) into
						// bT, rT, color and rU, wrapped by uMask and By1.
						bU = u1l >> 16;
						bV = v1l >> bv1;

						B1 = bU & texture1.uMask;
						bV &= By1;
						bT = texture1.texels[B1 + bV];
						bV = (bV + dv1) & By1;
						rT = texture1.texels[B1 + bV];
						B1++;
						B1 &= texture1.uMask;
						color = texture1.texels[B1 + bV];
						bV = (bV - dv1) & By1;
						rU = texture1.texels[B1 + bV];

						// Calculate the linear interpolants for the collected texture samples
						int B = (u1l >> 8) & 255;
						int A = (v1l >> 8) & 255;
						int C = 256 - B;
						int D = 256 - A;

						// Each weight is shifted down 8, so the four sum to at most 256 and the
						// further shift by 8 leaves a texel-scale value.
						A = ((bT * (C * D >>> 8)) + (rU * (B * D >>> 8)) + (rT * (C * A >>> 8)) + (color * (B * A >>> 8)));
						A >>>= 8;

						// Mask
						A &= 0x00FF00FF;
						// The low half is a whole-texel u offset; the high half is shifted like v:
						// A = 0x00030005 moves 5 texels in u and, with log2Width 8, 0x300, three
						// rows.
						D = (u0l >> 16) + ((A) & 0x0000FFFF);
						C = (v0l >> bv0) + ((A & 0xFFFF0000) >> bv0);

						B1 = D & texture0.uMask;
						C &= By0;
						bT = texture0.texels[B1 + C];
						C = (C + dv0) & By0;
						rT = texture0.texels[B1 + C];
						B1++;
						B1 &= texture0.uMask;
						color = texture0.texels[B1 + C];
						C = (C - dv0) & By0;
						rU = texture0.texels[B1 + C];

						// Only the low byte of the base texture is used
						bT &= 0xFF;
						color &= 0xFF;
						rU &= 0xFF;
						rT &= 0xFF;

						// Calculate the linear interpolants for the collected texture samples
						B = (u0l >> 8) & 255;
						A = (v0l >> 8) & 255;
						C = 256 - B;
						D = 256 - A;

						A = ((bT * (C * D >>> 8)) + (rU * (B * D >>> 8)) + (rT * (C * A >>> 8)) + (color * (B * A >>> 8)));

						// Light the sample and add the gouraud color
						int a = colorCurrent >>> 16;
						A = (A * intensity >>> 16) + a;
						C = u2l >> 16;
						B = v2l >> bv2;
						int bTm, bUm, bVm, rTm, rUm;

						// Same four-neighbor fetch for texture 2: bTm (u,v), rTm (u,v+1), rUm
						// (u+1,v+1), bVm (u+1,v).
						bUm = C & texture2.uMask;
						B &= By2;
						bTm = texture2.texels[bUm + B];

						B = (B + dv2) & By2;

						rTm = texture2.texels[bUm + B];
						bUm++;
						bUm &= texture2.uMask;
						rUm = texture2.texels[bUm + B];

						B = (B - dv2) & By2;

						bVm = texture2.texels[bUm + B];

						int Temp0;
						int Temp;

						Temp = (u2l >> 8) & 255;
						Temp0 = 256 - Temp;
						int Temp1 = (v2l >> 8) & 255;
						int Temp2 = 256 - Temp1;

						// Bilinear weights, scaled by the lit value
						int weight00 = Temp0 * Temp2 * A >>> 18;
						int weight10 = Temp * Temp2 * A >>> 18;
						int weight01 = Temp0 * Temp1 * A >>> 18;
						int weight11 = Temp * Temp1 * A >>> 18;

						int redBlue = (bTm & 0xFF00FF) * weight00;
						int green = (bTm & 0xFF00) * weight00;
						redBlue += (bVm & 0xFF00FF) * weight10;
						green += (bVm & 0xFF00) * weight10;
						redBlue += (rTm & 0xFF00FF) * weight01;
						green += (rTm & 0xFF00) * weight01;
						redBlue += (rUm & 0xFF00FF) * weight11;
						green += (rUm & 0xFF00) * weight11;

						// Saturate overflowing channels and pack the result
						int redBlueOverflow = ((redBlue + 0x40004000) | redBlue) & 0x80008000;
						int greenOverflow = ((green + 0x400000) | green) & 0x800000;
						pixels[xLoc] = (((redBlue | (redBlueOverflow - (redBlueOverflow >>> 15))) & 0x7FC07FC0)
							| ((green | (greenOverflow - (greenOverflow >>> 15))) & 0x7FC000)) >> 6;
					}

					// Advanced for every pixel, drawn or not, so the interpolants stay aligned
					// with xLoc.
					colorCurrent += currentSpan.zXStep16;
					zCurrent += currentSpan.zXStep;
					u0l += dUdx0l;
					v0l += dVdx0l;
					u1l += dUdx1l;
					v1l += dVdx1l;
					u2l += dUdx2l;
					v2l += dVdx2l;
					xLoc++;
				}

				// Next row starts from this row's clipped start plus the per-row steps, matching
				// the bu0 - bu shift.
				offset += pitch;
				xLeft += dxLeft;
				xRight += dxRight;
				colorVal = colorPointer + currentSpan.zRowStep16;
				zStart = zPointer + currentSpan.zRowStep;
				wStart = wPointer + currentSpan.invWPerY;
				uStart0 = uPointer0 + currentSpan.texUPerY[0];
				vStart0 = vPointer0 + currentSpan.texVPerY[0];
				uStart1 = uPointer1 + currentSpan.texUPerY[1];
				vStart1 = vPointer1 + currentSpan.texVPerY[1];
				uStart2 = uPointer2 + currentSpan.texUPerY[2];
				vStart2 = vPointer2 + currentSpan.texVPerY[2];
			}

			// Second pass continues along the other edge
			if (++pass < 2) {
				rowCount = currentSpan.bottomCount;
				// When the long edge is on the right the left edge is replaced, otherwise the
				// right one.
				if (currentSpan.longOnRight) {
					xLeft = currentSpan.leftX2;
					dxLeft = currentSpan.leftStep2;
				} else {
					xRight = currentSpan.rightX2;
					dxRight = currentSpan.rightStep2;
				}
			}
		}
	}
}
