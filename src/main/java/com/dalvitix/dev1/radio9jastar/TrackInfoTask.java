/*
 * Base for background tag readers. A subclass reads tags in doInBackground, usually through
 * readTags, and AsyncTask passes the result to onPostExecute, which forwards it unchanged, null
 * included, to the listener.
 */
package com.dalvitix.dev1.radio9jastar;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's info in the background and hands it to the listener on the main thread. A
 * cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {
	private final TrackInfoListener listener;

	protected TrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// A null from doInBackground reaches the listener as null, so failures are reported rather
		// than dropped.
		listener.onTrackInfoFetched(info);
	}

	// Reads the title, artist, album and year tags that the retriever's data source holds, then releases it.
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		try {
			// The year is read first so that, when it is missing, the date tag fills the same
			// field instead.
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					year != null ? year : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE), null, null);
		} finally {
			// The retriever is released on every path, even when a tag read throws. An IOException
			// from release is swallowed so it cannot replace the tags already read.
			try {
				retriever.release();
			} catch (java.io.IOException ignored) {
			}
		}
	}
}
