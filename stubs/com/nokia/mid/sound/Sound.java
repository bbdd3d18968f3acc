/*
 * Plain stand-in for the Nokia phone sound API (com.nokia.mid.sound), which no registry serves.
 * These machines have no speaker: a sound plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;

	public Sound(byte[] data, int type) {
	}

	public void play(int loop) {
	}

	public void stop() {
	}
}
