/*
 * Builds the DirectGraphics the game draws through, tied only to the latest Graphics passed in.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/** Stand-in for the Nokia UI API's DirectUtils: only getDirectGraphics. */
public final class DirectUtils {
	private static DirectGraphics last;

	public static DirectGraphics getDirectGraphics(Graphics g) {
		// Called every frame; the wrapper is kept while the Graphics stays the same.
		if (last == null || last.g != g) {
			last = new DirectGraphics(g);
		}
		return last;
	}
}
