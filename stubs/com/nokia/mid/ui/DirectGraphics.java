/*
 * Stand-in for the phone's Nokia UI API (not served by any registry): the extra drawing calls the
 * game makes, implemented by DirectUtils over MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	void drawImage(Image img, int x, int y, int anchor, int manipulation);

	void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
			int height, int manipulation, int format);

	void setARGBColor(int argbColor);

	void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
