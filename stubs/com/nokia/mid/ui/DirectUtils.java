/*
 * Stand-in for the Nokia UI API on this host (MicroEmulator), which serves no com.nokia.mid.ui.
 * Only the members that RacingCanvas calls, done with MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}

	/**
	 * A new mutable image filled with the colour argb; a MIDP mutable image is opaque, so only
	 * its RGB part is kept.
	 */
	public static Image createImage(int width, int height, int argb) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		// Unlike Nokia's DirectUtils, this image has no transparency.
		g.setColor(argb & 0xFFFFFF);
		g.fillRect(0, 0, width, height);
		return image;
	}
}
