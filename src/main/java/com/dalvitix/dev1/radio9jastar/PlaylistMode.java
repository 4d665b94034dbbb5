/*
 * Under SHUFFLE, Playlist.moveNext picks a random other track; otherwise it takes the next one.
 */
package com.dalvitix.dev1.radio9jastar;

public enum PlaylistMode {
	SEQUENTIAL, SHUFFLE
}
