/*
 * fromWord maps a word to a constant, ignoring case, and falls back to FILE.
 */
package com.dalvitix.dev1.radio9jastar;

/**
 * The kind of a track, named by the words of the track_types arrays: a live stream, a .pls or .m3u
 * playlist of streams, an asset of the app, or a file or other URI.
 */
public enum TrackType {
	LIVE, PLAYLIST, ASSET, FILE;

	static TrackType fromWord(String word) {
		for (TrackType type : values())
			if (type.name().equalsIgnoreCase(word))
				return type;
		// Unknown words and null both fall to FILE; for example, "asset" gives ASSET and "mp3"
		// gives FILE.
		return FILE;
	}

	public boolean isLiveStream() {
		// Playlists count as live because they expand into streams.
		return this == LIVE || this == PLAYLIST;
	}
}
