package com.dalvitix.dev1.radio9jastar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

// Playing a station's tracks through AudioService, and the now-playing controls.
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	static final String MAIN = "http://stream1.radio22709.example:8765/live";
	static final String SECOND = "http://stream2.radio22709.example:8765/live";
	ActivityController<Radio22709> controller;
	Radio22709 activity;
	AudioService service;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		Host.media(MAIN, 5000);
		Host.media(SECOND, 5000);
		service = Host.service(AudioService.class);
		controller = Robolectric.buildActivity(Radio22709.class).setup();
		activity = controller.get();
		Host.runStartedServices();
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	String title() {
		return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
	}

	String time() {
		return ((TextView) activity.findViewById(R.id.time_current)).getText().toString();
	}

	boolean shows(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		Host.runStartedServices();
	}

	@Test
	public void aFreshStartPlaysTheFirstTrackAndCountsTheTime() {
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Radio 22709 Main", title());
		assertTrue(shows(R.id.pause));
		assertFalse(shows(R.id.play));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("0:03", time());
	}

	@Test
	public void pauseBlinksTheTimePlayResumesStopClears() throws Exception {
		click(R.id.pause);
		assertEquals(PlayerState.Paused, service.getPlayerState());
		assertTrue(shows(R.id.play));
		boolean blinked = false;
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			blinked |= activity.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE;
		}
		assertTrue(blinked);
		click(R.id.play);
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals(MAIN, service.getCurrentItem().getUri());
		assertTrue(shows(R.id.time_current));
		click(R.id.stop);
		assertEquals(PlayerState.Stopped, service.getPlayerState());
		assertEquals("0:00", time());
		assertEquals("", title());
		assertTrue(shows(R.id.play));
	}

	@Test
	public void aTappedRowPlaysAndTheEndMovesOnByTheChosenModes() throws Exception {
		shadowOf(activity.getListView()).performItemClick(1);
		Host.runStartedServices();
		assertEquals(SECOND, service.getCurrentItem().getUri());
		assertEquals("Radio 22709 Second", title());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(PlayerState.Stopped, service.getPlayerState());

		Menu menu = Host.optionsMenu(activity);
		Host.select(activity, menu, R.id.repeat_mode_all);
		shadowOf(activity.getListView()).performItemClick(1);
		Host.runStartedServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		assertEquals(MAIN, service.getCurrentItem().getUri());
		assertEquals(PlayerState.Playing, service.getPlayerState());

		Host.select(activity, menu, R.id.repeat_mode_single);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		assertEquals(MAIN, service.getCurrentItem().getUri());

		Host.select(activity, menu, R.id.repeat_mode_off);
		Host.select(activity, menu, R.id.shuffle_mode_on);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		assertEquals(SECOND, service.getCurrentItem().getUri());

		Host.select(activity, menu, R.id.stop);
		Host.runStartedServices();
		assertEquals(PlayerState.Stopped, service.getPlayerState());
	}

	@Test
	public void aPlayerErrorIsShownAsTheTitle() throws Exception {
		ShadowMediaPlayer.addException(DataSource.toDataSource(SECOND), new java.io.IOException("no stream"));
		shadowOf(activity.getListView()).performItemClick(1);
		Host.runStartedServices();
		assertEquals("Unable to play Radio 22709 Second", title());
		assertEquals(PlayerState.Stopped, service.getPlayerState());
	}

	@Test
	public void playbackGoesOnAfterTheScreenIsClosed() throws Exception {
		controller.pause().stop().destroy();
		Host.runStartedServices();
		assertTrue(shadowOf(Host.app()).getBoundServiceConnections().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertTrue(service.getPosition() >= 2000);
	}
}
