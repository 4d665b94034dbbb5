/*
 * Runs only on cancel; a fetch already finished through InfoCallback has cleared the task, so
 * nothing is interrupted.
 */
package com.dalvitix.dev1.radio9jastar;

import android.content.DialogInterface;

// Cancelling the track info progress dialog stops the fetch and forgets its item.
class ProgressCancelListener implements DialogInterface.OnCancelListener {
	private final Radio22709 activity;

	ProgressCancelListener(Radio22709 activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialogInterface) {
		if (activity.trackInfoTask != null)
			activity.trackInfoTask.cancel(true);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
	}
}
