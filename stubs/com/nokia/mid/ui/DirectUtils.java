/*
 * Stand-in for the phone's Nokia UI API (not served by any registry). Pixel formats: only 444,
 * 12-bit RGB in a short, which is the one the game uses; manipulations are not applied (the game
 * passes none). Alpha in ARGB colours is dropped, as MIDP Graphics has no blending colour.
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
				// MIDP Graphics does not give its image back; the emulator's Graphics has a public
				// getImage, reached by reflection since its class is the emulator's own.
				Image image;
				try {
					image = (Image) g.getClass().getMethod("getImage", new Class[0]).invoke(g, new Object[0]);
				} catch (Exception e) {
					throw new RuntimeException(e.toString());
				}
				int[] argb = new int[width * height];
				image.getRGB(argb, 0, width, x, y, width, height);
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
				g.setColor(argbColor & 0xFFFFFF);
				g.fillTriangle(x1, y1, x2, y2, x3, y3);
			}
		};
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
