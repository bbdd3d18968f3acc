/*
 * Stand-in for the Nokia phone API (com.nokia.mid.ui), which no registry serves: only what
 * GameScreen calls, on top of MIDP 2.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

	private DirectUtils() {
	}

	/** Returns a DirectGraphics that draws on the given Graphics. */
	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics() {
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
					int width, int height, int manipulation, int format) {
				if (format != 4444) {
					return;
				}
				int[] rgb = new int[width * height];
				for (int row = 0; row < height; row++) {
					int destRow = (manipulation & 16384) != 0 ? height - 1 - row : row;
					for (int col = 0; col < width; col++) {
						int p = pixels[offset + row * scanlength + col] & 0xFFFF;
						int argb = (p & 0xF000) << 16 | (p & 0xF000) << 12 | (p & 0x0F00) << 12 | (p & 0x0F00) << 8
								| (p & 0x00F0) << 8 | (p & 0x00F0) << 4 | (p & 0x000F) << 4 | p & 0x000F;
						if (!transparency) {
							argb |= 0xFF000000;
						}
						int destCol = (manipulation & 8192) != 0 ? width - 1 - col : col;
						rgb[destRow * width + destCol] = argb;
					}
				}
				// only the part inside the clip is handed on: the emulator's drawRGB fails past the screen edge
				int left = Math.max(x, graphics.getClipX());
				int top = Math.max(y, graphics.getClipY());
				int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
				int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
				if (left < right && top < bottom) {
					graphics.drawRGB(rgb, (top - y) * width + left - x, width, left, top, right - left, bottom - top,
							transparency);
				}
			}

			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int transform = Sprite.TRANS_NONE;
				if ((manipulation & 8192) != 0 && (manipulation & 16384) != 0) {
					transform = Sprite.TRANS_ROT180;
				} else if ((manipulation & 8192) != 0) {
					transform = Sprite.TRANS_MIRROR;
				} else if ((manipulation & 16384) != 0) {
					transform = Sprite.TRANS_MIRROR_ROT180;
				}
				graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
