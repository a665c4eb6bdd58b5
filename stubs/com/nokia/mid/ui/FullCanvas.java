/*
 * Stand-in for the Nokia UI API on this host (MicroEmulator), which serves no com.nokia.mid.ui.
 * Only what RacingCanvas uses: a Canvas that takes the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	/**
	 * Unlike Nokia's FullCanvas, addCommand is not refused.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
