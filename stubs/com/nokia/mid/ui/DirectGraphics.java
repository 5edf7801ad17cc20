/*
 * Rasterises polygons and 4444 pixel arrays into ARGB int arrays, which draw then paints as one
 * image at the given spot.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics: only fillPolygon and drawPixels (format 4444).
 * Pixels go through Image.createRGBImage and drawImage, which blend alpha and honour translate
 * and clip; MicroEmulator's drawRGB does none of these.
 */
public final class DirectGraphics {
	final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	private void draw(int[] argb, int x, int y, int w, int h) {
		if (w > 0 && h > 0) {
			g.drawImage(Image.createRGBImage(argb, w, h, true), x, y, 0);
		}
	}

	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
		int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
		for (int i = 0; i < nPoints; i++) {
			x0 = Math.min(x0, xPoints[xOffset + i]);
			x1 = Math.max(x1, xPoints[xOffset + i]);
			y0 = Math.min(y0, yPoints[yOffset + i]);
			y1 = Math.max(y1, yPoints[yOffset + i]);
		}
		int w = x1 - x0, h = y1 - y0;
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] argb = new int[w * h];
		// Scanline fill, even-odd rule, sampled at pixel centres.
		for (int row = 0; row < h; row++) {
			int cy = 2 * (y0 + row) + 1;
			for (int col = 0; col < w; col++) {
				int cx = 2 * (x0 + col) + 1;
				boolean in = false;
				for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
					int xi = 2 * xPoints[xOffset + i], yi = 2 * yPoints[yOffset + i];
					int xj = 2 * xPoints[xOffset + j], yj = 2 * yPoints[yOffset + j];
					if ((yi > cy) != (yj > cy) && cx < xi + (long) (xj - xi) * (cy - yi) / (yj - yi)) {
						in = !in;
					}
				}
				if (in) {
					argb[row * w + col] = argbColor;
				}
			}
		}
		draw(argb, x0, y0, w, h);
	}

	/**
	 * Pixels are ARGB 4444 shorts. manipulation: 0, 90, 180 or 270 (counter-clockwise) plus 8192
	 * (flip horizontal) and 16384 (flip vertical); flips apply before the rotation. x, y is the
	 * top-left of the result.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation,
					int format) {
		int rot = manipulation & 511;
		boolean turn = rot == 90 || rot == 270;
		int dw = turn ? height : width;
		int[] argb = new int[width * height];
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int p = pixels[offset + j * scanlength + i];
				// The format argument is never read, so every array is decoded as ARGB 4444,
				// unlike Nokia's DirectGraphics, which decodes by the given format.
				int c = ((p & 0xF000) << 12 | (p & 0xF00) << 8 | (p & 0xF0) << 4 | (p & 0xF)) * 17;
				int sx = (manipulation & 8192) != 0 ? width - 1 - i : i;
				int sy = (manipulation & 16384) != 0 ? height - 1 - j : j;
				int d;
				if (rot == 90) {
					d = (width - 1 - sx) * dw + sy;
				} else if (rot == 180) {
					d = (height - 1 - sy) * dw + width - 1 - sx;
				} else if (rot == 270) {
					d = sx * dw + height - 1 - sy;
				} else {
					d = sy * dw + sx;
				}
				argb[d] = transparency ? c : c | 0xFF000000;
			}
		}
		draw(argb, x, y, dw, turn ? width : height);
	}
}
