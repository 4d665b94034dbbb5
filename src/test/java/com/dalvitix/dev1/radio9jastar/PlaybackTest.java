/*
 * Runs the Radio22709 screen against the real AudioService under Robolectric. setUp registers
 * 5-second shadow media for both stream addresses, builds and resumes the activity, and runs the
 * intents it starts, so each test begins with the first track playing. Tests then click views,
 * select menu items or tap rows, pump the started services and advance the main looper's clock.
 * Advancing the clock is what moves playback forward and ends tracks. Each test then reads back
 * the service's state and the screen's texts and visibility.
 */
package com.dalvitix.dev1.radio9jastar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

// Playing a station's tracks through AudioService, and the now-playing controls.
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * The station's two streams in row order: MAIN plays first and sits in row 0, SECOND is row 1.
	 */
	static final String MAIN = "http://stream1.radio22709.example:8765/live";
	static final String SECOND = "http://stream2.radio22709.example:8765/live";
	ActivityController<Radio22709> controller;
	Radio22709 activity;
	AudioService service;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// Each address lasts 5000 ms in the shadow player, which the end-of-track tests rely on.
		Host.media(MAIN, 5000);
		Host.media(SECOND, 5000);
		service = Host.service(AudioService.class);
		controller = Robolectric.buildActivity(Radio22709.class).setup();
		activity = controller.get();
		// Runs the service intents the screen started while being created, which is what starts
		// playback.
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
		// Clicks may start AudioService with a command, so the started intents are run before
		// anything is checked.
		Host.runStartedServices();
	}

	@Test
	public void aFreshStartPlaysTheFirstTrackAndCountsTheTime() {
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Radio 22709 Main", title());
		assertTrue(shows(R.id.pause));
		assertFalse(shows(R.id.play));
		// Three seconds of clock give "0:03" in TimeFormatter's m:ss form.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("0:03", time());
	}

	@Test
	public void pauseBlinksTheTimePlayResumesStopClears() throws Exception {
		click(R.id.pause);
		assertEquals(PlayerState.Paused, service.getPlayerState());
		assertTrue(shows(R.id.play));
		boolean blinked = false;
		// Four half-second steps span two blinker periods, so at least one step should catch the
		// time hidden.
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
		// Stopping must clear both the time and the title, and offer play again.
		assertEquals("0:00", time());
		assertEquals("", title());
		assertTrue(shows(R.id.play));
	}

	// The middle of a button as the screen draws it: its fill's lightness, and the share of
	// pixels far lighter or darker than the fill (the button's word).
	float[] drawn(int id, boolean pressed) {
		// Sets the pressed state, draws the whole window into a bitmap, then samples a square one
		// third of the button's height on a side, centred across and starting one third down.
		View button = activity.findViewById(id);
		button.setPressed(pressed);
		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		int[] at = new int[2];
		button.getLocationInWindow(at);
		int side = button.getHeight() / 3;
		int[] pixels = new int[side * side];
		shot.getPixels(pixels, 0, side, at[0] + (button.getWidth() - side) / 2, at[1] + side, side, side);
		Map<Integer, Integer> counts = new HashMap<>();
		for (int pixel : pixels)
			counts.merge(pixel, 1, Integer::sum);
		// The most common colour in the square is taken to be the fill.
		int fill = counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
		int word = 0;
		for (int pixel : pixels)
			word += Math.abs(lightness(pixel) - lightness(fill)) > 0.3f ? 1 : 0;
		return new float[] {lightness(fill), word / (float) pixels.length};
	}

	static float lightness(int color) {
		// Weighted lightness on a 0 to 1 scale; for example, white gives (0.299 + 0.587 + 0.114) *
		// 255 / 255 = 1, and pure red gives 0.299.
		return (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "xxhdpi")
	public void theControlsShowTheirWordsAndDarkenWhilePressed() throws Exception {
		for (int id : new int[] {R.id.pause, R.id.stop, R.id.play}) {
			// Play shows only while paused, so the loop pauses before checking it.
			if (id == R.id.play)
				click(R.id.pause);
			assertTrue(shows(id));
			float[] normal = drawn(id, false), pressed = drawn(id, true);
			// Both states need over 5% word pixels, and pressing must lower the fill's lightness
			// by more than 0.05.
			assertTrue(normal[1] > 0.05f && pressed[1] > 0.05f);
			assertTrue(pressed[0] < normal[0] - 0.05f);
		}
	}

	@Test
	public void aTappedRowPlaysAndTheEndMovesOnByTheChosenModes() throws Exception {
		shadowOf(activity.getListView()).performItemClick(1);
		Host.runStartedServices();
		assertEquals(SECOND, service.getCurrentItem().getUri());
		assertEquals("Radio 22709 Second", title());

		// Six seconds pass the 5-second end with repeat off, and SECOND is the last row, so
		// playback stops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(PlayerState.Stopped, service.getPlayerState());

		Menu menu = Host.optionsMenu(activity);
		// With repeat all, the end of the last row wraps around to the first.
		Host.select(activity, menu, R.id.repeat_mode_all);
		shadowOf(activity.getListView()).performItemClick(1);
		Host.runStartedServices();
		// 5.5 s covers one 5-second track plus some slack.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		assertEquals(MAIN, service.getCurrentItem().getUri());
		assertEquals(PlayerState.Playing, service.getPlayerState());

		// Repeat single plays MAIN again instead of moving on.
		Host.select(activity, menu, R.id.repeat_mode_single);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		assertEquals(MAIN, service.getCurrentItem().getUri());

		Host.select(activity, menu, R.id.repeat_mode_off);
		// With shuffle on and repeat off, the next track must differ from the current one, and
		// with two rows that can only be SECOND.
		Host.select(activity, menu, R.id.shuffle_mode_on);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		assertEquals(SECOND, service.getCurrentItem().getUri());

		Host.select(activity, menu, R.id.stop);
		Host.runStartedServices();
		assertEquals(PlayerState.Stopped, service.getPlayerState());
	}

	// Taps the shuffle indicator of a screen whose shuffle is on, then the repeat indicator round
	// its three modes.
	static void shuffleOffAndRepeatRound(View.OnClickListener screen, Supplier<Playlist> playlist) {
		// A bare view carrying the indicator's id is handed to onClick, so no layout is needed.
		View box = new View(Host.app());
		box.setId(R.id.indicator_shuffle_box);
		screen.onClick(box);
		assertEquals(PlaylistMode.SEQUENTIAL, playlist.get().getPlaylistMode());
		box.setId(R.id.indicator_repeat_box);
		// Expects repeat to start at OFF and cycle through ONE_TRACK and ALL_TRACKS back to OFF.
		for (RepeatMode mode : new RepeatMode[] { RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF }) {
			screen.onClick(box);
			assertEquals(mode, playlist.get().getRepeatMode());
		}
	}

	@Test
	public void theIndicatorsToggleShuffleAndCycleRepeat() {
		View box = new View(activity);
		box.setId(R.id.indicator_shuffle_box);
		activity.onClick(box);
		assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
		// The Supplier reads the playlist again after each click, so screens that replace it can
		// share this check.
		shuffleOffAndRepeatRound(activity, () -> activity.playlist);
	}

	@Test
	public void aPlayerErrorIsShownAsTheTitle() throws Exception {
		// The shadow player throws for SECOND's source, so the service must stop and show the
		// failure instead of playing.
		ShadowMediaPlayer.addException(DataSource.toDataSource(SECOND), new java.io.IOException("no stream"));
		shadowOf(activity.getListView()).performItemClick(1);
		Host.runStartedServices();
		assertEquals("Unable to play Radio 22709 Second", title());
		assertEquals(PlayerState.Stopped, service.getPlayerState());
	}

	@Test
	public void playbackGoesOnAfterTheScreenIsClosed() throws Exception {
		// Destroying the screen unbinds it, and the service must keep playing with no bound
		// connections left.
		controller.pause().stop().destroy();
		Host.runStartedServices();
		assertTrue(shadowOf(Host.app()).getBoundServiceConnections().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(PlayerState.Playing, service.getPlayerState());
		// Two seconds of clock after the screen closed must have moved the position by at least
		// 2000 ms.
		assertTrue(service.getPosition() >= 2000);
	}
}
