/*
 * Fills a triangle's spans in two passes: the top rows, then the bottom rows along the short
 * edge's second part. Each row is clipped to left..right and its interpolants are moved to the
 * first visible column. u/w and v/w are divided exactly every mip pixels and stepped linearly in
 * between. A pixel that passes the depth test lights a bilinear sample of texture 0 by intensity
 * and adds the gouraud shade, and that value weights a saturating bilinear sample of texture 1.
 */
package ralrodor;

import unnamed.SpanState;
import unnamed.Texture;
import unnamed.Vector3;

/**
 * Bilinear-filtered, perspective-correct, environment-mapped, gouraud-shaded tri-rasterizer: as
 * EMBMGSBFRalroDor without the bump. Texture 0 is the sphere-mapped light term (its low byte),
 * lit by intensity and added to the shade; the sum modulates texture 1.
 */
public final class EMGSBFRalroDor extends MTGSetupRalroDor {

	@Override
	public final void drawSpans(SpanState currentSpan, int mip) {
		int xLeft = currentSpan.leftX;
		int xRight = currentSpan.rightX;
		int dxLeft = currentSpan.leftStep;
		int dxRight = currentSpan.rightStep;
		int colorVal = currentSpan.zStart16;
		int zStart = currentSpan.zRow;
		float wStart = currentSpan.invW;
		float uStart0 = currentSpan.texU[0];
		float vStart0 = currentSpan.texV[0];
		float uStart1 = currentSpan.texU[1];
		float vStart1 = currentSpan.texV[1];
		int rowCount = currentSpan.topCount;

		// Steps span mip pixels: the perspective divide happens once every mip pixels.
		float wStep = mip * currentSpan.invWPerX;
		float uStep0 = mip * currentSpan.texUPerX[0];
		float vStep0 = mip * currentSpan.texVPerX[0];
		float uStep1 = mip * currentSpan.texUPerX[1];
		float vStep1 = mip * currentSpan.texVPerX[1];
		int offset = currentSpan.startRow * pitch;

		int u0l = 0, v0l = 0, u1l = 0, v1l = 0, dUdx0l = 0, dVdx0l = 0, dUdx1l = 0, dVdx1l = 0;
		Texture texture0 = textures[0], texture1 = textures[1];
		float mulFactor = Vector3.reciprocal(mip);
		// Start column of the first row's values: xLeft >> 16, plus one when xLeft is negative, so
		// 0x28000 gives 2 and -0x18000 gives -1.
		int bu0 = (xLeft >> 16) - (xLeft >> 31);

		// Row offsets: a 16.16 v shifted by 16 - log2Width, masked with vMask << log2Width.
		int bv0 = 16 - texture0.log2Width;
		int bv1 = 16 - texture1.log2Width;
		int By0 = texture0.vMask << texture0.log2Width;
		int By1 = texture1.vMask << texture1.log2Width;
		int dv0 = 1 << texture0.log2Width;
		int dv1 = 1 << texture1.log2Width;

		for (int pass = 0; pass < 2;) {
			while (rowCount-- > 0) {
				int count = 1; // Forces the perspective divide on the first pixel

				int bu = bu0;
				bu0 = Math.max(left, xLeft >> 16);
				int clipStart = Math.min(right, xRight >> 16) - bu0;

				// Shift the interpolants so they start on the first visible pixel
				int colorPointer = colorVal + (bu0 - bu) * currentSpan.zXStep16;
				int zPointer = zStart + (bu0 - bu) * currentSpan.zXStep;
				float wPointer = wStart + (bu0 - bu) * currentSpan.invWPerX;
				float uPointer0 = uStart0 + (bu0 - bu) * currentSpan.texUPerX[0];
				float vPointer0 = vStart0 + (bu0 - bu) * currentSpan.texVPerX[0];
				float uPointer1 = uStart1 + (bu0 - bu) * currentSpan.texUPerX[1];
				float vPointer1 = vStart1 + (bu0 - bu) * currentSpan.texVPerX[1];

				int colorCurrent = colorPointer;
				int zCurrent = zPointer;
				float wCurrent = wPointer;
				float dudx0 = uPointer0;
				float dvdx0 = vPointer0;
				float dudx1 = uPointer1;
				float dvdx1 = vPointer1;

				float oow0 = 65536f / wCurrent;
				int ou0 = (int)(dudx0 * oow0);
				int ov0 = (int)(dvdx0 * oow0);
				int ou1 = (int)(dudx1 * oow0);
				int ov1 = (int)(dvdx1 * oow0);

				int xLoc = offset + bu0; // current screen pointer
				while (clipStart-- > 0) {
					// With mip 4 the exact values land on pixels 0, 4, 8 and so on, and the
					// integer steps between two of them are spread over the mip pixels in between.
					if (--count == 0) {
						u0l = ou0;
						v0l = ov0;
						u1l = ou1;
						v1l = ov1;
						count = mip;
						wCurrent += wStep;
						dudx0 += uStep0;
						dvdx0 += vStep0;
						dudx1 += uStep1;
						dvdx1 += vStep1;

						oow0 = 65536f / wCurrent;
						ou0 = (int)(dudx0 * oow0);
						ov0 = (int)(dvdx0 * oow0);
						ou1 = (int)(dudx1 * oow0);
						ov1 = (int)(dvdx1 * oow0);

						dUdx0l = (int)((ou0 - u0l) * mulFactor);
						dVdx0l = (int)((ov0 - v0l) * mulFactor);
						dUdx1l = (int)((ou1 - u1l) * mulFactor);
						dVdx1l = (int)((ov1 - v1l) * mulFactor);
					}
					// Smaller z is nearer.
					if (zCurrent < zbuffer[xLoc]) {
						zbuffer[xLoc] = zCurrent;
						// Column and row offset of the top-left texel; the right and lower
						// neighbours wrap through uMask and By0. Only the low byte of texture 0 is
						// read.
						int B1 = (u0l >> 16) & texture0.uMask;
						int C = (v0l >> bv0) & By0;
						int bT = texture0.texels[B1 + C] & 0xFF;
						int rU = texture0.texels[(B1 + 1 & texture0.uMask) + C] & 0xFF;
						C = (C + dv0) & By0;
						int rT = texture0.texels[B1 + C] & 0xFF;
						int color = texture0.texels[(B1 + 1 & texture0.uMask) + C] & 0xFF;

						// Bits 8-15 of the coordinates are the fractions: with B 64 and A 128 the
						// weights are 96, 32, 96 and 32, summing to 256, so A reaches about 255 *
						// 256.
						int B = (u0l >> 8) & 255;
						int A = (v0l >> 8) & 255;
						C = 256 - B;
						int D = 256 - A;
						A = ((bT * (C * D >>> 8)) + (rU * (B * D >>> 8)) + (rT * (C * A >>> 8)) + (color * (B * A >>> 8)));

						// Light the sample and add the gouraud color
						A = (A * intensity >>> 16) + Math.max(0, colorCurrent >> 16);

						int bUm = (u1l >> 16) & texture1.uMask;
						B = (v1l >> bv1) & By1;
						int bTm = texture1.texels[bUm + B];
						int bVm = texture1.texels[(bUm + 1 & texture1.uMask) + B];
						B = (B + dv1) & By1;
						int rTm = texture1.texels[bUm + B];
						int rUm = texture1.texels[(bUm + 1 & texture1.uMask) + B];

						int Temp = (u1l >> 8) & 255;
						int Temp0 = 256 - Temp;
						int Temp1 = (v1l >> 8) & 255;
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

					colorCurrent += currentSpan.zXStep16;
					zCurrent += currentSpan.zXStep;
					u0l += dUdx0l;
					v0l += dVdx0l;
					u1l += dUdx1l;
					v1l += dVdx1l;
					xLoc++;
				}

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
			}

			// Second pass continues along the other edge
			if (++pass < 2) {
				rowCount = currentSpan.bottomCount;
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
