/*
 * Reposts itself on the time view only while audio plays, so it stops by itself on pause, on stop
 * or when another playlist is playing.
 */
package com.dalvitix.dev1.radio9jastar;

// Updates Radio22709's elapsed time every second while its playlist plays.
class ProgressUpdater implements Runnable {
	private final Radio22709 activity;

	ProgressUpdater(Radio22709 activity) {
		this.activity = activity;
	}

	public void run() {
		if (activity.audioService != null && activity.isPlayingPlaylist()) {
			int position = activity.audioService.getPosition();
			// -1 is skipped, so the last shown time stays.
			if (position != -1)
				activity.setTimeText(TimeFormatter.format(position));
			if (activity.audioService.isPlaying() && activity.timeCurrentView != null)
				activity.timeCurrentView.postDelayed(this, 1000);
		}
	}
}
