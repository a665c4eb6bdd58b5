/*
 * Stand-in for the Nokia UI API on this host (MicroEmulator), which serves no com.nokia.mid.ui.
 * Only the members that RacingCanvas calls, drawing through a MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 1;

	/** 16-bit pixels, 4 bits each of alpha, red, green and blue. */
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/** manipulation is 0 (as it is) or FLIP_HORIZONTAL (mirrored). */
	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		int transform = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	/** Reads the pixels under the Graphics as 4444 ARGB; format must be TYPE_USHORT_4444_ARGB. */
	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
			int height, int format) {
		int[] argb = new int[width * height];
		Image target = ((DisplayGraphics) g).getImage();
		target.getRGB(argb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = argb[row * width + col];
				pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12
						| ((p >> 20) & 0xF) << 8 | ((p >> 12) & 0xF) << 4 | ((p >> 4) & 0xF));
			}
		}
	}

	/**
	 * Draws 4444 ARGB pixels at (x, y); format must be TYPE_USHORT_4444_ARGB and manipulation 0.
	 * Without transparency every pixel is drawn opaque.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
			int y, int width, int height, int manipulation, int format) {
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				int c = ((p >> 12) & 0xF) << 24 | ((p >> 8) & 0xF) << 16 | ((p >> 4) & 0xF) << 8
						| (p & 0xF);
				argb[row * width + col] = c * 0x11;
			}
		}
		g.drawRGB(argb, 0, width, x, y, width, height, transparency);
	}
}
