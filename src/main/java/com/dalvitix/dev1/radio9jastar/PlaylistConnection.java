/*
 * Stores the bound AudioCacheService in Radio22709's field and clears it on disconnect, so the
 * activity reads null whenever the service is gone.
 */
package com.dalvitix.dev1.radio9jastar;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Radio22709's connection to AudioCacheService.
class PlaylistConnection implements ServiceConnection {
	private final Radio22709 activity;

	PlaylistConnection(Radio22709 activity) {
		this.activity = activity;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast holds because the service hands out a ServiceBinder to clients in this process.
		activity.audioCacheService = ((ServiceBinder) service).getService();
		// Now playing needs both services, so it is refreshed here only if AudioService is already
		// connected.
		if (activity.audioService != null)
			activity.updateNowPlaying();
	}

	public void onServiceDisconnected(ComponentName name) {
		activity.audioCacheService = null;
	}
}
