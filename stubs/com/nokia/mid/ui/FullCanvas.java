/*
 * Makes a full-screen Canvas that still accepts commands, unlike Nokia's FullCanvas, whose
 * addCommand throws.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas: a Canvas that takes the whole screen, so the soft
 * keys reach keyPressed as negative key codes (-6 left, -7 right, -5 select).
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
