/*
 * Checks Playlist navigation, identity and lookup directly, and PlaylistBuilder's expansion of an
 * m3u served by Host. It also checks, through started intents, how Radio33301_PlaylistManager
 * handles a cancel and its saved files. The manager's results are read from its broadcasts, as the
 * action suffix after MANAGER plus the STATUS extra.
 */
package com.dalvitix.dev1.radio9jastar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

// The rules of playlists, their builder and their saved files.
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	static final String MANAGER = "com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.";

	@Before
	public void setUp() {
		Host.setUp();
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	/**
	 * Three tracks a, b and c titled A, B and C with empty descriptions; the third is an asset and
	 * the others are files.
	 */
	static Playlist three(String id) {
		return new PlaylistBuilder(id, null).withTracks(new String[] { "a.mp3", "b.mp3", "c.mp3" },
				new String[] { "A", "B", "C" }, new String[] { "", "", "" }, new String[] { "file", "file", "asset" }).build();
	}

	@Test
	public void moveNextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = three("Radio/one");
		playlist.setCurrentIndex(1);
		// From index 1 an automatic move reaches 2; at the end with repeat off, neither kind of
		// move goes further and the index stays at 2.
		assertTrue(playlist.moveNext(TrackAdvance.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		assertFalse(playlist.moveNext(TrackAdvance.AUTOMATIC));
		assertFalse(playlist.moveNext(TrackAdvance.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());

		// One-track repeat keeps index 2 when a track ends, but a manual move from the last track
		// still fails.
		playlist.setRepeatMode(RepeatMode.ONE_TRACK);
		assertTrue(playlist.moveNext(TrackAdvance.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		assertFalse(playlist.moveNext(TrackAdvance.MANUAL));

		// Repeat all wraps both ways: 2 forward to 0, then 0 back to 2.
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		assertTrue(playlist.moveNext(TrackAdvance.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.movePrevious());
		assertEquals(2, playlist.getCurrentIndex());

		playlist.setRepeatMode(RepeatMode.OFF);
		playlist.setCurrentIndex(0);
		assertFalse(playlist.movePrevious());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleAlwaysPicksAnotherTrack() {
		Playlist playlist = three("Radio/one");
		playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
		playlist.setCurrentIndex(2);
		// Thirty moves give a repeat many chances to show; each must land on a valid index
		// different from the one before.
		for (int i = 0; i < 30; i++) {
			int before = playlist.getCurrentIndex();
			assertTrue(playlist.moveNext(TrackAdvance.AUTOMATIC));
			assertNotEquals(before, playlist.getCurrentIndex());
			assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
		}
	}

	@Test
	public void identityLookupAndFolder() {
		Playlist playlist = three("Radio22709/one");
		// The same id means the same playlist even for separately built objects, and null never
		// matches.
		assertTrue(playlist.isSamePlaylist(three("Radio22709/one")));
		assertFalse(playlist.isSamePlaylist(three("Radio33301/one")));
		assertFalse(playlist.isSamePlaylist(null));
		Playlist.resetComparison();
		assertTrue(playlist.contentEquals(three("Radio22709/one")));
		Playlist.resetComparison();
		// An empty playlist with the same id is not equal in content.
		assertFalse(playlist.contentEquals(new PlaylistBuilder("Radio22709/one", null).build()));
		// Lookup by item needs both the uri and the title to match, while lookup by string uses
		// the uri alone.
		assertEquals(1, playlist.indexOf(new AudioItem("b.mp3", TrackType.FILE, "B", "", null, null, null)));
		assertEquals(-1, playlist.indexOf(new AudioItem("b.mp3", TrackType.FILE, "Other", "", null, null, null)));
		assertEquals(2, playlist.indexOf("c.mp3"));
		assertEquals(-1, playlist.indexOf("d.mp3"));
		// The folder is the part of the id before the slash.
		assertEquals("Radio22709", playlist.getFolder());
		assertTrue(playlist.getItem(2).isAsset());
		// Index 3 is past the end and gives null rather than throwing.
		assertNull(playlist.getItem(3));
	}

	@Test
	public void anM3uExpandsIntoItsStreams() throws Exception {
		// The m3u holds a titled entry, a blank line and an untitled entry; the blank line yields
		// no item.
		Host.serveText("/list.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Morning\nhttp://x.example/m\n\nhttp://x.example/n\n");
		Playlist playlist = new PlaylistBuilder("Radio/m3u", null).withTracks(new String[] { "http://radio33301.example:8765/list.m3u" },
				new String[] { "Station" }, new String[] { "desc" }, new String[] { "playlist" }).build();
		// Two streams result: the #EXTINF title names the first, and the untitled one takes the
		// station's own title.
		assertEquals(2, playlist.size());
		assertEquals("Morning", playlist.getItem(0).getTitle());
		assertEquals("Station", playlist.getItem(1).getTitle());
		assertEquals("http://x.example/n", playlist.getItem(1).getUri());
		assertTrue(playlist.getItem(1).getType().isLiveStream());
	}

	@Test
	public void aCancelBeforeTheExpansionIsReportedOnce() {
		// A current playlist is set so that EXPAND has something to work on.
		Radio33301_PlaylistManager.setCurrentPlaylist(three("Radio33301/x"));
		Radio33301_PlaylistManager manager = Host.service(Radio33301_PlaylistManager.class);
		// The cancel goes through onStartCommand and the expansion is run directly, so the cancel
		// is certain to come first.
		manager.onStartCommand(new Intent(MANAGER + "action.CANCEL", null, Host.app(), Radio33301_PlaylistManager.class), 0, 1);
		manager.onHandleIntent(new Intent(MANAGER + "action.EXPAND", null, Host.app(), Radio33301_PlaylistManager.class));
		// Exactly one ERROR broadcast must be sent, and the stored status must record the
		// cancelled expansion.
		assertEquals(Arrays.asList("broadcast.ERROR"), Host.broadcasts(MANAGER));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio33301_PlaylistManager.readStatus(Host.app()));
	}

	/**
	 * Writes the saved file with NOW replaced by a timestamp age ms in the past, or leaves it as
	 * it is when content is null. It then runs a LOAD with a 60-second maximum age.
	 */
	static List<Intent> load(String content, long age) throws Exception {
		if (content != null)
			try (FileOutputStream out = Host.app().openFileOutput("Radio33301_playlist.json", 0)) {
				out.write(content.replace("NOW", Long.toString(System.currentTimeMillis() - age)).getBytes("UTF-8"));
			}
		Intent intent = new Intent(MANAGER + "action.LOAD", null, Host.app(), Radio33301_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.FILENAME", "Radio33301_playlist.json");
		intent.putExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.MAX_AGE_MILLISECS", 60000L);
		Host.app().startService(intent);
		Host.runStartedServices();
		// Returns every broadcast since the test began; status reads only the last one.
		return shadowOf(Host.app()).getBroadcastIntents();
	}

	static String status(List<Intent> broadcasts) {
		Intent last = broadcasts.get(broadcasts.size() - 1);
		// Gives, for example, "broadcast.PLAYLIST_NOT_LOADED STALE", or "null" after the space
		// when no STATUS extra was sent.
		return last.getAction().substring(MANAGER.length()) + " " + last.getStringExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.STATUS");
	}

	@Test
	public void savedFilesFreshStaleBrokenMissingOrAbsent() throws Exception {
		String file = "{\"timestamp\": NOW, \"playlist\": {\"id\": \"Radio33301/x\", \"items\": [{\"uri\": \"http://x.example/a\", \"type\": \"LIVE\", \"title\": \"A\"}]}}";
		// With no file yet the result is NOT_FOUND. A 1-second-old file is under the 60-second
		// limit and loads, while a 120-second-old one is STALE.
		assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", status(load(null, 0)));
		assertEquals("broadcast.PLAYLIST_LOADED null", status(load(file, 1000)));
		assertEquals(Arrays.asList("A"), Arrays.asList(Radio33301_PlaylistManager.getCurrentPlaylist().getItem(0).getTitle()));
		assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", status(load(file, 120000)));
		// Unparseable JSON and JSON without a playlist both end as PLAYLIST_NOT_LOADED with status
		// LOADING.
		assertEquals("broadcast.PLAYLIST_NOT_LOADED LOADING", status(load("{not json", 0)));
		assertEquals("broadcast.PLAYLIST_NOT_LOADED LOADING", status(load("{\"timestamp\": NOW}", 0)));
	}
}
