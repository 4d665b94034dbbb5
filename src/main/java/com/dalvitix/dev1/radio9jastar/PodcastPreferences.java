package com.dalvitix.dev1.radio9jastar;

import android.content.Context;

public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	// The playback type saved under PLAYBACK_TYPE in the audio preferences; STREAM by default.
	public static PlaybackType getPlaybackType(Context context) {
		String name = context.getSharedPreferences("com.dalvitix.dev1.radio9jastar.AudioActivity", Context.MODE_PRIVATE)
				.getString("PLAYBACK_TYPE", PlaybackType.STREAM.name());
		return PlaybackType.valueOf(name);
	}
}
