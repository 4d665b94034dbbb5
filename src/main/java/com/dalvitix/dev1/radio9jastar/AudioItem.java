/*
 * Immutable track description that moves between screens and the service as a Parcelable. Only
 * http or https addresses count as links, and downloading also needs a type that is not a live
 * stream. isSame is the test the service uses to match the playing track against playlist entries.
 */
package com.dalvitix.dev1.radio9jastar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its address (a URL, a file path, or an asset name inside the
 * playlist's folder), its type and its tags.
 */
public class AudioItem implements Parcelable {
	private final String uri;
	private final TrackType type;
	private final String title;
	private final String description;
	private final String artist;
	private final String album;
	private final String year;

	/**
	 * Any string may be null, but type is needed by writeToParcel, which writes its name.
	 */
	public AudioItem(String uri, TrackType type, String title, String description, String artist, String album, String year) {
		this.uri = uri;
		this.type = type;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	public String getUri() {
		return uri;
	}

	public TrackType getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}

	// A web address can be shared as a link.
	public boolean hasLink() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	// A web address that is not a live stream can be downloaded into the cache.
	public boolean isDownloadable() {
		return hasLink() && !type.isLiveStream();
	}

	// True when both items are there and have the same type, address and title.
	public static boolean isSame(AudioItem first, AudioItem second) {
		// Description, artist, album and year are ignored, so entries that differ only in those
		// tags count as the same track.
		return first != null && second != null && first.type == second.type
				&& equal(first.uri, second.uri) && equal(first.title, second.title);
	}

	static boolean equal(String first, String second) {
		// Null-aware equality: two nulls are equal, one null against a string is not.
		return first == null ? second == null : first.equals(second);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(type.name());
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			// Fields are read back in the order writeToParcel writes them, which is also the
			// constructor's parameter order. Changing one order without the other mixes up the
			// fields.
			return new AudioItem(in.readString(), TrackType.valueOf(in.readString()), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString());
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
