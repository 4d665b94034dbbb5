/*
 * Dialog cancel handler that works on Radio22709's fields directly. It interrupts a running track
 * info task, then clears the task reference and the showing flag.
 */
package com.dalvitix.dev1.radio9jastar;

import android.content.DialogInterface;

// Closing the track info dialog stops any fetch and ends showing the info.
class CancelListener implements DialogInterface.OnCancelListener {
	private final Radio22709 activity;

	CancelListener(Radio22709 activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialogInterface) {
		if (activity.trackInfoTask != null)
			activity.trackInfoTask.cancel(true);
		activity.trackInfoTask = null;
		activity.showingTrackInfo = false;
	}
}
