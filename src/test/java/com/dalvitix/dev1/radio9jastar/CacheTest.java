/*
 * Drives AudioCacheService and FileDownloader through real start intents under Robolectric, with
 * Host serving the song over HTTP. Each test starts intents and lets Host.runStartedServices pump
 * them and the main looper. It then checks the statuses the cache listener recorded, the cache's
 * state, the files on disk and the broadcast action suffixes. setUp must call Host.setUp before
 * fetching the service, so each test gets fresh services and an empty request log.
 */
package com.dalvitix.dev1.radio9jastar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// The track cache (download, cancel, delete, save and load), FileDownloader and SetRingtoneService.
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	static final String SONG = "http://radio33301.example:8765/song.mp3";
	/**
	 * Broadcast action prefixes. Host.broadcasts cuts them off, leaving suffixes such as
	 * DOWNLOADED or CANCELLED.
	 */
	static final String CACHE = "com.dalvitix.dev1.radio9jastar.AudioCache.broadcast.";
	static final String DOWNLOADER = "com.dalvitix.dev1.radio9jastar.FileDownloader.broadcast.";
	/**
	 * Filled by the listener set in setUp, in the order the statuses change.
	 */
	final List<CacheStatus> statuses = new ArrayList<>();
	AudioCacheService cache;

	@Before
	public void setUp() {
		Host.setUp();
		cache = Host.service(AudioCacheService.class);
		// Recording every status lets a test check the exact sequence, not just the final state.
		cache.cache.setListener((path, status) -> statuses.add(status));
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	static void start(String action, String uri) {
		// Builds the cache's action from a suffix such as DOWNLOAD or DELETE, and targets the
		// service explicitly so Host can find it by class name.
		Intent intent = new Intent("com.dalvitix.dev1.radio9jastar.AudioCache.action." + action, null, Host.app(), AudioCacheService.class);
		intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI", uri);
		Host.app().startService(intent);
	}

	void download() throws Exception {
		// The song is served as audio/mpeg, unlike the HTML answer the refusal test uses.
		Host.serveText("/song.mp3", "audio/mpeg", "ID3 song data");
		start("DOWNLOAD", SONG);
		Host.runStartedServices();
	}

	@Test
	public void aDownloadFillsTheCacheOnce() throws Exception {
		download();
		assertEquals(Arrays.asList(CacheStatus.QUEUED, CacheStatus.DOWNLOADING, CacheStatus.DOWNLOADED), statuses);
		assertTrue(cache.isCached(SONG));
		assertEquals("ID3 song data", new String(java.nio.file.Files.readAllBytes(new File(cache.getFilePath(SONG)).toPath())));
		assertTrue(Host.broadcasts(CACHE).contains("DOWNLOADED"));
		// A second download of the same address must be answered from the cache with
		// ALREADY_IN_CACHE, and the server log must still hold a single request.
		start("DOWNLOAD", SONG);
		Host.runStartedServices();
		assertTrue(Host.broadcasts(CACHE).contains("ALREADY_IN_CACHE"));
		assertEquals(1, Host.requests.size());
	}

	@Test
	public void anHtmlAnswerIsRefused() throws Exception {
		// An HTML body, such as a login page, must not be stored as audio; the entry ends in ERROR
		// and no file is cached.
		Host.serveText("/song.mp3", "text/html; charset=utf-8", "<html>login</html>");
		start("DOWNLOAD", SONG);
		Host.runStartedServices();
		assertEquals(CacheStatus.ERROR, cache.getStatus(SONG));
		assertFalse(cache.isCached(SONG));
		assertTrue(Host.broadcasts(CACHE).contains("ERROR"));
	}

	@Test
	public void aCancelStopsTheDownload() throws Exception {
		// requested opens once the first chunk is on the wire; cancelled holds the handler back
		// until the test has sent its cancel.
		CountDownLatch requested = new CountDownLatch(1);
		CountDownLatch cancelled = new CountDownLatch(1);
		Host.serve("/song.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			// The first chunk is written and flushed before the latch opens, so the download has
			// started and is still open when the cancel arrives.
			exchange.getResponseBody().write(new byte[70000]);
			exchange.getResponseBody().flush();
			requested.countDown();
			try {
				cancelled.await(10, TimeUnit.SECONDS);
				exchange.getResponseBody().write(new byte[70000]);
			} catch (Exception ignored) {
			}
			exchange.close();
		});
		start("DOWNLOAD", SONG);
		// The downloader's intent is kept aside and started by hand, so the test can cancel while
		// the download is still running; the cache's own intents are run at once.
		Host.idle();
		Intent fetch = null;
		for (Intent intent; (intent = shadowOf(Host.app()).getNextStartedService()) != null; )
			if (intent.getComponent().getClassName().endsWith("FileDownloader"))
				fetch = intent;
			else
				cache.onStartCommand(intent, 0, 1);
		FileDownloader downloader = Host.service(FileDownloader.class);
		downloader.onStartCommand(fetch, 0, 1);
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		// Waits until the cache reports DOWNLOADING, so the cancel hits a running download rather
		// than a queued one.
		while (cache.getStatus(SONG) != CacheStatus.DOWNLOADING)
			Host.idle();
		cache.cancelDownload(SONG);
		// cancelDownload starts the downloader again; delivering that intent as start id 2 must
		// leave it stopped by itself.
		downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 2);
		assertTrue(shadowOf(downloader).isStoppedBySelf());
		downloader.onDestroy();
		// The server is let go only now, so the rest of the body meets a download that was already
		// cancelled.
		cancelled.countDown();
		// Polls for up to 10 seconds, pumping the main looper every 20 ms, until the downloader
		// has broadcast CANCELLED twice.
		for (long end = System.currentTimeMillis() + 10000; Collections.frequency(Host.broadcasts(DOWNLOADER), "CANCELLED") < 2
				&& System.currentTimeMillis() < end; Thread.sleep(20))
			Host.idle();
		Host.idle();
		assertEquals(CacheStatus.CANCELLED, cache.getStatus(SONG));
		assertFalse(Host.broadcasts(DOWNLOADER).contains("DOWNLOADED"));
		// No partial file may remain at the cache path.
		assertFalse(new File(cache.getFilePath(SONG)).exists());
	}

	@Test
	public void aCancelAfterTheDownloadEndedChangesNothing() throws Exception {
		download();
		// A cancel sent straight to FileDownloader after the file is complete must neither
		// broadcast ERROR nor change the cached status.
		Intent cancel = new Intent("com.dalvitix.dev1.radio9jastar.FileDownloader.action.CANCEL", null, Host.app(), FileDownloader.class);
		cancel.putExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI", SONG);
		Host.app().startService(cancel);
		Host.runStartedServices();
		assertFalse(Host.broadcasts(DOWNLOADER).contains("ERROR"));
		assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(SONG));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		download();
		File file = new File(cache.getFilePath(SONG));
		start("DELETE", SONG);
		Host.runStartedServices();
		assertFalse(file.exists());
		assertFalse(cache.isCached(SONG));
		assertTrue(Host.broadcasts(CACHE).contains("DELETED"));
	}

	@Test
	public void aSavedCacheLoadsBack() throws Exception {
		download();
		String path = cache.getFilePath(SONG);
		// SAVE_CACHE and LOAD_CACHE carry no address because they act on the whole cache.
		Host.app().startService(new Intent("com.dalvitix.dev1.radio9jastar.AudioCache.action.SAVE_CACHE", null, Host.app(), AudioCacheService.class));
		Host.runStartedServices();
		assertTrue(Host.broadcasts(CACHE).contains("SAVED"));
		// Empties the in-memory cache as a restart would, so only the saved file can bring the
		// entry back with the same path and status.
		cache.cache = new AudioCacheMap();
		assertFalse(cache.isCached(SONG));
		Host.app().startService(new Intent("com.dalvitix.dev1.radio9jastar.AudioCache.action.LOAD_CACHE", null, Host.app(), AudioCacheService.class));
		Host.runStartedServices();
		assertTrue(Host.broadcasts(CACHE).contains("LOADED"));
		assertTrue(cache.isCached(SONG));
		assertEquals(path, cache.getFilePath(SONG));
		assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(SONG));
	}

	static void setRingtone(String path) {
		Intent intent = new Intent(Host.app(), SetRingtoneService.class);
		// The track travels as an AudioItem extra and the ringtone kind as RingtoneManager's
		// notification type.
		intent.putExtra("com.dalvitix.dev1.radio9jastar.SetRingtoneService.AUDIO_ITEM",
				new AudioItem(path, TrackType.FILE, "Chime", null, null, null, null));
		intent.putExtra("com.dalvitix.dev1.radio9jastar.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		Host.app().startService(intent);
	}

	@Test
	public void aTrackBecomesTheNotificationSound() throws Exception {
		File file = new File(Host.app().getFilesDir(), "chime.mp3");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("chime".getBytes());
		}
		// A real file must give a single RINGTONE_SET and leave a default notification sound set
		// in the settings.
		setRingtone(file.getPath());
		Host.runStartedServices();
		assertEquals(Arrays.asList("RINGTONE_SET"), Host.broadcasts("com.dalvitix.dev1.radio9jastar.SetRingtoneService."));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_NOTIFICATION));

		// A path with no file behind it must add ERROR after the earlier RINGTONE_SET.
		setRingtone(new File(Host.app().getFilesDir(), "missing.mp3").getPath());
		Host.runStartedServices();
		assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), Host.broadcasts("com.dalvitix.dev1.radio9jastar.SetRingtoneService."));
	}
}
