/*
 * Stand-in for the phone's sound device (Nokia UI API, not served by any registry): it plays
 * nothing and is always in state 1, stopped.
 */
package com.nokia.mid.sound;

public class Sound {
	public Sound(byte[] data, int type) {
	}

	public void play(int loop) {
	}

	public void stop() {
	}

	public int getState() {
		return 1;
	}
}
