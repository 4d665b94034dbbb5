/*
 * Must run on the UI thread, since it removes a dialog and shows a toast; removeDialog drops the
 * dialog, so the next showDialog builds it afresh.
 */
package com.dalvitix.dev1.radio9jastar;

import android.widget.Toast;

// Closes the track info progress dialog and says the item could not be had.
class NoItemRunnable implements Runnable {
	private final Radio22709 activity;

	NoItemRunnable(Radio22709 activity) {
		this.activity = activity;
	}

	public void run() {
		activity.removeDialog(Radio22709.TRACK_INFO_PROGRESS_ID);
		Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
}
