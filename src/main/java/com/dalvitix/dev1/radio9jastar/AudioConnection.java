/*
 * Connection that Radio22709 binds AudioService with. It writes the service and the binding flags
 * straight into the activity's fields, then refreshes the activity's player type and now-playing
 * display.
 */
package com.dalvitix.dev1.radio9jastar;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Radio22709's connection to AudioService: on a fresh start it may start track 0 once.
class AudioConnection implements ServiceConnection {
	private final Radio22709 activity;

	AudioConnection(Radio22709 activity) {
		this.activity = activity;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.audioService = ((AudioService.LocalBinder) service).getService();
		activity.bound = true;
		activity.bindRequested = false;
		if (activity.audioService != null) {
			if (activity.initialLoad && activity.playlist != null) {
				boolean sameFile = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// Track 0 starts on the first connection when the service is not preparing,
				// playing or paused, or when it is busy with another playlist. initialLoad is
				// cleared either way, so a later reconnect does not restart playback.
				if (activity.audioService.isIdle() || (activity.audioService.isActive() && !sameFile))
					activity.playTrack(0);
				activity.initialLoad = false;
			}
			activity.playerType = PodcastPreferences.getPlaybackType(activity);
			activity.updateNowPlaying();
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		activity.bound = false;
		activity.audioService = null;
	}
}
