/*
 * Background task that reads the metadata tags of a track packed in the assets and returns the
 * TrackInfo built by readTags. The listener goes to the TrackInfoTask base.
 */
package com.dalvitix.dev1.radio9jastar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

// Reads the tags of an asset track; null when they cannot be read.
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetTrackInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is used; its offset and length mark where the track lies
			// inside the packed asset file.
			retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
