/*
 * An unchanging bundle of a track's text details, built once by the track-info tasks and read
 * through getters. Any field may be null when the source held no such value.
 */
package com.dalvitix.dev1.radio9jastar;

public class TrackInfo {
	private final String title;
	private final String artist;
	private final String album;
	private final String year;
	/**
	 * readTags leaves this field and description null.
	 */
	private final String shoutcast;
	private final String description;

	public TrackInfo(String title, String artist, String album, String year, String shoutcast, String description) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.shoutcast = shoutcast;
		this.description = description;
	}

	public String getTitle() {
		return title;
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

	public String getShoutcast() {
		return shoutcast;
	}

	public String getDescription() {
		return description;
	}
}
