/*
 * A static helper whose only answer ignores both the context and any stored setting.
 */
package com.dalvitix.dev1.radio9jastar;

import android.content.Context;

public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	// The stations stream their tracks; the app has no other way to play them.
	public static PlaybackType getPlaybackType(Context context) {
		return PlaybackType.STREAM;
	}
}
