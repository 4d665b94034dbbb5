/*
 * Passed to Playlist.moveNext, whose answer can differ between the two kinds, as PlaylistTest
 * shows.
 */
package com.dalvitix.dev1.radio9jastar;

// Why the playlist moves on: a user action, or the end of a track.
public enum TrackAdvance {
	MANUAL, AUTOMATIC
}
