/*
 * Shows one radio playlist as a list and drives the bound audio service with play, pause, stop,
 * previous and next commands while mirroring its state. onCreate either builds the playlist from
 * resource arrays or, for expandable playlists, asks the playlist manager service to load a JSON
 * file, whose broadcasts later fill the list. onStart binds the service and registers three
 * receivers; onStop saves, unbinds and unregisters them. The receivers and callbacks share
 * playlist, audioService, seekBar, timeCurrentView and statusText with this class and call its
 * package-private methods. Context menu entries set sounds, share, or open a track info dialog
 * after a background lookup.
 */
package com.dalvitix.dev1.radio9jastar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio22709 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Registered in onStart and unregistered and nulled in onStop; the null value is what lets the
	 * next onStart register it again.
	 */
	private Radio22709$PlaylistManagerReceiver playlistReceiver;
	private PlaylistLoadTask loadTask;
	private View trackInfoView;

	/**
	 * Track info dialog contents, written to and read back from the instance state bundle so the
	 * dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before the progress dialog is shown and saved under
	 * GettingTrackInfo.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand;
	 * also gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh start without saved state; refreshListAdapter then may start track 0
	 * once and clears it.
	 */
	boolean initialLoad;
	private boolean retainingConfig;
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, then cleared.
	 */
	private Parcelable listState;
	private MenuItem refreshItem;
	/**
	 * Remembers a showRefreshing request made before the options menu created refreshItem;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh action; set from playlistExpandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to list positions to form playlist indices in the click and context menu handlers.
	 */
	private int listOffset;

	/**
	 * Playlist shown in the list; replaced by the playlist manager receiver after a load or
	 * expansion, and compared with the service's playlist by isPlayingPlaylist.
	 */
	Playlist playlist;
	PendingTask pendingTask;

	SeekBar seekBar;
	/**
	 * Looked up lazily by the setters; onStop nulls seekBar and trackTitleView so they are found
	 * again.
	 */
	TextView timeCurrentView;

	private TextView trackTitleView;

	private ImageView backgroundImage;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Last text given to setTrackTitle, saved as StatusText and compared with the no-track string
	 * to decide whether the title may be blanked.
	 */
	String statusText;
	/**
	 * Null until the service connection supplies it and again after onDestroy; callers here check
	 * it for null before use.
	 */
	AudioService audioService;
	private Radio22709$AudioServiceReceiver audioReceiver;
	boolean cacheServiceBound;
	AudioCacheService audioCacheService;
	private Radio22709$SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Theme index, -1 until onCreate reads it from ThemeHelper.
	 */
	int themeIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	PlaybackType playerType = PlaybackType.STREAM;

	/**
	 * Single Toast reused by showToast, which only swaps its text before showing it again.
	 */
	private Toast toast = null;

	/**
	 * bound is read as a live connection and bindRequested as a bindService call already made;
	 * onStart binds only when both are false, playTrack whenever bound is false, and onStop clears
	 * both.
	 */
	boolean bound = false;
	boolean bindRequested = false;

	/**
	 * The first three gate context menu sound entries, shareAllowed the context menu share entry
	 * and shareEnabled the options menu share action; none is changed in this class.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareEnabled = false;

	boolean resumePending = false;

	/**
	 * Created with the activity, so runnables posted from onPrepareDialog run on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation read once in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	private ServiceConnection audioConnection = new AudioConnection(this);

	private ServiceConnection cacheConnection = new PlaylistConnection(this);

	private static boolean sEnabled = true;

	private static ThemeImageResolver themeResolver = new ThemeImageResolver();

	/**
	 * Blinks the elapsed time while paused; started and stopped by the audio receiver and the
	 * playlist receiver.
	 */
	TextBlinker timeBlinker = new TextBlinker(new ProgressCallback(this));
	/**
	 * Posted on timeCurrentView one second after updateNowPlaying while the service plays.
	 */
	Runnable progressUpdater = new ProgressUpdater(this);


	/**
	 * Builds the listening_to text for an item: the title followed by whichever of artist, album
	 * and year exist in parentheses, plus the URI when the item has a link; with no title the URI
	 * alone is used. For example title Song, artist A and year 1999 give Song (A, 1999). A null
	 * item, or one with neither title nor URI, still yields listening_to formatted with an empty
	 * string.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String description = "";

		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					description = title + " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum)
							description += ", " + album;

						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasAlbum) {
						description += album;

						if (hasYear)
							description += ", " + year;
					} else if (hasYear)
						description += year;

					description += ")";
				} else
					description = title;

				// The link is appended only after a title; the no-title branch already uses the
				// URI itself.
				if (item.hasLink()) {
					if (description.length() > 0)
						description += " ";

					description += item.getUri();
				}
			} else {
				String file = item.getUri();
				if (file != null && file.length() > 0)
					description = item.getUri();
				else
					description = "";
			}
		} else
			description = "";


		return getString(R.string.listening_to, description);
	}


	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid
	 * and the item is not a live stream, then passes the item, playlist folder and type to
	 * SetRingtoneService; each failed check shows its own long toast. A ringtone, unlike a
	 * notification or alarm sound, also needs a telephony device. type must be one of the three
	 * RingtoneManager types, since ringtoneTypeName throws for others.
	 */
	private void setAsRingtone(int position, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.getType().isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					else if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalvitix.dev1.radio9jastar.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dalvitix.dev1.radio9jastar.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.dalvitix.dev1.radio9jastar.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();

	}


	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAge as the
	 * MAX_AGE_MILLISECS extra; onCreate sends one day, or 0 when the track info dialog was open.
	 * Results arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.dalvitix.dev1.radio9jastar.Radio22709.PlaylistManager.action.LOAD", null, this, Radio22709_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.FILENAME", "Radio22709_playlist.json");
		intent.putExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}


	/**
	 * Creates the adapter on first use or hands the existing one the current playlist, then
	 * restores the scroll position saved by saveListPosition. On a fresh start it plays track 0
	 * when the service is idle or active on another playlist. A null listView does nothing, and
	 * initialLoad is cleared only once playlist and service are both present, so a later call can
	 * still autoplay.
	 */
	void refreshListAdapter(ListView listView)
	{
		if (listView != null) {
			if (getListAdapter() == null)
				setListAdapter(new AudioListAdapter(this, playlist, R.layout.audio_list_row_radio22709));
			else {
				AudioListAdapter adapter = (AudioListAdapter)getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int listPosition = settings.getInt(sPrefsKeyListIndex, 0);
				int listTop = settings.getInt(sPrefsKeyListTop, 0);
				getListView().setSelectionFromTop(listPosition, listTop);
			}

			if (initialLoad && playlist != null && audioService != null) {
				boolean sameFile = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isActive() && !sameFile))
					playTrack(0);

				initialLoad = false;
			}
		}
	}


	/**
	 * Applies the mode to both the activity's and the service's playlist so they agree, then
	 * stores it under PLAYLIST_MODE in the shared AudioActivity preferences; a null or empty
	 * message shows no toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMessage)
	{
		if (playlist != null)
			playlist.setPlaylistMode(mode);

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.setPlaylistMode(mode);

		SharedPreferences settings = getSharedPreferences("com.dalvitix.dev1.radio9jastar.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);

	}


	/**
	 * Same flow as setPlaylistMode for repeat mode, except that the service itself receives the
	 * mode rather than its playlist.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.setRepeatMode(mode);

		SharedPreferences settings = getSharedPreferences("com.dalvitix.dev1.radio9jastar.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}


	/**
	 * Creates the shared toast lazily with empty text; a null or empty message is ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}


	/**
	 * Shows pause and hides play only when playing is true and the service plays this screen's
	 * playlist; otherwise play is shown and pause hidden. Each button is looked up once and
	 * skipped if the layout lacks it.
	 */
	void updatePlayButtons(boolean playing)
	{
		final boolean streamIsPlaying = playing && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {
			if (streamIsPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null) {
			if (streamIsPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}


	// True when the given address has already been downloaded to the cache.
	boolean isCached(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}


	/**
	 * Makes the track current, hands the playlist to the service with autoplay off and sends a
	 * play command carrying TRACK_INDEX. Nothing is sent when the item or service is null, though
	 * the playlist index has already changed. getListAdapter must be non-null here, since getItem
	 * is called on it without a check.
	 */
	void playTrack(int track)
	{
		if (playlist != null)
			playlist.setCurrentIndex(track);

		AudioItem item = (AudioItem)getListAdapter().getItem(track);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.TRACK_INDEX", track);
			startService(intent);

			// Clearing the cached view also makes updateNowPlaying set the title from the service
			// again, because it only does so when trackTitleView is null.
			trackTitleView = null;
			if (!bound) {
				bindRequested = true;
				// Before the first connection the play intent doubles as the bind intent, and
				// updateNowPlaying is left for after binding.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else
				updateNowPlaying();
		}
	}


	// Makes the service playlist follow the given playlist, keeping the current track when it is the same list.
	void synchronizePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist targetPlaylist = audioService.getPlaylist();
			if (targetPlaylist != null) {
				Playlist.resetComparison();
				// When the service's list differs in content from the activity's playlist and is
				// not the same playlist as newPlaylist, the method returns without touching the
				// service.
				if (!targetPlaylist.contentEquals(playlist)) {
					if (!targetPlaylist.isSamePlaylist(newPlaylist))
						return;

					int currentTrack = targetPlaylist.getCurrentIndex();
					// Recovers the playing track's index in the new list: the service's index is
					// kept if it still points at the item being played, otherwise the current item
					// is looked up by identity and then by URI. -1 results when nothing matches,
					// and an invalid index leaves newPlaylist's index as it was.
					if (currentTrack == -1 || !AudioItem.isSame(targetPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							currentTrack = newPlaylist.indexOf(current);
							if (currentTrack == -1)
								currentTrack = newPlaylist.indexOf(current.getUri());
						} else
							currentTrack = -1;
					}
					if (newPlaylist.isValidIndex(currentTrack))
						newPlaylist.setCurrentIndex(currentTrack);
				}
				// Runs whenever the service had a playlist, even when the index search was
				// skipped.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}


	void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(text);

	}

	/**
	 * Records the text in statusText even when the view is missing, so it is saved and compared
	 * later.
	 */
	void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);

	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		String result = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}


	/**
	 * Builds a playlist with this screen's id, mode and owner but without resources, stores it as
	 * the manager's current playlist and asks the manager to fill it from the four resource
	 * arrays, save it, and report PLAYLIST_EXPANDED; the refresh spinner runs until then. If the
	 * builder returns null a toast is shown and the list is refreshed with the existing playlist.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev1.radio9jastar.Radio22709.PlaylistManager.action.EXPAND", null,
																 getApplicationContext(), Radio22709_PlaylistManager.class);

		Playlist newPlaylist = new PlaylistBuilder(this)
			.withId("Radio22709/radio_playlist_246658_214224_22709")
			.withSaveMode(PlaylistSaveMode.AUTOMATIC)
			.withMode(getPlaylistMode())
			.withRepeatMode(RepeatMode.OFF)
			.withOwner(this.getClass().getName())
			.build();
		if (newPlaylist != null) {
			Radio22709_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.FILES_RES_ID", R.array.Radio22709_track_files);
			intent.putExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio22709_track_titles);
			intent.putExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio22709_track_descriptions);
			intent.putExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio22709_track_types);
			intent.putExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.FILENAME", "Radio22709_playlist.json");
			intent.putExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshing();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}


	/**
	 * Prefers the activity playlist's mode, then the service's, and falls back to SEQUENTIAL when
	 * neither exists.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode mode;

		if (playlist != null)
			mode = playlist.getPlaylistMode();
		else if (audioService != null)
			mode = audioService.getPlaylistMode();
		else
			mode = PlaylistMode.SEQUENTIAL;
		return mode;
	}

	/**
	 * Stores the first visible row and its top offset, read back by refreshListAdapter through
	 * setSelectionFromTop, plus the player state and current index when a playlist exists. Uses
	 * the activity's own preferences, not the shared AudioActivity file.
	 */
	private void saveListPosition()
	{
		int listIndex = getListView().getFirstVisiblePosition();
		View currentItem = getListView().getChildAt(0);
		int listTop = currentItem == null ? 0 : currentItem.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt(sPrefsKeyListIndex, listIndex);
				editor.putInt(sPrefsKeyListTop, listTop);
				if (playlist != null) {
					editor.putString(sPrefsKeyPlayerState, playlist.getPlayerState().name());
					editor.putInt(sPrefsKeyCurrentTrack, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}


	/**
	 * Gate used by the receivers and controls: true only when the service is connected and its
	 * playlist is the same playlist as this screen's.
	 */
	final boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}


	// True unless the device reports that it has no telephony.
	private boolean isPhoneDevice()
	{
		boolean result = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			result = false;

		return result;
	}

	/**
	 * While the service is started, uses its now-playing text (ignoring the no-track placeholder)
	 * plus the current item's link; otherwise describes the playlist's current item with
	 * buildTrackLabel. If both yield nothing, the text becomes listening_to with the app name.
	 */
	private Intent createShareIntent()
	{
		String text = "";
		if (audioService != null && audioService.isStarted()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				text = getString(R.string.listening_to, trackTitle);

			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasLink()) {
				if (text.length() > 0)
					text += " ";
				text += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1)
			text = buildTrackLabel(playlist.getCurrentItem());

		if (text.length() == 0)
			text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeIndex));

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}
	
	/**
	 * Keys in the activity's own preferences, written by saveListPosition.
	 */
	private static final String sPrefsKeyListIndex = "listIndex";
	private static final String sPrefsKeyListTop = "listTop";
	private static final String sPrefsKeyPlayerState = "playerState";
	private static final String sPrefsKeyCurrentTrack = "currentTrack";
	
	/**
	 * Swaps the refresh action for an indeterminate progress view; before the options menu exists
	 * the request is parked in progressPending.
	 */
	private void showRefreshing()
	{
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	
	/**
	 * Also drops a parked request, so no spinner appears after the work has already finished.
	 */
	final void hideRefreshing()
	{
		if (refreshItem != null)
			refreshItem.setActionView(null);

		progressPending = false;
	}


	/**
	 * Sets the time visible again after stopping the blinker; nothing happens before the time view
	 * has been looked up.
	 */
	void stopTimeBlink()
	{
		if (timeBlinker != null && timeCurrentView != null) {
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}


	void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}


	void startTimeBlink()
	{
		if (timeBlinker != null)
			timeBlinker.start();
	}

	
	/**
	 * Does nothing unless the service plays this screen's playlist. Sets the title only when the
	 * view reference was cleared, shows the position or 0:00 when the position is -1 or the
	 * service is not started, schedules progressUpdater one second later while playing, and
	 * updates the buttons.
	 */
	final void updateNowPlaying()
	{
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isStarted()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int pos = audioService.getPosition();
				if (pos != -1)
					setTimeText(TimeFormatter.format(pos));
				else
					setTimeText("0:00");

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}


	/**
	 * Sets the activity's playlist as the manager's current playlist, then sends the SAVE action
	 * naming the same JSON file used by loads and expansions.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev1.radio9jastar.Radio22709.PlaylistManager.action.SAVE", null,
																 this, Radio22709_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.FILENAME", "Radio22709_playlist.json");
		Radio22709_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		// ActivityHooks is notified before super, which may finish the activity.
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}


	/**
	 * Play resends the playlist to the service with the current index (0 without a playlist);
	 * pause and stop send commands only when connected. Previous and next go to the service while
	 * it plays this playlist, otherwise they only move the local index and redraw the list. The
	 * shuffle box toggles SEQUENTIAL and SHUFFLE; the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS
	 * and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			final int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					// PLAYER_TYPE 3 is the same value onStart binds with.
					intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.PLAYER_TYPE", 3);
					startService(intent);
					Analytics.trackEvent("Radio", "Play", "Radio22709");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			} else if (viewId == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.movePrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.moveNext(TrackAdvance.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			} else if (viewId == R.id.indicator_shuffle_box) {
				PlaylistMode current = getPlaylistMode();
				if (current == PlaylistMode.SEQUENTIAL)
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (viewId == R.id.indicator_repeat_box) {
				// Without a playlist the cycle starts from OFF, so the first tap sets ONE_TRACK.
				RepeatMode repeat = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (repeat) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}

			}
		}
	}


	// Context menu group ids
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_STREAM = 11;
	private static final int GROUP_BACKGROUND_DOWNLOAD = 12;
	private static final int GROUP_STOP_DOWNLOAD = 13;
	private static final int GROUP_PLAY_FILE = 14;
	private static final int GROUP_PLAY_ASSET = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_DOWNLOAD = 18;
	private static final int GROUP_DELETE_DOWNLOAD = 19;

	
	/**
	 * Item ids are list positions set in onCreateContextMenu, so listOffset is added to get the
	 * playlist index; an id of -1 or an unknown group goes to the superclass. Every handled group
	 * returns true even when its action was skipped for a disabled feature or a missing playlist
	 * or service.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
	{
		boolean result = false;
		int itemId = menuItem.getItemId();
		if (itemId != -1) {
			// With listOffset 0, the row at position 4 maps to track 4.
			int trackNumber = listOffset + itemId;
			switch (menuItem.getGroupId()) {
				case GROUP_RINGTONE:
					if (ringtoneAllowed)
						setAsRingtone(trackNumber, RingtoneManager.TYPE_RINGTONE);
					result = true;
					break;
				case GROUP_NOTIFICATION:
					if (notificationAllowed)
						setAsRingtone(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
					result = true;
					break;
				case GROUP_ALARM:
					if (alarmAllowed)
						setAsRingtone(trackNumber, RingtoneManager.TYPE_ALARM);
					result = true;
					break;
				case GROUP_SHARE:
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackNumber);
							if (item != null) {
								String text = buildTrackLabel(item);
								if (text.length() == 0)
									text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeIndex));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}
					result = true;
					break;
				case GROUP_STREAM:
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackNumber);
						// Live streams and non-downloadable items are skipped; a connected cache
						// service downloads directly, otherwise an intent starts it with AUTOPLAY
						// true.
						if (item != null && item.isDownloadable() && !item.getType().isLiveStream()) {
							if (audioCacheService != null)
								audioCacheService.download(item.getUri(), false, true);
							else {
								Intent intent = new Intent("com.dalvitix.dev1.radio9jastar.AudioCache.action.DOWNLOAD", null,
																					 getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI", item.getUri());
								intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.AUTOPLAY", true);
								startService(intent);
							}
							Analytics.trackEvent("Radio", "Play", "Radio22709");
						}
					}
					result = true;
					break;
				case GROUP_BACKGROUND_DOWNLOAD:
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackNumber);
						if (item != null && item.isDownloadable() && !item.getType().isLiveStream()) {
							if (audioCacheService != null)
								audioCacheService.download(item.getUri(), false, false);

							else {
								Intent intent = new Intent("com.dalvitix.dev1.radio9jastar.AudioCache.action.DOWNLOAD", null,
																					 getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI", item.getUri());
								intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					result = true;
					break;
				case GROUP_STOP_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(trackNumber);
						if (item != null)
							audioCacheService.cancelDownload(item.getUri());
					}
					result = true;
					break;
				case GROUP_PLAY_FILE:
					playTrack(trackNumber);
					Analytics.trackEvent("Radio", "Play", "Radio22709");
					result = true;
					break;
				case GROUP_PLAY_ASSET:
					playTrack(trackNumber);
					Analytics.trackEvent("Radio", "Play", "Radio22709");
					result = true;
					break;
				case GROUP_PAUSE:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(trackNumber)) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					result = true;
					break;
				case GROUP_STOP:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(trackNumber)) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					result = true;
					break;
				case GROUP_DOWNLOAD:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						// For the track this playlist is currently playing, the player is released
						// before the cached size is reset to 0; other tracks only get the reset,
						// and the list redraws when anything changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							audioService.releasePlayer();

							if (audioCacheService != null) {
								audioCacheService.setSize(playlist.getItemUri(trackNumber), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setSize(playlist.getItemUri(trackNumber), 0);
							changed = true;
						}
						if (changed) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					result = true;
					break;
				case GROUP_DELETE_DOWNLOAD:
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackNumber);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.getUri());
							} else {
								Intent intent = new Intent("com.dalvitix.dev1.radio9jastar.AudioCache.action.DELETE", null,
																					 getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI", item.getUri());
								startService(intent);
							}
						}
					}
					result = true;
					break;
				case GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackNumber);
						if (item != null) {
							trackInfoItem = item;
							// Showing the progress dialog makes onPrepareDialog start the info
							// lookup for trackInfoItem.
							showDialog(TRACK_INFO_PROGRESS_ID);
						}
					}
					result = true;
					break;
				default:
					result = super.onContextItemSelected(menuItem);
					break;
			}
		} else
			result = super.onContextItemSelected(menuItem);

		return result;
	}



	/**
	 * Inflates the radio controls into the stub, wires the buttons, applies the theme and restores
	 * dialog and title state. The playlist then comes from one of three paths: a manager load for
	 * expandable playlists, a direct build from the resource arrays with an immediate list refresh
	 * otherwise, or, while the manager is already loading or expanding, only the spinner until its
	 * broadcast arrives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated layout keep its own id.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
			else {
				TextView trackTitle = (TextView)view.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// A color ColorParser rejects leaves the layout's own text color.
					try {
						int textColor = ColorParser.parse("#e3e3e3");
						trackTitle.setTextColor(textColor);
					}
					catch (IllegalArgumentException ignored) {}
				}
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);


		Analytics.init(this);

		if (themeIndex == -1)
			themeIndex = ThemeHelper.getThemeIndex(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setBackgroundImage(actionBar, false, themeResolver.getImageResId(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeIndex);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageUtils.setImage(backgroundImage, getResources(), R.drawable.radio22709_background_image);


		// Set when the track info dialog or its lookup was active before recreation, which makes
		// the load pass maxAge 0.
		boolean infoWasVisible = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			infoWasVisible = showingTrackInfo;
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				infoWasVisible = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start may autoplay track 0 in refreshListAdapter.
		initialLoad = savedInstanceState == null;
		if (!Radio22709_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio22709_track_types, R.array.Radio22709_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 0L;
				if (!showingTrackInfo && !infoWasVisible)
					maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				playlist = new PlaylistBuilder(this)
					.withId("Radio22709/radio_playlist_246658_214224_22709")
					.withResources(this, R.array.Radio22709_track_files, R.array.Radio22709_track_titles,
								R.array.Radio22709_track_descriptions, R.array.Radio22709_track_types)
					.withSaveMode(PlaylistSaveMode.AUTOMATIC)
					.withMode(getPlaylistMode())
					.withRepeatMode(RepeatMode.OFF)
					.withOwner(getClass().getName())
					.build();

				refreshListAdapter(listView);
			}
		} else {
			// Restored state already holds these flags; only a fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio22709_track_types, R.array.Radio22709_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio22709_PlaylistManager.isExpanding(this))
				showRefreshing();

		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHooks.onCreate(this);

		StartupHelper.run(this);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

	}


	/**
	 * Builds the menu only for a valid playlist index; each item's id is the list position, which
	 * onContextItemSelected turns back into a track number. The header falls back to a generic
	 * title when the item is null, and the ringtone entry also needs a telephony device.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int trackNumber = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(trackNumber)) {
			AudioItem item = playlist.getItem(trackNumber);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
	
			if (ringtoneAllowed) {
				if (isPhoneDevice())
					menu.add(GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
				menu.add(GROUP_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
	
			if (alarmAllowed)
				menu.add(GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
	
			if (shareAllowed)
				menu.add(GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
		}
	}


	/**
	 * TRACK_INFO_PROGRESS_ID starts the info lookup in onPrepareDialog; TRACK_INFO_DIALOG_ID shows
	 * the trackInfo fields.
	 */
	private static final int ERROR_DIALOG_ID = 0;
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int TRACK_INFO_PROGRESS_ID = 3;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new PositiveListener(this))
					.setOnCancelListener(new CancelListener(this));
				dialog =  builder.create();
				break;
			}
			case TRACK_INFO_PROGRESS_ID: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new ProgressCancelListener(this));
				dialog = progress;
				break;
			}
			case ERROR_DIALOG_ID:
				dialog = CommonDialog.create(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}


	/**
	 * The share provider gets an intent built now, so it describes the track as of menu creation.
	 * The refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
	 * is applied once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				provider.setShareIntent(createShareIntent());
			}
		} else
			menu.removeItem(R.id.share);

		ThemeHelper.inflateCommonMenu(inflater, menu);

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshing();

		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	
	/**
	 * Cancels any running info task and drops the service and background image references;
	 * unbinding and receiver removal already happen in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		ActivityHooks.onDestroy(this);
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}


	/**
	 * Plays the clicked row's track; a negative index after adding the offset is ignored.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		int trackNumber = listOffset + position;
		if (trackNumber >= 0) {
			playTrack(trackNumber);
			Analytics.trackEvent("Radio", "Play", "Radio22709");
		}

		super.onListItemClick(listView, view, position, id);
	}


	/**
	 * Refresh saves the scroll position first so refreshListAdapter can restore it after the
	 * expansion. Shuffle items leave handled false, so they also reach ThemeHelper and possibly
	 * the superclass; repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				Analytics.trackEvent("Radio", "Refresh", "Radio22709");
				Analytics.logEvent("Radio", "Refresh", null);
				handled = true;
				break;
			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (!handled && !ThemeHelper.handleMenuItem(this, item))
			result = super.onOptionsItemSelected(item);
		else
			result = true;

		return result;
	}
	
	/**
	 * Saves the list position each time the screen is left and clears retainingConfig.
	 */
	@Override
	protected void onPause()
	{
		ActivityHooks.onPause(this);
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}
	
	
	/**
	 * For the info dialog, each of artist, album, year, Shoutcast and description shows its
	 * heading, rule and text only when the value is non-empty and hides all three otherwise; a
	 * missing title shows a placeholder. For the progress dialog, it starts a stream, asset or URI
	 * info task for trackInfoItem and keeps it in trackInfoTask so onDestroy can cancel it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));

				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}

				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so it runs after the current layout pass rather than
							// immediately.
							scrollView.post(new ScrollRunnable(this, scrollView));
						}
					}


				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == TRACK_INFO_PROGRESS_ID) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					InfoCallback callback = new InfoCallback(this, item);
					StreamInfoTask loader = new StreamInfoTask(callback);
					trackInfoTask = loader;
					String address = item.getUri();
					loader.execute(address);
				} else {
					InfoCallback callback = new InfoCallback(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask loader = new AssetTrackInfoTask(callback);
						trackInfoTask = loader;
						try {
							String path = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// Asset paths are relative to the playlist folder when it has one:
							// folder a and file b.mp3 open a/b.mp3.
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;

							AssetFileDescriptor afd = getAssets().openFd(path);
							loader.execute(afd);
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new ErrorRunnable(this, item));
						}
					} else {
						UriTrackInfoTask loader = new UriTrackInfoTask(callback);
						trackInfoTask = loader;
						loader.execute(item.getUri());
					}
				}
			} else {
				// Without an item nothing can be fetched, so a callback is posted and the failure
				// logged.
				if (handler != null)
					handler.post(new NoItemRunnable(this));
				Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}

		} else if (id == ERROR_DIALOG_ID)
			CommonDialog.prepare(dialog);

	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	
	/**
	 * For expandable playlists, reads the manager's last status: EXPANDED triggers a new
	 * expansion, SAVED a load with maxAge of one day, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Radio22709_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	/**
	 * The list state is held until onResume applies it to the list view.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityHooks.onResume(this);
	}
	

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list scroll, the pending info item, the info dialog fields and scroll offset, the
	 * refresh flags and the title text under the keys that onCreate and onRestoreInstanceState
	 * read back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	
	/**
	 * Binds to the audio service unless a bind is live or pending, registers the audio, ringtone
	 * and playlist receivers each only if not already registered, and refreshes the now-playing
	 * display. onStop undoes each step, so the two must stay paired.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		ActivityHooks.onStart(this);
		ThemeHelper.updateTheme(getSupportActionBar(), themeIndex);
		playerType = PodcastPreferences.getPlaybackType(this);
		if (!bound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dalvitix.dev1.radio9jastar.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.PLAYER_TYPE", 3);
			// PLAYER_TYPE 3 matches the value the play button sends.
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev1.radio9jastar.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev1.radio9jastar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev1.radio9jastar.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev1.radio9jastar.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev1.radio9jastar.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Radio22709$AudioServiceReceiver(this);
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev1.radio9jastar.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev1.radio9jastar.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio22709$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev1.radio9jastar.Radio22709.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev1.radio9jastar.Radio22709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev1.radio9jastar.Radio22709.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev1.radio9jastar.Radio22709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev1.radio9jastar.Radio22709.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio22709$PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		updateNowPlaying();
		Analytics.activityStart(this, "Radio");
	}

	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * loading, unbinds, unregisters the receivers and drops cached view references so they are
	 * looked up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio22709_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// Unbinds when bound or while a bind is pending.
		if (bound || bindRequested) {
			unbindService(audioConnection);
			bound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		// Drops any spinner or parked request, since the playlist receiver that would end it is no
		// longer registered.
		hideRefreshing();

		ActivityHooks.onStop(this);

		Analytics.activityStop(this);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
}
