/*
 * Callback through which TrackInfoTask hands its result, or null, to whoever started the task.
 */
package com.dalvitix.dev1.radio9jastar;

public interface TrackInfoListener {
	// Called on the main thread with the info found, or null when none could be read.
	void onTrackInfoFetched(TrackInfo info);
}
