/*
 * Runs a caller's runnable every 500 ms on the main looper. start() posts a loop that posts itself
 * again after each run, and stop() removes it.
 */
package com.dalvitix.dev1.radio9jastar;

import android.os.Handler;
import android.os.Looper;

// Runs its runnable every half second on the main thread between start() and stop().
public class TextBlinker {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;
	/**
	 * Reposts itself after each run, so the blinking goes on until the handler's callbacks are
	 * removed.
	 */
	private final Runnable loop = new Runnable() {
		public void run() {
			blink.run();
			handler.postDelayed(this, 500);
		}
	};

	public TextBlinker(Runnable blink) {
		this.blink = blink;
	}

	public void start() {
		// Removing the loop first means a second start() restarts the wait instead of running two
		// loops at once.
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, 500);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
