/*
 * Stand-in for the phone's Nokia UI API (not served by any registry). Pixel formats: only 444,
 * 12-bit RGB in a short, which is the one the game uses; manipulations are not applied (the game
 * passes none). setARGBColor drops the alpha, as MIDP Graphics has no blending colour.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				g.drawImage(img, x, y, anchor);
			}

			public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
					int format) {
				int[] argb = new int[width * height];
				imageOf(g).getRGB(argb, 0, width, x, y, width, height);
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int c = argb[row * width + col];
						pixels[offset + row * scanlength + col] = (short) ((c >> 12 & 0xF00) | (c >> 8 & 0xF0)
								| (c >> 4 & 0xF));
					}
				}
			}

			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
					int width, int height, int manipulation, int format) {
				int[] argb = new int[width * height];
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int c = pixels[offset + row * scanlength + col];
						// each 4-bit channel times 17 spreads it over 0..255
						argb[row * width + col] = 0xFF000000 | (c >> 8 & 0xF) * 0x110000 | (c >> 4 & 0xF) * 0x1100
								| (c & 0xF) * 0x11;
					}
				}
				g.drawRGB(argb, 0, width, x, y, width, height, false);
			}

			public void setARGBColor(int argbColor) {
				g.setColor(argbColor & 0xFFFFFF);
			}

			public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
				// Graphics fills opaque only, so the triangle's colour is blended here with the
				// pixels behind it inside the clip.
				int left = Math.max(Math.min(x1, Math.min(x2, x3)), g.getClipX());
				int top = Math.max(Math.min(y1, Math.min(y2, y3)), g.getClipY());
				int right = Math.min(Math.max(x1, Math.max(x2, x3)), g.getClipX() + g.getClipWidth() - 1);
				int bottom = Math.min(Math.max(y1, Math.max(y2, y3)), g.getClipY() + g.getClipHeight() - 1);
				if (left > right || top > bottom) {
					return;
				}
				int width = right - left + 1;
				int height = bottom - top + 1;
				int[] argb = new int[width * height];
				imageOf(g).getRGB(argb, 0, width, left, top, width, height);
				int alpha = argbColor >>> 24;
				for (int y = top; y <= bottom; y++) {
					for (int x = left; x <= right; x++) {
						int a = side(x1, y1, x2, y2, x, y);
						int b = side(x2, y2, x3, y3, x, y);
						int c = side(x3, y3, x1, y1, x, y);
						if (a >= 0 && b >= 0 && c >= 0 || a <= 0 && b <= 0 && c <= 0) {
							int i = (y - top) * width + x - left;
							argb[i] = blend(argb[i] >> 16 & 255, argbColor >> 16 & 255, alpha) << 16
									| blend(argb[i] >> 8 & 255, argbColor >> 8 & 255, alpha) << 8
									| blend(argb[i] & 255, argbColor & 255, alpha);
						}
					}
				}
				g.drawRGB(argb, 0, width, left, top, width, height, false);
			}
		};
	}

	/**
	 * MIDP Graphics does not give its image back; the emulator's Graphics has a public getImage,
	 * reached by reflection since its class is the emulator's own.
	 */
	static Image imageOf(Graphics g) {
		try {
			return (Image) g.getClass().getMethod("getImage", new Class[0]).invoke(g, new Object[0]);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	static int blend(int behind, int colour, int alpha) {
		return (colour * alpha + behind * (255 - alpha)) / 255;
	}

	/**
	 * Which side of the edge from (x1, y1) to (x2, y2) the point (x, y) lies on, by the sign.
	 */
	static int side(int x1, int y1, int x2, int y2, int x, int y) {
		return (x2 - x1) * (y - y1) - (y2 - y1) * (x - x1);
	}

	/**
	 * A mutable image filled with one colour.
	 */
	public static Image createImage(int width, int height, int argbColor) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(argbColor & 0xFFFFFF);
		g.fillRect(0, 0, width, height);
		return image;
	}
}
