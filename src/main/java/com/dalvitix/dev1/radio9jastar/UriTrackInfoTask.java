/*
 * Points a MediaMetadataRetriever at the first argument in the background and passes the tags to
 * readTags. Any runtime failure gives the listener null.
 */
package com.dalvitix.dev1.radio9jastar;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

// Reads the tags of a track at a file path or web address; null when they cannot be read.
public class UriTrackInfoTask extends TrackInfoTask<String> {
	public UriTrackInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// setDataSource(String) takes a local path, so web addresses go through the overload
			// that takes headers, here an empty map.
			if (uris[0].startsWith("http://") || uris[0].startsWith("https://"))
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			else
				retriever.setDataSource(uris[0]);
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
