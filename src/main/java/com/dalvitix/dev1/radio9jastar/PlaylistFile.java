/*
 * Each instance either loads, by open then read, or saves, when built with a Playlist and then
 * written. open parses the whole file into content and sets timestamp, marking broken instead of
 * throwing when the text is not JSON. read turns content into a Playlist, and a missing field or
 * unknown track type marks broken and becomes an IOException. write serialises the held playlist
 * with its current index and stamps the file with the current time; state is volatile so another
 * thread can poll isLoading and isSaving.
 */
package com.dalvitix.dev1.radio9jastar;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist saved as JSON in the app's files folder, with the time it was written:
 * {"timestamp": ms, "playlist": {"id": ..., "items": [{"uri": ..., "type": ...}, ...]}}.
 */
public class PlaylistFile {
	// When the file was written, in milliseconds since the epoch.
	public long timestamp;
	public volatile JobState state = JobState.IDLE;
	private Playlist playlist;
	private JSONObject content;
	/**
	 * Set when open meets text that is not JSON or read meets a bad playlist; nothing clears it.
	 */
	private boolean broken;

	public PlaylistFile() {
	}

	public PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
	}

	// Reads the file; throws FileNotFoundException when there is no file of that name.
	public void open(Context context, String filename) throws IOException {
		File file = context.getFileStreamPath(filename);
		// A missing file or a directory throws before state changes.
		if (!file.isFile())
			throw new FileNotFoundException(file.getPath());
		state = JobState.LOADING;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		Streams.copy(new FileInputStream(file), data);
		try {
			// On bad JSON content stays null, so isMissing is false and read throws "No playlist
			// was opened"; isBroken is what tells the two cases apart.
			content = new JSONObject(data.toString("UTF-8"));
			// optLong gives 0 when the key is absent or not a number.
			timestamp = content.optLong("timestamp");
		} catch (JSONException e) {
			broken = true;
		}
	}

	// True when the file holds no playlist.
	public boolean isMissing() {
		// False before open and after a parse failure, since content is null then.
		return content != null && !content.has("playlist");
	}

	// True when the file's content could not be read as a playlist file.
	public boolean isBroken() {
		return broken;
	}

	public boolean isLoading() {
		return state == JobState.LOADING;
	}

	public boolean isSaving() {
		return state == JobState.SAVING;
	}

	public Playlist read(Context context) throws IOException {
		if (content == null || isMissing())
			throw new IOException("No playlist was opened");
		try {
			JSONObject json = content.getJSONObject("playlist");
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				// The type is stored by enum name, as write puts it; an unknown name throws
				// IllegalArgumentException, caught below.
				items.add(new AudioItem(item.getString("uri"), TrackType.valueOf(item.getString("type")), text(item, "title"),
						text(item, "description"), text(item, "artist"), text(item, "album"), text(item, "year")));
			}
			playlist = new Playlist(text(json, "id"), text(json, "source"), text(json, "title"), text(json, "author"),
					text(json, "image"), text(json, "genre"), items);
			// -1 when absent, meaning no current track.
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			state = JobState.DONE;
			return playlist;
		} catch (JSONException | IllegalArgumentException e) {
			broken = true;
			throw new IOException("Broken playlist file", e);
		}
	}

	private static String text(JSONObject json, String name) {
		// A missing key and a JSON null both give null; a number or boolean comes back as its
		// text.
		return json.isNull(name) ? null : json.optString(name, null);
	}

	public void write(Context context, String filename) throws IOException {
		state = JobState.SAVING;
		try {
			JSONArray items = new JSONArray();
			for (int i = 0; i < playlist.size(); i++) {
				AudioItem item = playlist.getItem(i);
				// JSONObject.put with a null value removes the key, so null fields are left out of
				// the file and text gives them back as null on reading.
				items.put(new JSONObject().put("uri", item.getUri()).put("type", item.getType().name())
						.put("title", item.getTitle()).put("description", item.getDescription()).put("artist", item.getArtist())
						.put("album", item.getAlbum()).put("year", item.getYear()));
			}
			JSONObject json = new JSONObject().put("id", playlist.getId()).put("source", playlist.getSource())
					.put("title", playlist.getTitle()).put("author", playlist.getAuthor()).put("image", playlist.getImage())
					.put("genre", playlist.getGenre()).put("currentIndex", playlist.getCurrentIndex()).put("items", items);
			timestamp = System.currentTimeMillis();
			// MODE_PRIVATE replaces any existing file of that name.
			FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(new JSONObject().put("timestamp", timestamp).put("playlist", json).toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			state = JobState.DONE;
		} catch (JSONException e) {
			// JSON errors reach the caller as IOException, like file errors.
			throw new IOException(e);
		}
	}
}
