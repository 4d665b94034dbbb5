/*
 * Playlist starts in Idle and stores whichever state its caller sets.
 */
package com.dalvitix.dev1.radio9jastar;

// State of the AudioService player; broadcast by name in STATE_CHANGED.
public enum PlayerState {
	Idle, Preparing, Playing, Paused, Stopped
}
