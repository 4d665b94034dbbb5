/*
 * Reads trackInfoScrollY when it runs, not when it is created, so an offset saved in between is
 * used.
 */
package com.dalvitix.dev1.radio9jastar;

import android.widget.ScrollView;

// Scrolls the track info to the saved offset once the dialog is laid out.
class ScrollRunnable implements Runnable {
	private final Radio22709 activity;
	private final ScrollView scrollView;

	ScrollRunnable(Radio22709 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	public void run() {
		// InfoCallback resets the offset to 0 for each new track.
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
