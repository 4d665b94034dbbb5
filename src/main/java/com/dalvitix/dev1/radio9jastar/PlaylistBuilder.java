/*
 * Fields set by the chained with- calls feed build, which walks the file array index by index,
 * takes the title, description and type at the same index, and either adds one AudioItem or lets
 * expand add many. cancel may run on another thread than build: it sets CANCELLED, which the loops
 * in build and expand check at every step, and disconnects the open connection to break a blocking
 * read. Because build does network I/O it cannot run on the Android main thread. The result is
 * null on cancel or on any IOException, and otherwise a Playlist carrying the builder's modes and
 * owner.
 */
package com.dalvitix.dev1.radio9jastar;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Builds a playlist from track arrays (files, titles, descriptions and type words). build()
 * expands each "playlist" track by fetching its .pls or .m3u address and adding the streams it
 * lists as live tracks; it returns null when a fetch fails or the build was cancelled. Without an
 * id, the name serves as the playlist's id.
 */
public class PlaylistBuilder {
	private String id;
	private final String source;
	private String name;
	private String author;
	private String image;
	private String genre;
	private PlaylistSaveMode saveMode = PlaylistSaveMode.AUTOMATIC;
	private PlaylistMode mode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String owner;
	/**
	 * Empty by default, so a build without tracks gives an empty playlist instead of failing.
	 */
	private String[] files = new String[0];
	private String[] titles = new String[0];
	private String[] descriptions = new String[0];
	private String[] types = new String[0];
	/**
	 * Written by build and cancel, read by the status methods from any thread.
	 */
	private volatile JobState state = JobState.IDLE;
	/**
	 * The connection of the fetch under way, kept so cancel can disconnect it.
	 */
	private volatile HttpURLConnection connection;

	public PlaylistBuilder(Context context) {
		// The package name becomes the playlist's source; the id stays null unless withId sets it,
		// and build then uses the name.
		this(null, context.getPackageName());
	}

	public PlaylistBuilder(String id, String source) {
		this.id = id;
		this.source = source;
	}

	public PlaylistBuilder withId(String id) {
		this.id = id;
		return this;
	}

	public PlaylistBuilder withName(String name) {
		this.name = name;
		return this;
	}

	public PlaylistBuilder withAuthor(String author) {
		this.author = author;
		return this;
	}

	public PlaylistBuilder withImage(String image) {
		this.image = image;
		return this;
	}

	public PlaylistBuilder withGenre(String genre) {
		this.genre = genre;
		return this;
	}

	public PlaylistBuilder withSaveMode(PlaylistSaveMode saveMode) {
		this.saveMode = saveMode;
		return this;
	}

	public PlaylistBuilder withMode(PlaylistMode mode) {
		this.mode = mode;
		return this;
	}

	public PlaylistBuilder withRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	// The class name of the activity that owns the playlist.
	public PlaylistBuilder withOwner(String owner) {
		this.owner = owner;
		return this;
	}

	public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		Resources resources = context.getResources();
		return withTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
	}

	public PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		// The arrays are kept as given; only files sets the number of tracks, and shorter arrays
		// yield null entries.
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.types = types;
		return this;
	}

	public Playlist build() {
		state = JobState.RUNNING;
		List<AudioItem> items = new ArrayList<AudioItem>();
		try {
			// The state check stops the loop between tracks once cancel has run.
			for (int i = 0; i < files.length && state == JobState.RUNNING; i++) {
				String title = entry(titles, i);
				String description = entry(descriptions, i);
				TrackType type = TrackType.fromWord(entry(types, i));
				if (type == TrackType.PLAYLIST)
					expand(files[i], title, description, items);
				else
					items.add(new AudioItem(files[i], type, title, description, null, null, null));
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A failure after cancel keeps CANCELLED, so isCancelled stays true; otherwise the
			// build ends as DONE with a null result.
			if (state == JobState.RUNNING)
				state = JobState.DONE;
			return null;
		}
		// A cancel during the last track leaves a partial list, which is dropped here.
		if (state != JobState.RUNNING)
			return null;
		// With neither id nor name the playlist id is null, and getFolder then returns null.
		Playlist playlist = new Playlist(id != null ? id : name, source, name, author, image, genre, items);
		playlist.setSaveMode(saveMode);
		playlist.setPlaylistMode(mode);
		playlist.setRepeatMode(repeatMode);
		playlist.setOwner(owner);
		state = JobState.DONE;
		return playlist;
	}

	private static String entry(String[] values, int index) {
		// A null array and an index past its end both give a null entry.
		return values != null && index < values.length ? values[index] : null;
	}

	// Adds the streams of a .pls ("FileN=" and "TitleN=" lines) or .m3u (address lines, "#EXTINF:" titles).
	private void expand(String address, String title, String description, List<AudioItem> items) throws IOException {
		// The connection is stored before reading, so cancel can disconnect it in the middle of
		// the read.
		connection = HttpHelper.openConnection(address, "audio/x-scpls, audio/x-mpegurl, */*", null, 30000, 60000);
		// TreeMaps order the pls entries by number, so File2 follows File1 even when listed first,
		// and each TitleN pairs with FileN by that number.
		TreeMap<Integer, String> plsFiles = new TreeMap<Integer, String>();
		TreeMap<Integer, String> plsTitles = new TreeMap<Integer, String>();
		String extinfTitle = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null && state == JobState.RUNNING) {
				line = line.trim();
				String lower = line.toLowerCase();
				int equals = line.indexOf('=');
				// Matching on the lower-cased line accepts FILE1= and file1= alike; the number and
				// value are cut from the original line, so the address keeps its case.
				if (lower.matches("(file|title)\\d+=.*")) {
					boolean isFile = lower.startsWith("file");
					int number = Integer.parseInt(line.substring(isFile ? 4 : 5, equals));
					(isFile ? plsFiles : plsTitles).put(number, line.substring(equals + 1).trim());
				} else if (lower.startsWith("#extinf:")) {
					// "#EXTINF:-1,Station One" keeps "Station One" for the next address line; a
					// line without a comma clears it.
					extinfTitle = line.indexOf(',') != -1 ? line.substring(line.indexOf(',') + 1).trim() : null;
				} else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && equals == -1) {
					items.add(new AudioItem(line, TrackType.LIVE, extinfTitle != null && extinfTitle.length() > 0 ? extinfTitle : title,
							description, null, null, null));
					// Each EXTINF title applies to one address only.
					extinfTitle = null;
				}
			}
		} finally {
			// Closing and disconnecting also run on cancel or a read error.
			reader.close();
			connection.disconnect();
		}
		// pls streams are added after all address lines of the same reply, in file-number order; a
		// TitleN without a matching FileN is dropped.
		for (Integer number : plsFiles.keySet()) {
			String streamTitle = plsTitles.get(number);
			// An empty or missing stream title falls back to the playlist track's own title.
			items.add(new AudioItem(plsFiles.get(number), TrackType.LIVE, streamTitle != null && streamTitle.length() > 0 ? streamTitle : title,
					description, null, null, null));
		}
	}

	// Stops a running build; a fetch under way is broken off.
	public void cancel() {
		// State is set before disconnecting, so a read broken by the disconnect sees CANCELLED and
		// build returns null without marking DONE.
		state = JobState.CANCELLED;
		// The local copy keeps the null check and the call on the same connection object.
		HttpURLConnection current = connection;
		if (current != null)
			current.disconnect();
	}

	public boolean isRunning() {
		return state == JobState.RUNNING;
	}

	public boolean isDone() {
		return state == JobState.DONE;
	}

	public boolean isCancelled() {
		return state == JobState.CANCELLED;
	}
}
