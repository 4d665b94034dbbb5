/*
 * Checks how the two station screens fill their track lists. Radio22709 builds its rows from
 * built-in arrays. Radio33301 fetches a .pls through Host, expands it, writes a JSON file and
 * reads that file back on the next open. Each test resets Host before it runs and tears it down
 * after. A list only appears once Host.runStartedServices() has run, so each test asserts only
 * after that call.
 */
package com.dalvitix.dev1.radio9jastar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

// The stations' track lists: built from the arrays, or expanded from a .pls, saved and loaded again.
@RunWith(RobolectricTestRunner.class)
public class StationListTest {
	/**
	 * A two-entry PLS. Its titles are what the expanded list must show, and TrackInfoTest serves
	 * the same text.
	 */
	static final String PLS = "[playlist]\nNumberOfEntries=2\nFile1=http://radio33301.example:8765/a\nTitle1=Radio 33301 A\n"
			+ "File2=http://radio33301.example:8765/b\nTitle2=Radio 33301 B\nVersion=2\n";

	@Before
	public void setUp() {
		Host.setUp();
		// Media is registered for the first PLS entry and the Radio22709 main stream, the URLs
		// these screens start from.
		Host.media("http://radio33301.example:8765/a", 60000);
		Host.media("http://stream1.radio22709.example:8765/live", 60000);
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	@Test
	public void radio22709ListsItsTwoStreams() throws Exception {
		Radio22709 activity = Robolectric.buildActivity(Radio22709.class).setup().get();
		Host.runStartedServices();
		assertEquals(Arrays.asList("Radio 22709 Main", "Radio 22709 Second"), Host.rows(activity.getListView()));
		// A built-in stream row is not downloadable.
		assertFalse(activity.playlist.getItem(0).isDownloadable());
		// No refresh item appears, because this list is never fetched.
		assertNull(Host.optionsMenu(activity).findItem(R.id.refresh));
	}

	@Test
	public void radio33301ExpandsOnFirstOpenThenLoadsItsSavedList() throws Exception {
		Host.serveText("/listen.pls", "audio/x-scpls", PLS);
		ActivityController<Radio33301> controller = Robolectric.buildActivity(Radio33301.class).setup();
		Host.runStartedServices();
		assertEquals(Arrays.asList("Radio 33301 A", "Radio 33301 B"), Host.rows(controller.get().getListView()));
		// The first open fetches the .pls exactly once.
		assertEquals(Arrays.asList("/listen.pls"), Host.requests);
		assertTrue(new File(Host.app().getFilesDir(), "Radio33301_playlist.json").isFile());
		controller.pause().stop().destroy();
		// Queued work is run after the teardown, so whatever the first instance left running is
		// finished before the second open.
		Host.runStartedServices();

		// The request log is cleared so that the check below can prove the second open read the
		// saved JSON without fetching.
		Host.requests.clear();
		Radio33301 again = Robolectric.buildActivity(Radio33301.class).setup().get();
		Host.runStartedServices();
		assertEquals(PlaylistStatus.SAVED, Radio33301_PlaylistManager.readStatus(again));
		assertEquals(Arrays.asList("Radio 33301 A", "Radio 33301 B"), Host.rows(again.getListView()));
		assertFalse(Host.requests.contains("/listen.pls"));
	}

	@Test
	public void refreshShowsTheSpinnerUntilTheExpandedListArrivesInTheChosenModes() throws Exception {
		Host.serveText("/listen.pls", "audio/x-scpls", PLS);
		Radio33301 activity = Robolectric.buildActivity(Radio33301.class).setup().get();
		Host.runStartedServices();
		View box = new View(activity);
		box.setId(R.id.indicator_shuffle_box);
		// onClick gets a bare View that carries only the shuffle box id; that is enough to switch
		// shuffle on before the refresh.
		activity.onClick(box);
		Menu menu = Host.optionsMenu(activity);
		Host.select(activity, menu, R.id.refresh);
		// While the refreshed fetch is pending, the refresh item shows a spinner as its action
		// view.
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		Host.runStartedServices();
		assertNull(menu.findItem(R.id.refresh).getActionView());
		// Two fetches: one on the first open and one from the refresh.
		assertEquals(2, Host.requests.stream().filter("/listen.pls"::equals).count());
		// The mode chosen before the refresh survives the new list.
		assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
		PlaybackTest.shuffleOffAndRepeatRound(activity, () -> activity.playlist);
	}

	@Test
	public void aFailedFetchEndsInErrorExpandingAndHidesTheSpinner() throws Exception {
		Host.serve("/listen.pls", exchange -> {
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		Radio33301 activity = Robolectric.buildActivity(Radio33301.class).setup().get();
		// The menu is taken before the services run, so the spinner is checked on the same menu
		// the failure must clear.
		Menu menu = Host.optionsMenu(activity);
		Host.runStartedServices();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio33301_PlaylistManager.readStatus(activity));
		assertNull(menu.findItem(R.id.refresh).getActionView());
		// A failed expansion leaves the list empty.
		assertEquals(0, Host.rows((ListView) activity.getListView()).size());
	}
}
