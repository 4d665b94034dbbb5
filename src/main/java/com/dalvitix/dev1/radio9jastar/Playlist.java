/*
 * Keeps its own copy of the tracks, so later changes to the caller's list do not reach it, plus a
 * cursor, currentIndex, that moveNext and movePrevious step according to the shuffle and repeat
 * modes. Lookups by index return null outside 0..size-1 instead of throwing. contentEquals
 * remembers its last pair and answer in static fields shared by every playlist, and
 * resetComparison clears them. isExpandable reads the same track arrays that PlaylistBuilder
 * takes.
 */
package com.dalvitix.dev1.radio9jastar;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one station with the current track, the player state and the shuffle and repeat
 * modes. The id names the playlist, and its part before the first '/' is the asset folder of the
 * playlist's asset tracks: "Radio22709/radio_playlist" has the folder "Radio22709".
 */
public class Playlist {
	/**
	 * One generator shared by every playlist for shuffle picks.
	 */
	private static final Random random = new Random();
	/**
	 * The receiver, argument and answer of the last contentEquals call, shared by all playlists;
	 * each new comparison replaces them.
	 */
	private static Playlist comparedPlaylist;
	private static Object comparedWith;
	private static boolean comparisonResult;

	private final String id;
	private final String source;
	private final String title;
	private final String author;
	private final String image;
	private final String genre;
	private final List<AudioItem> items;
	/**
	 * -1 means no current track; setCurrentIndex accepts any value, so readers go through
	 * isValidIndex.
	 */
	private int currentIndex = -1;
	private PlayerState playerState = PlayerState.Idle;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlaylistSaveMode saveMode = PlaylistSaveMode.AUTOMATIC;
	private String owner;

	Playlist(String id, String source, String title, String author, String image, String genre, List<AudioItem> items) {
		this.id = id;
		this.source = source;
		this.title = title;
		this.author = author;
		this.image = image;
		this.genre = genre;
		this.items = new ArrayList<AudioItem>(items);
	}

	/**
	 * True when the track types name a "playlist" track that has an address: such a playlist is
	 * expanded from the web instead of being built from the arrays alone.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Stops at the shorter of the two arrays; a "playlist" track with an empty file entry does
		// not count.
		for (int i = 0; i < types.length && i < files.length; i++)
			if (TrackType.fromWord(types[i]) == TrackType.PLAYLIST && files[i].length() > 0)
				return true;
		return false;
	}

	// Forgets the last contentEquals result, so the next call compares the tracks again.
	public static void resetComparison() {
		comparedPlaylist = null;
		comparedWith = null;
	}

	// True when the other object is a playlist with the same id and the same tracks in order.
	public boolean contentEquals(Object other) {
		// A cache hit needs the very same two objects as last time (identity, not equals).
		if (comparedPlaylist == this && comparedWith == other)
			return comparisonResult;
		// Ids must match first; then tracks are compared pairwise with AudioItem.isSame, so [a, b]
		// and [b, a] differ.
		boolean equal = other instanceof Playlist && isSamePlaylist((Playlist) other);
		if (equal) {
			List<AudioItem> otherItems = ((Playlist) other).items;
			equal = otherItems.size() == items.size();
			for (int i = 0; equal && i < items.size(); i++)
				equal = AudioItem.isSame(items.get(i), otherItems.get(i));
		}
		// Both outcomes are stored, including false for an argument that is not a playlist.
		comparedPlaylist = this;
		comparedWith = other;
		comparisonResult = equal;
		return equal;
	}

	public boolean isSamePlaylist(Playlist other) {
		// A playlist is identified by its id alone; its tracks play no part here.
		return other != null && AudioItem.equal(id, other.id);
	}

	public String getId() {
		return id;
	}

	public String getSource() {
		return source;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getImage() {
		return image;
	}

	public String getGenre() {
		return genre;
	}

	/**
	 * An id without '/' is its own folder, and a null id gives null.
	 */
	public String getFolder() {
		if (id == null)
			return null;
		int slash = id.indexOf('/');
		return slash == -1 ? id : id.substring(0, slash);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// False for -1 even when currentIndex is -1.
		return index == currentIndex && isValidIndex(index);
	}

	/**
	 * The first match wins, so with duplicates the lowest index is returned; -1 when absent.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (AudioItem.isSame(items.get(i), item))
				return i;
		return -1;
	}

	/**
	 * A null uri never matches and gives -1.
	 */
	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (uri != null && uri.equals(items.get(i).getUri()))
				return i;
		return -1;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState state) {
		playerState = state;
	}

	public PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	public void setPlaylistMode(PlaylistMode mode) {
		playlistMode = mode;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	void setSaveMode(PlaylistSaveMode mode) {
		saveMode = mode;
	}

	void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * Moves to the track after the current one and returns false when there is none to play. At
	 * the end of a track, repeat ONE_TRACK stays on it. Shuffle picks another track at random.
	 * Past the last track, only repeat ALL_TRACKS goes back to the first.
	 */
	public boolean moveNext(TrackAdvance advance) {
		int size = items.size();
		if (size == 0)
			return false;
		// Only an AUTOMATIC advance keeps the track under ONE_TRACK; any other advance moves on as
		// below.
		if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		if (playlistMode == PlaylistMode.SHUFFLE && size > 1) {
			// Picks from size-1 slots and shifts past the current one, so the same track never
			// comes twice in a row: with size 4 and current 1, a pick of 0 gives 0 and picks of 1
			// or 2 give 2 or 3. Shuffle ignores the repeat mode and never returns false here.
			int next = random.nextInt(size - 1);
			currentIndex = next >= currentIndex && currentIndex >= 0 ? next + 1 : next;
			return true;
		}
		// Sequential step; a one-track playlist under shuffle also lands here.
		if (currentIndex + 1 < size) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	// Moves to the track before the current one; before the first, repeat ALL_TRACKS goes to the last.
	public boolean movePrevious() {
		int size = items.size();
		if (size == 0)
			return false;
		if (currentIndex > 0) {
			// Math.min pulls an index past the end back to the last track: with size 3 and current
			// 7 the result is 2.
			currentIndex = Math.min(currentIndex, size) - 1;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = size - 1;
			return true;
		}
		// At the first track, or with none (-1), the cursor lands on 0 and false is returned.
		currentIndex = 0;
		return false;
	}
}
