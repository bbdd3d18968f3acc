/*
 * Stand-in for the Nokia phone API (com.nokia.mid.ui), which no registry serves: only what
 * GameScreen calls, on top of MIDP 2.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/** Drawing with flips and 16-bit pixels. Manipulation 8192 flips horizontally, 16384 vertically. */
public interface DirectGraphics {

	/** Draws 16-bit pixels; only format 4444 (ARGB4444) is drawn. */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
			int height, int manipulation, int format);

	/** Draws the whole image, mirrored by the manipulation. */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
