/*
 * Each run flips the visibility once, so a blink needs a caller to post it repeatedly; before the
 * view exists it does nothing.
 */
package com.dalvitix.dev1.radio9jastar;

import android.view.View;

// Toggles Radio22709's elapsed time between visible and invisible while playback is paused.
class ProgressCallback implements Runnable {
	private final Radio22709 activity;

	ProgressCallback(Radio22709 activity) {
		this.activity = activity;
	}

	public void run() {
		if (activity.timeCurrentView != null)
			activity.timeCurrentView.setVisibility(activity.timeCurrentView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
	}
}
