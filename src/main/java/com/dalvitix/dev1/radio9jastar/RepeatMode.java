/*
 * moveNext repeats the track under ONE_TRACK and wraps under ALL_TRACKS.
 */
package com.dalvitix.dev1.radio9jastar;

public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
