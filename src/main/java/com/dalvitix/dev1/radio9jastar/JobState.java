/*
 * PlaylistBuilder uses IDLE, RUNNING, DONE and CANCELLED; PlaylistFile uses IDLE, LOADING, SAVING
 * and DONE.
 */
package com.dalvitix.dev1.radio9jastar;

// State of a playlist file job or a playlist build.
public enum JobState {
	IDLE, LOADING, SAVING, RUNNING, DONE, CANCELLED
}
