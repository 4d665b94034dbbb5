/*
 * Covers the track list's context menu. longPress builds the menu directly and picks an item by
 * its shown title. infoDialog waits for background work with Host.idle() and returns the dialog
 * that ends up on screen. serveStream answers like an ICY stream, so the info for a live track can
 * show the station name and the title and artist parsed from its metadata. The tests also cover
 * sharing, tags for files and assets through ShadowMediaMetadataRetriever, and an asset lookup
 * that is still in flight when the screen rotates.
 */
package com.dalvitix.dev1.radio9jastar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

// The track list's context menu: track info and sharing.
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	@Before
	public void setUp() {
		Host.setUp();
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	// Long-presses a row and selects the context menu item with the given title.
	static void longPress(Activity activity, ListView list, int position, int titleRes) throws Exception {
		// No real long press happens. The menu is built here and given an AdapterContextMenuInfo
		// whose position and id both equal the row index.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position, position));
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Items are matched on the resolved string, so a test survives changes to the wording.
			// The first item with that title is the one selected.
			if (item.getTitle().toString().equals(activity.getString(titleRes))) {
				activity.onContextItemSelected(item);
				return;
			}
		}
		// This is reached when the activity added no such item for that row.
		throw new AssertionError("no menu item " + activity.getString(titleRes));
	}

	static void serveStream(String path) throws Exception {
		Host.serve(path, exchange -> {
			// The metadata is 32 bytes, so it rounds up to a 32-byte block. Any shorter text would
			// be zero-padded up to the next multiple of 16.
			byte[] meta = "StreamTitle='Artist X - Song Y';".getBytes("UTF-8");
			byte[] block = new byte[16 * ((meta.length + 15) / 16)];
			System.arraycopy(meta, 0, block, 0, meta.length);
			exchange.getResponseHeaders().set("icy-name", "Station FM");
			// With icy-metaint 16, every 16 audio bytes are followed by one length byte. That byte
			// counts 16-byte metadata blocks.
			exchange.getResponseHeaders().set("icy-metaint", "16");
			// A length of 0 sends a chunked body, so the response needs no declared size.
			exchange.sendResponseHeaders(200, 0);
			// The first 16 audio bytes, all zero, come before the first metadata slot.
			exchange.getResponseBody().write(new byte[16]);
			// write(int) sends one byte: 32 / 16 = 2 blocks.
			exchange.getResponseBody().write(block.length / 16);
			exchange.getResponseBody().write(block);
			exchange.close();
		});
	}

	static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A hidden field reads as null, so tests can assert that a line was left out.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	static Dialog infoDialog(Activity activity, ListView list, int position) throws Exception {
		longPress(activity, list, position, R.string.audio_context_menu_track_info);
		// Idling lets the lookup finish, so the latest dialog is the info dialog and not the
		// progress dialog.
		Host.idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void liveStreamInfoShowsProgressThenTitleArtistAndStation() throws Exception {
		serveStream("/live");
		Radio22709 activity = Robolectric.buildActivity(Radio22709.class).setup().get();
		longPress(activity, activity.getListView(), 0, R.string.audio_context_menu_track_info);
		// Before idling, only the progress dialog is up.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Host.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Song Y", text(dialog, R.id.title_text));
		assertEquals("Artist X", text(dialog, R.id.artist_text));
		assertEquals("Station FM", text(dialog, R.id.shoutcast_text));
		// The stream has no album, and the year heading is hidden as well as its text.
		assertEquals(null, text(dialog, R.id.album_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
	}

	@Test
	public void anUnreachableStreamShowsTheItemsOwnTitleOnly() throws Exception {
		Radio22709 activity = Robolectric.buildActivity(Radio22709.class).setup().get();
		// Nothing is served for the second stream, so the info falls back to the row's own title.
		Dialog dialog = infoDialog(activity, activity.getListView(), 1);
		assertEquals("Radio 22709 Second", text(dialog, R.id.title_text));
		assertEquals(null, text(dialog, R.id.artist_text));
		assertEquals(null, text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void radio33301StreamInfoAndShare() throws Exception {
		Host.serveText("/listen.pls", "audio/x-scpls", StationListTest.PLS);
		serveStream("/a");
		Radio33301 activity = Robolectric.buildActivity(Radio33301.class).setup().get();
		Host.runStartedServices();
		// Row 0 is the PLS entry /a, which serveStream answers.
		Dialog dialog = infoDialog(activity, activity.getListView(), 0);
		assertEquals("Song Y", text(dialog, R.id.title_text));
		assertEquals("Station FM", text(dialog, R.id.shoutcast_text));

		longPress(activity, activity.getListView(), 1, R.string.audio_context_menu_share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is "Listening to", then the row's title and its URL, here taken from row
		// 1.
		assertEquals("Listening to Radio 33301 B http://radio33301.example:8765/b", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void anAssetFetchRestartedAfterARotationWhileTheListLoads() throws Exception {
		Host.serveText("/listen.pls", "audio/x-scpls", StationListTest.PLS);
		ActivityController<Radio33301> controller = Robolectric.buildActivity(Radio33301.class).setup();
		Host.runStartedServices();
		// Robolectric opens no asset's descriptor and keeps no managed dialog over a rotation, so
		// the asset's fetch in flight and the progress dialog's return are done by hand.
		controller.get().pendingTrackItem = new AudioItem("song.mp3", TrackType.ASSET, "Song", null, null, null, null);
		Bundle state = new Bundle();
		// The pending asset item is saved into the bundle with the rest of the instance state
		// before the old activity is destroyed.
		controller.saveInstanceState(state).pause().stop().destroy();
		Radio33301 rotated = Robolectric.buildActivity(Radio33301.class).setup(state).get();
		// The rotated screen has no playlist yet because its services have not run.
		assertNull(rotated.playlist);
		rotated.showDialog(3);
		Host.idle();
		// The restored lookup cannot read the asset, so a toast reports that the selected item
		// could not be got.
		assertEquals(rotated.getString(R.string.error_could_not_get_selected_item), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void radio22709SharesATrackWithItsTagsAndLink() throws Exception {
		Radio22709 activity = Robolectric.buildActivity(Radio22709.class).setup().get();
		// The arrays run in parallel, one entry per track; the last array gives each track's type.
		activity.playlist = new PlaylistBuilder("Radio22709/tagged", null).withTracks(new String[] { "http://host.example/a.mp3" },
				new String[] { "Song" }, new String[] { "" }, new String[] { "file" }).build();
		// The list is rebuilt so that it shows the playlist that replaced the built one.
		activity.refreshListAdapter(activity.getListView());
		longPress(activity, activity.getListView(), 0, R.string.audio_context_menu_share);
		// The text is the track's title and path, the same format the stream share uses.
		assertEquals("Listening to Song http://host.example/a.mp3",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void fileAndAssetTracksShowTheirTags() throws Exception {
		File file = new File(Host.app().getFilesDir(), "song.mp3");
		// An empty file makes the path exist. The tags come from the shadow, keyed on that path.
		new FileOutputStream(file).close();
		DataSource source = DataSource.toDataSource(file.getPath());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "File Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "File Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Radio22709 activity = Robolectric.buildActivity(Radio22709.class).setup().get();
		activity.playlist = new PlaylistBuilder("Radio22709/files", null).withTracks(new String[] { file.getPath(), "missing.mp3" },
				new String[] { "One", "Two" }, new String[] { "", "" }, new String[] { "file", "asset" }).build();
		activity.refreshListAdapter(activity.getListView());
		Dialog dialog = infoDialog(activity, activity.getListView(), 0);
		assertEquals("File Song", text(dialog, R.id.title_text));
		assertEquals("File Album", text(dialog, R.id.album_text));
		assertEquals("1999", text(dialog, R.id.year_text));

		// The shadow dialogs are reset, so a later check cannot pick up the file's info dialog.
		ShadowDialog.reset();
		longPress(activity, activity.getListView(), 1, R.string.audio_context_menu_track_info);
		Host.idle();
		assertEquals(activity.getString(R.string.error_could_not_get_selected_item), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		AssetFileDescriptor asset = new AssetFileDescriptor(descriptor, 0, file.length());
		// The shadow is keyed on descriptor, offset and length, which must match what
		// AssetTrackInfoTask passes to the retriever.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
		AtomicReference<TrackInfo> found = new AtomicReference<>();
		// The task reports its result through the callback, which stores it for the check after
		// idling.
		new AssetTrackInfoTask(found::set).execute(asset);
		Host.idle();
		assertEquals("Asset Artist", found.get().getArtist());
	}
}
