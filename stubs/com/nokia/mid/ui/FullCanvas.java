/*
 * Stand-in for the Nokia phone API (com.nokia.mid.ui), which no registry serves: only what
 * GameScreen calls, on top of MIDP 2.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that takes the whole screen; the soft keys reach keyPressed as -6 and -7. */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
