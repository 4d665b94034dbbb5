/*
 * Copies a fetch result into Radio22709's trackInfo fields before the info dialog is shown, so the
 * dialog is built from those fields and not from the result object.
 */
package com.dalvitix.dev1.radio9jastar;

// Shows the fetched track info in Radio22709's info dialog, or only the item's title without info.
class InfoCallback implements TrackInfoListener {
	private final Radio22709 activity;
	private final AudioItem item;

	InfoCallback(Radio22709 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public void onTrackInfoFetched(TrackInfo info) {
		// Clearing the task and item first marks the fetch as finished, so a later cancel of the
		// progress dialog finds no task to stop.
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.removeDialog(Radio22709.TRACK_INFO_PROGRESS_ID);
		// With a null result the item's own title is kept and every other field is cleared, so
		// nothing from an earlier track remains.
		activity.trackInfoTitle = info != null ? info.getTitle() : item.getTitle();
		activity.trackInfoArtist = info != null ? info.getArtist() : null;
		activity.trackInfoAlbum = info != null ? info.getAlbum() : null;
		activity.trackInfoYear = info != null ? info.getYear() : null;
		activity.trackInfoShoutcast = info != null ? info.getShoutcast() : null;
		activity.trackInfoDescription = info != null ? info.getDescription() : null;
		// A new dialog starts at the top; ScrollRunnable reads this offset.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Radio22709.TRACK_INFO_DIALOG_ID);
	}
}
