/*
 * Activity that shows a radio playlist as a list and drives playback through a bound AudioService,
 * with downloads going through AudioCacheService. The playlist is either built straight from
 * resource arrays or, when it is expandable, loaded, expanded and saved by
 * Radio33301_PlaylistManager as Radio33301_playlist.json, with results coming back through
 * broadcasts. Three receivers, registered in onStart and removed in onStop, write service and
 * manager results back into the shared fields playlist, statusText, seekBar and the cached views.
 * Buttons, list clicks and context-menu groups become intents to the service, and
 * isCurrentPlaylist gates which screen updates apply. Shuffle and repeat choices go to shared
 * preferences, and the list scroll position goes to activity preferences on pause.
 */
package com.dalvitix.dev1.radio9jastar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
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

/**
 * Service state lives in audioService, serviceConnected and bindPending, while the screen state
 * lives in playlist and the track info fields, which are saved and restored across re-creation.
 */
public class Radio33301 extends SherlockListActivity implements View.OnClickListener 
{
	// Index of the theme applied to the action bar
	int themeIndex = -1;
	
	private static boolean defaultEnabled = true;
	/**
	 * Shared by all instances; onCreate asks it for the "list" image resource of the action bar.
	 */
	private static ThemeImageResolver themeResolver = new ThemeImageResolver();
	
	/**
	 * Read again from PodcastPreferences in onStart and whenever the service connects.
	 */
	private PlaybackType playbackType = PlaybackType.STREAM;
	
	// Toast.  We only reuse one Toast instance so the user's messages don't stack up.
	// in other words, when the user clicks prev/next/shuffle/etc. several times, 
	// we want to show a single message for the most recently chosen option, not several messages
	// for each option the user selected.
	private Toast toast = null;
	
	// AudioService handles audio playback in the background
	AudioService audioService;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop.
	 */
	boolean serviceConnected = false;
	/**
	 * True from bindService until the connection arrives or onStop. Together with serviceConnected
	 * it keeps onStart from binding twice, and it tells onStop that unbindService is still needed.
	 */
	private boolean bindPending = false;
	
	// AudioCacheService handles track downloads
	AudioCacheService audioCacheService;
	
	// Receives messages from the AudioService in the background
	private Radio33301$AudioServiceReceiver audioServiceReceiver;
	
	// true if the ringtone option is shown in the context menu
	private boolean ringtoneEnabled = false;
	
	// true if the notification sound option is shown in the context menu
	private boolean notificationEnabled = false;
	
	// true if the alarm sound option is shown in the context menu
	private boolean alarmEnabled = false;
	
	// true if the share options are enabled
	private boolean shareEnabled = true;
	
	// true if the share option is put in the options menu
	private boolean shareMenuEnabled = false;
	
	// Views
	SeekBar seekBar;
	/**
	 * Looked up lazily by setTimeText; the position updater and the blinker both use it.
	 */
	TextView timeCurrentView;
	/**
	 * Cached lookup. playTrack and onStop set it to null, and refreshNowPlaying only writes the
	 * title while it is null, so clearing it forces a fresh title.
	 */
	private TextView trackTitleView;
	private View trackInfoView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * True only on a fresh create without saved state. The first time both the playlist and the
	 * service are present, track 0 may be started, and then it is cleared.
	 */
	boolean needsInitialSync;
	boolean active;
	private boolean configRetained;
	boolean hasDisplayedList = false;
	/**
	 * Saved list state from onRestoreInstanceState, applied once in onResume and then dropped.
	 */
	private Parcelable listState;
	/**
	 * Added to a list row position to turn it into a playlist index.
	 */
	private int listOffset;
	/**
	 * Activity's own playlist; manager broadcasts replace it with the manager's current playlist.
	 */
	Playlist playlist;
	PendingTask pendingTask;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private PlaylistLoadTask loadTask;
	/**
	 * True while the track info dialog is up; saved in the instance state so the dialog content
	 * survives re-creation.
	 */
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	String statusText;
	/**
	 * Item whose info is being fetched: set before the progress dialog opens, cleared when the
	 * fetch finishes or is cancelled, and saved in the instance state.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Refresh action item; set only when the options menu keeps it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that a spinner was asked for before the refresh item existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean refreshPending;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the track info description, saved and restored across re-creation.
	 */
	int trackInfoScrollY;
	/**
	 * Decides whether the options menu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the playlist comes from the manager; decides saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Created with the activity and used to post dialog removal and error toasts.
	 */
	private final Handler handler = new Handler();
	private Radio33301$SetRingtoneReceiver setRingtoneReceiver;
	private Radio33301$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	
	// Connection to the AudioService
    private ServiceConnection audioConnection = new ServiceConnection()
	{
		// The binder must be AudioService.LocalBinder, otherwise the cast throws. The flags are
		// updated before any work so later calls see a connected service.
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			audioService = ((AudioService.LocalBinder) service).getService();
			serviceConnected = true;
			bindPending = false;
			if( audioService != null )
			{
				if( needsInitialSync && playlist != null )
				{
					Playlist serviceList = audioService.getPlaylist();
					boolean isSameList = playlist.isSamePlaylist( serviceList );
					// Example: an idle service starts track 0 of this list; a service playing
					// another playlist also switches to track 0 here; a service already playing
					// this list is left alone.
					if( audioService.isIdle() || ( audioService.isActive() && !isSameList ) )
					{
						playTrack( 0 );
					}
					// Cleared after the first check, so a reconnect never restarts playback.
					needsInitialSync = false;
				}
				// Get the playback type in case it changed
				playbackType = PodcastPreferences.getPlaybackType( Radio33301.this );
				// Restores the title, time and buttons from the service's current state.
				refreshNowPlaying();
			}
		}
	
		public void onServiceDisconnected( ComponentName name )
		{
			serviceConnected = false;
			audioService = null;
		}
		
	};
	
	// Connection to the AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			audioCacheService = ((ServiceBinder) service).getService();
			// Refreshes only when the audio service is present, since the now-playing display
			// reads from it.
			if( audioService != null )
			{
				refreshNowPlaying();
			}
		}
	
		public void onServiceDisconnected( ComponentName name )
		{
			audioCacheService = null;
		}
	};
	
	// Toggles the elapsed-time text while playback is paused
	TextBlinker timeBlinker = new TextBlinker( new Runnable()
	{
		// Each call flips the view between VISIBLE and INVISIBLE; stopTimeBlink forces it back to
		// VISIBLE.
		public void run()
		{
			if( timeCurrentView != null )
			{
				timeCurrentView.setVisibility( timeCurrentView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE );
			}
		}
	} );
	
	// This updates the elapsed time as audio plays
    Runnable positionUpdater = new Runnable()
	{
		// Reschedules itself every 1000 ms while the service plays this playlist, and stops as
		// soon as playback stops or another playlist is current.
		public void run()
		{
			if( audioService != null && isCurrentPlaylist() )
			{
				int position = audioService.getPosition();
				// A position of -1 leaves the previous time text in place.
				if( position != -1 )
				{
					setTimeText( TimeFormatter.format( position ) );
				}
				if( audioService.isPlaying() && timeCurrentView != null )
				{
					timeCurrentView.postDelayed( positionUpdater, 1000 );
				}
			}
		}
	
	};
	
	// Describes an item on the list for a share message
    private String describeItem( AudioItem item )
	{
		// Builds "title (artist, album, year)", leaving out empty parts and adding the link URI
		// when the item has one, and wraps it in the listening_to string. Example: title "Song",
		// artist "A", no album, year "1999" gives "Song (A, 1999)". An empty title falls back to
		// the URI, or to "".
		String description;
		if( item != null )
		{
			description = item.getTitle();
			if( description != null && description.length() > 0 )
			{
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if( hasArtist || hasAlbum || hasYear )
				{
					// Reached only when at least one detail exists, so the parentheses are never
					// empty.
					String details = description + " (";
					if( hasArtist )
					{
						details = details + artist;
						if( hasAlbum )
						{
							details = details + ", " + album;
						}
						if( hasYear )
						{
							details = details + ", " + year;
						}
					}
					else if( hasAlbum )
					{
						details = details + album;
						if( hasYear )
						{
							details = details + ", " + year;
						}
					}
					else if( hasYear )
					{
						details = details + year;
					}
					description = details + ")";
				}
				if( item.hasLink() )
				{
					// The description is already non-empty here because it started from a
					// non-empty title.
					if( description.length() > 0 )
					{
						description = description + " ";
					}
					description = description + item.getUri();
				}
			}
			else
			{
				String uri = item.getUri();
				if( uri != null && uri.length() > 0 )
				{
					description = item.getUri();
				}
				else
				{
					description = "";
				}
			}
		}
		else
		{
			description = "";
		}
		return getString( R.string.listening_to, description );
	}

	// Sets or refreshes the list adapter and restores the saved list position
	void updateListView( ListView listView )
	{
		// Without a list view nothing is set, not even the initial sync.
		if( listView == null )
		{
			return;
		}
		// The adapter is created once; later calls only swap in the current playlist.
		if( getListAdapter() == null )
		{
			setListAdapter( new AudioListAdapter( this, playlist, R.layout.audio_list_row_radio33301 ) );
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) getListAdapter();
			if( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}
		
		// Restores the index and top offset written by saveListPosition, which defaults to the top
		// of the list.
		SharedPreferences preferences = getPreferences( MODE_PRIVATE );
		if( preferences != null )
		{
			int listIndex = preferences.getInt( "listIndex", 0 );
			int listTop = preferences.getInt( "listTop", 0 );
			getListView().setSelectionFromTop( listIndex, listTop );
		}
		// This is the same initial sync as in onServiceConnected; whichever of the playlist and
		// the service arrives second triggers it.
		if( needsInitialSync && playlist != null && audioService != null )
		{
			Playlist serviceList = audioService.getPlaylist();
			boolean isSameList = playlist.isSamePlaylist( serviceList );
			if( audioService.isIdle() || ( audioService.isActive() && !isSameList ) )
			{
				playTrack( 0 );
			}
			needsInitialSync = false;
		}
	}
	
	// Sets the shuffle mode and saves the selection for future use.
	private void setShuffleMode( PlaylistMode mode, String message )
	{
		// The mode is applied to both the activity's playlist and the service's, which may be
		// different objects.
		if( playlist != null )
		{
			playlist.setPlaylistMode( mode );
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if( serviceList != null )
		{
			serviceList.setPlaylistMode( mode );
		}
		// Store the current shuffle mode setting in shared preferences
		SharedPreferences preferences = getSharedPreferences( "com.dalvitix.dev1.radio9jastar.AudioActivity", MODE_PRIVATE );
		SharedPreferences.Editor editor;
		// These are the same preferences file and the same style as in setRepeatMode; the enum
		// name is stored, and commit writes synchronously.
		if( preferences != null )
		{
			editor = preferences.edit();
			if( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}
		if( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}
	
	// Sets the repeat mode and saves the selection for future use.
    private void setRepeatMode( RepeatMode mode, String message )
	{
		// The service, the local playlist and the preferences each get the mode, and each is
		// skipped if missing.
		if( audioService != null )
		{
			audioService.setRepeatMode( mode );
		}
		if( playlist != null )
		{
			playlist.setRepeatMode( mode );
		}
		// Store the current repeat mode setting in shared preferences
		SharedPreferences preferences = getSharedPreferences( "com.dalvitix.dev1.radio9jastar.AudioActivity", MODE_PRIVATE );
		SharedPreferences.Editor editor;
		if( preferences != null )
		{
			editor = preferences.edit();
			if( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}
		if( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}
	
	// Shows a message in the shared Toast
    private void showToast( String message )
	{
		// Empty or null messages show nothing. One Toast is created with empty text and then
		// re-texted, so repeated taps replace the message rather than queue new ones.
		if( message != null && message.length() > 0 )
		{
			if( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}
	
	// Shows the pause button while this playlist is playing, the play button otherwise
    void updatePlayButtons( boolean show )
	{
		// Play and pause are exclusive. Pause shows only when show is true and this playlist is
		// current; for example, show=true while another playlist plays still shows the play
		// button.
		boolean playing = show && isCurrentPlaylist();
		if( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if( playButton != null )
		{
			if( playing )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if( pauseButton != null )
		{
			if( playing )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}
	
	// True if the cached file for the given uri exists
	boolean isCached( String uri )
	{
		// True only with a bound cache service, a non-empty URI and an existing file at the path
		// the service gives.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File( audioCacheService.getFilePath( uri ) ).exists();
	}
	
	// This is a utility method that plays the item at the specified position in the associated playlist
    private void playTrack( int position )
	{
		// Order matters: the index is set, the item is fetched from the adapter, and then the
		// service gets the playlist, is synced and has autoplay turned off before the play intent
		// with TRACK_INDEX is sent.
		if( playlist != null )
		{
			playlist.setCurrentIndex( position );
		}
		AudioItem item = (AudioItem) getListAdapter().getItem( position );
		if( item != null )
		{
			if( audioService != null )
			{
				audioService.setPlaylist( playlist );
				audioService.syncPlaylist();
				audioService.setAutoPlay( false );
				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "com.dalvitix.dev1.radio9jastar.extra.TRACK_INDEX", position );
				startService( intent );
				// Clearing the cached view makes refreshNowPlaying rewrite the title.
				trackTitleView = null;
				// If the service is not connected, it binds with the same intent and the
				// connection callback refreshes the display.
				if( !serviceConnected ) 
				{
					bindPending = true;
					bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
				}
				else
				{
					refreshNowPlaying();
				}
			}
		}
	}
	
	// Hands the given playlist to the service, keeping the service's current track selected in it
	void syncServicePlaylist( Playlist newPlaylist )
	{
		// Hands newPlaylist to the service. When the service's list differs in content from the
		// activity's playlist, the service's current track is carried over if the lists are the
		// same playlist; if they are not the same playlist, nothing is handed over.
		if( audioService != null && newPlaylist != null )
		{
			Playlist activePlaylist = audioService.getPlaylist();
			if( activePlaylist != null )
			{
				// Called before every contentEquals check.
				Playlist.resetComparison();
				// The comparison is against the activity's current playlist, not newPlaylist.
				if( !activePlaylist.contentEquals( playlist ) )
				{
					if( !activePlaylist.isSamePlaylist( newPlaylist ) )
					{
						return;
					}
					int currentTrack = activePlaylist.getCurrentIndex();
					// If the service list's own index no longer points at the playing item, the
					// playing item is searched in newPlaylist, first by item and then by URI.
					if( currentTrack == -1 || !AudioItem.isSame( activePlaylist.getItem( currentTrack ), audioService.getCurrentItem() ) )
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if( currentItem != null )
						{
							currentTrack = newPlaylist.indexOf( currentItem );
							if( currentTrack == -1 )
							{
								currentTrack = newPlaylist.indexOf( currentItem.getUri() );
							}
						}
						else
						{
							currentTrack = -1;
						}
					}
					// An index of -1 or one out of range leaves newPlaylist's current index as it
					// is.
					if( newPlaylist.isValidIndex( currentTrack ) )
					{
						newPlaylist.setCurrentIndex( currentTrack );
					}
				}
				// The new list takes over the service's player state whenever the service already
				// had a list.
				newPlaylist.setPlayerState( audioService.getPlayerState() );
			}
			audioService.setPlaylist( newPlaylist );
			audioService.syncPlaylist();
		}
	}
	
	/**
	 * Always OFF; manager results reset repeat to this.
	 */
	static RepeatMode getDefaultRepeatMode()
	{
		return RepeatMode.OFF;
	}
	
	// This is a utility method that sets a ringtone using the item at the specified position in the associated playlist
    private void setRingtone( int position, int type )
	{
		// The checks run in order: external storage mounted, playlist present, valid index, not a
		// live stream, and telephony for a ringtone. Only if all pass is SetRingtoneService
		// started with the item, the folder and the type.
		if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			if( playlist != null )
			{
				AudioItem item = null;
				if( playlist.isValidIndex( position ) )
				{
					item = playlist.getItem( position );
				}
				if( item != null )
				{
					if( item.getType().isLiveStream() )
					{
						// typeLabel throws IllegalArgumentException for types other than the
						// ringtone, notification and alarm ones. It is only reached here and on the
						// no-storage path.
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, typeLabel( type ) ), Toast.LENGTH_LONG ).show();
					}
					else
					{
						// A ringtone needs telephony support
						if( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE )
						{
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						}
						else
						{
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.dalvitix.dev1.radio9jastar.SetRingtoneService.AUDIO_ITEM", item );
							intent.putExtra( "com.dalvitix.dev1.radio9jastar.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder() );
							intent.putExtra( "com.dalvitix.dev1.radio9jastar.SetRingtoneService.RINGTONE_TYPE", type );
							startService( intent );
						}
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, typeLabel( type ) ), Toast.LENGTH_LONG ).show();
		}
	}
	
	// This is a utility method that loads the playlist
    private void loadPlaylist( long maxAgeMillis )
	{
		// Asks the manager service to load Radio33301_playlist.json no older than maxAgeMillis;
		// the answer comes back as LOADED or NOT_LOADED to PlaylistManagerReceiver.
		Intent intent = new Intent( "com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.action.LOAD", null, this, Radio33301_PlaylistManager.class );
		intent.putExtra( "com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.FILENAME", "Radio33301_playlist.json" );
		intent.putExtra( "com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
	}
	
	// Returns a string describing the type of the audio track.
    // Valid values are Ringtone, Notification sound, and Alarm.
    private String typeLabel( int type )
	{
		String label;
		// Only the three RingtoneManager types have labels.
		switch( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
				label = getString( R.string.ringtone );
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString( R.string.notification_sound );
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString( R.string.alarm_sound );
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return label;
	}
	
	// Sets the title of the current track
	void setTrackTitle( String title )
	{
		// statusText is recorded even when the view is missing, because the receivers compare it
		// and onSaveInstanceState stores it.
		statusText = title;
		if( trackTitleView == null )
		{
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		if( trackTitleView != null )
		{
			trackTitleView.setText( title );
		}
	}
	
	// Sets the elapsed time text
    void setTimeText( String timeText )
	{
		if( timeCurrentView == null )
		{
			timeCurrentView = (TextView) findViewById( R.id.time_current );
		}
		if( timeCurrentView != null )
		{
			timeCurrentView.setText( timeText );
		}
	}
	
	// Stops the time blinking and makes the time text visible
	void stopTimeBlink()
	{
		// The blinker is stopped only when the time view exists.
		if( timeBlinker != null && timeCurrentView != null )
		{
			timeBlinker.stop();
			timeCurrentView.setVisibility( View.VISIBLE );
		}
	}
	
	void startTimeBlink()
	{
		if( timeBlinker != null )
		{
			timeBlinker.start();
		}
	}
	
	// Resets the seek bar and the elapsed time
	void resetPosition()
	{
		// The seek bar is looked up lazily; onStop clears it.
		if( seekBar == null )
		{
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		if( seekBar != null )
		{
			seekBar.setProgress( 0 );
		}
		setTimeText( "0:00" );
	}
	
	// Asks the playlist manager to expand the playlist from the track resources
	final void expandPlaylist()
	{
		// A playlist with only a name and modes becomes the manager's current playlist; the
		// resource array IDs go with the EXPAND intent. SAVE_AFTER_EXPANDING asks for the result
		// to be saved, and the spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
		Intent intent = new Intent( "com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio33301_PlaylistManager.class );
		Playlist playlist = new PlaylistBuilder( this )
			.withName( "Radio33301/radio_playlist_246658_214224_33301" )
			.withSaveMode( PlaylistSaveMode.AUTOMATIC )
			.withMode( getShuffleMode() )
			.withRepeatMode( RepeatMode.OFF )
			.withOwner( getClass().getName() )
			.build();
		if( playlist != null )
		{
			Radio33301_PlaylistManager.setCurrentPlaylist( playlist );
			intent.putExtra( "com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.FILES_RES_ID", R.array.Radio33301_track_files );
			intent.putExtra( "com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio33301_track_titles );
			intent.putExtra( "com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio33301_track_descriptions );
			intent.putExtra( "com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio33301_track_types );
			intent.putExtra( "com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.FILENAME", "Radio33301_playlist.json" );
			intent.putExtra( "com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
			startService( intent );
			showRefreshProgress();
		}
		else
		{
			// If the builder returns null, the list is redrawn with the old playlist.
			Toast.makeText( this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG ).show();
			updateListView( getListView() );
		}
	}
	
	// This is the current shuffle mode (sequential or shuffle)
    final PlaylistMode getShuffleMode()
	{
		// Precedence: the local playlist, then the service's mode, then SEQUENTIAL.
		PlaylistMode shuffleMode;
		if( playlist != null )
		{
			shuffleMode = playlist.getPlaylistMode();
		}
		else if( audioService != null )
		{
			shuffleMode = audioService.getPlaylistMode();
		}
		else
		{
			shuffleMode = PlaylistMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	// Saves the list position and the playlist state
    private void saveListPosition()
	{
		// Stores the first visible row and its top pixel offset; for example, row 5 with its top
		// 20 px above the list gives 5 and -20, which updateListView restores with
		// setSelectionFromTop.
		int listIndex = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt( 0 );
		int listTop = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences preferences = getPreferences( MODE_PRIVATE );
		SharedPreferences.Editor editor;
		if( preferences != null )
		{
			editor = preferences.edit();
			if( editor != null )
			{
				editor.putInt( "listIndex", listIndex );
				editor.putInt( "listTop", listTop );
				// Player state and current track are stored only when a playlist exists.
				if( playlist != null ) 
				{
					editor.putString( "playerState", playlist.getPlayerState().name() );
					editor.putInt( "currentTrack", playlist.getCurrentIndex() );
				}
				editor.commit();
			}
		}
	}
	
	// Returns true if the service is playing from this activity's playlist
    final boolean isCurrentPlaylist()
	{
		// False while unbound or without a playlist; otherwise true only when the service plays
		// the same playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
	}
	
	// Returns true if this device has telephony features
    private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as having telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	// This builds an Intent that can be used to tell others what's playing
    private Intent buildShareIntent()
	{
		// Preference order: the service's now-playing text plus the item link while the service is
		// started, then a description of the playlist's current item, then the app name.
		String shareText = "";
		if( audioService != null && audioService.isStarted() )
		{
			String songName = audioService.getNowPlayingText();
			if( songName != null && songName.length() > 0 && !songName.equals( getString( R.string.no_track ) ) )
			{
				shareText = getString( R.string.listening_to, songName );
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if( audioItem != null && audioItem.hasLink() )
			{
				if( shareText.length() > 0 ) 
				{
					shareText += " ";
				}
				shareText += audioItem.getUri();
			}
		}
		else if( playlist != null && playlist.getCurrentIndex() != -1 )
		{
			shareText = describeItem( playlist.getCurrentItem() );
		}
		if( shareText.length() == 0 )
		{
			// Don't share an empty message
			shareText = getString( R.string.listening_to, ThemeHelper.getAppName( this, themeIndex ) );
		}
		Intent shareIntent = new Intent( Intent.ACTION_SEND );
        shareIntent.setType( "text/plain" );
        shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
        return shareIntent;
	}
	
	// Puts the refresh progress in the refresh menu item.
    // If refreshMenuItem has not yet been set, sets refreshPending to true so the animation will start later.  
    private void showRefreshProgress()
	{
		// Without the menu item yet, the request is remembered in refreshPending.
		if( refreshMenuItem != null )
		{
			refreshMenuItem.setActionView( R.layout.actionbar_indeterminate_progress );
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}
	
	// Removes the refresh progress from the refresh menu item and cancels a pending one.
    final void hideRefreshProgress()
	{
		// Also cancels a remembered request, so a later menu build starts no spinner.
		if( refreshMenuItem != null )
		{
			refreshMenuItem.setActionView( null );
		}
		refreshPending = false;
	}
	
	// Updates the now-playing title, the elapsed time and the play buttons,
	// and starts the position updates while playing.
	final void refreshNowPlaying()
	{
		// Does nothing unless this playlist is the service's. Before the service has started, the
		// time shows 0:00.
		if( audioService != null && isCurrentPlaylist() )
		{
			if( audioService.isStarted() )
			{
				if( trackTitleView == null )
				{
					setTrackTitle( audioService.getNowPlayingText() );
				}
				
				int position = audioService.getPosition();
				if( position != -1 )
				{
					setTimeText( TimeFormatter.format( position ) );
				}
				else
				{
					setTimeText( "0:00" );
				}
				// Starts the once-a-second position updates only while playing.
				if( audioService.isPlaying() && timeCurrentView != null )
				{
					timeCurrentView.postDelayed( positionUpdater, 1000 );
				}
			}
			else
			{
				setTimeText( "0:00" );
			}
			updatePlayButtons( audioService.isPlaying() );
		}
	}
	
	// Asks the playlist manager to save the current playlist
    final void savePlaylist()
	{
		// The manager's current playlist is set before the intent goes out, so the service saves
		// this list.
		Intent intent = new Intent( "com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.action.SAVE", null, this, Radio33301_PlaylistManager.class );
		intent.putExtra( "com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.FILENAME", "Radio33301_playlist.json" );
		Radio33301_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
	}
	
	@Override
	public void onBackPressed()
	{
		// The hook runs before the superclass finishes the activity.
		ActivityHooks.onBackPressed( this );
		super.onBackPressed();
	}

	@Override
	public void onClick( View view )
	{
		if( view != null )
		{
			// Clicks are told apart by view ID.
			int id = view.getId();
			if( id == R.id.play )
			{
				if( audioService != null )
				{
					// Play hands the activity's playlist to the service and sends its current
					// index, or 0 without a playlist.
					audioService.setPlaylist( playlist );
					audioService.syncPlaylist();
					Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra( "com.dalvitix.dev1.radio9jastar.extra.TRACK_INDEX", index );
					intent.putExtra( "com.dalvitix.dev1.radio9jastar.extra.PLAYER_TYPE", 3 );
					startService( intent );
					Analytics.trackEvent( "Radio", "Play", "Radio33301" );
				}
				return;
			}
			else if( id == R.id.pause )
			{
				if( audioService != null )
				{
					// Pause and stop only send the service action, and nothing happens while
					// unbound.
					startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
				}
				return;
			}
			else if( id == R.id.stop )
			{
				if( audioService != null )
				{
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
				return;
			}
			else if( id == R.id.prev )
			{
				// If this playlist is playing, the service moves to the previous track; otherwise
				// only the local selection moves and the rows redraw.
				if( isCurrentPlaylist() )
				{
					startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
				}
				else if( playlist != null )
				{
					playlist.movePrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
			else if( id == R.id.next )
			{
				// Same as prev, but the local move is tagged as a manual advance.
				if( isCurrentPlaylist() )
				{
					startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
				}
				else if( playlist != null )
				{
					playlist.moveNext( TrackAdvance.MANUAL );
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
			else if( id == R.id.indicator_shuffle_box )
			{
				// Toggles between sequential and shuffle and shows a toast for the new mode.
				if( getShuffleMode() == PlaylistMode.SEQUENTIAL )
				{
					setShuffleMode( PlaylistMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				}
				else
				{
					setShuffleMode( PlaylistMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
			}
			else if( id == R.id.indicator_repeat_box )
			{
				// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch( repeatMode )
				{
				case OFF:
					setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the list row and the group id is the action; listOffset turns the row into a
	 * playlist index. Groups 1 to 3 set the ringtone, notification and alarm sounds, group 4 shares, and group 6
	 * fetches track info. Groups 11 and 12 download with and without autoplay, and 13 cancels a
	 * download. Groups 14 and 15 play. Groups 16 and 17 pause or stop, but only when the row is
	 * the service's current track. Group 18 releases the player and resets the download state, and
	 * 19 deletes the cached file. Any other group, or id -1, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected( android.view.MenuItem item )
	{
		boolean result;
		// The item ID is the row position and the group ID is the action; a row ID of -1 goes
		// straight to the superclass.
		int position = item.getItemId();
        if( position != -1 )
        {
            boolean handled = false;
            position = listOffset + position;
            switch( item.getGroupId() )
            {
                case 1:
                	// Groups 1 to 3 count as handled even when the option is disabled, so they
                	// never reach the superclass.
                	if( ringtoneEnabled )
                	{
                		setRingtone( position, RingtoneManager.TYPE_RINGTONE );
                	}
                	handled = true;
                    break;
                    
                case 2:
                	if( notificationEnabled )
                	{
                		setRingtone( position, RingtoneManager.TYPE_NOTIFICATION );
                	}
                    handled = true;
                    break;
                    
                case 3:
                	if( alarmEnabled )
                	{
                		setRingtone( position, RingtoneManager.TYPE_ALARM );
                	}
                    handled = true;
                    break;
                    
                case 4:
                	if( shareEnabled )
                	{
                		Intent shareIntent = null;
                		if( playlist != null )
                    	{
                    		AudioItem audioItem = playlist.getItem( position );
                    		if( audioItem != null )
                    		{
                    			String shareText = describeItem( audioItem );
            	        		if( shareText.length() == 0 )
            	        		{
            	        			shareText = getString( R.string.listening_to, ThemeHelper.getAppName( this, themeIndex ) );
            	        		}
            					shareIntent = new Intent( Intent.ACTION_SEND );
            	                shareIntent.setType( "text/plain" );
            	                shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
                    		}
                    		else
                    		{
                    			Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                    		}
                    	}
                    	else
                    	{
                    		Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    	}
                		if( shareIntent != null )
                		{
                			startActivity( shareIntent );
                		}
                	}
                    handled = true;
                    break;
                    
                case 6:
                    handled = true;
                    if( playlist != null )
                    {
                    	AudioItem audioItem = playlist.getItem( position );
                    	if( audioItem != null )
                    	{
                    		pendingTrackItem = audioItem;
                    		// The progress dialog's onPrepareDialog starts the fetch for
                    		// pendingTrackItem.
                    		showDialog( 3 );
                    	}
                    }
                    break;
                    
                case 11:
                	if( playlist != null )
                    {
                    	AudioItem audioItem = playlist.getItem( position );
                    	// Only downloadable items that are not live streams are fetched. The third
                    	// argument matches the AUTOPLAY extra of the fallback intent: true here,
                    	// false in group 12.
                    	if( audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream() )
                    	{
                    		if( audioCacheService != null )
                    		{
                    			audioCacheService.download( audioItem.getUri(), false, true );
                    		}
                    		else
                        	{
                        		// Without a bound cache service, the same request goes out as a
                        		// DOWNLOAD intent.
                        		Intent intent = new Intent( "com.dalvitix.dev1.radio9jastar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            	intent.putExtra( "com.dalvitix.dev1.radio9jastar.extra.FROM_URI", audioItem.getUri() );
                            	intent.putExtra( "com.dalvitix.dev1.radio9jastar.extra.AUTOPLAY", true );
                            	startService( intent );
                        	}
                    		Analytics.trackEvent( "Radio", "Play", "Radio33301" );
                    	}
                    }
                	handled = true;
                	break;
                
                case 12:
                	if( playlist != null )
                    {
                    	AudioItem audioItem = playlist.getItem( position );
                    	if( audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream() )
                    	{
                    		if( audioCacheService != null )
                    		{
                    			audioCacheService.download( audioItem.getUri(), false, false );
                    		}
                    		else
                        	{
                        		Intent intent = new Intent( "com.dalvitix.dev1.radio9jastar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            	intent.putExtra( "com.dalvitix.dev1.radio9jastar.extra.FROM_URI", audioItem.getUri() );
                            	intent.putExtra( "com.dalvitix.dev1.radio9jastar.extra.AUTOPLAY", false );
                            	startService( intent );
                        	}
                    	}
                    }
                	handled = true;
                	break;
                
                case 13:
                	// Cancel needs a bound cache service; there is no intent fallback.
                	if( playlist != null && audioCacheService != null )
                    {
                    	AudioItem audioItem = playlist.getItem( position );
                    	if( audioItem != null )
                    	{
                    		audioCacheService.cancelDownload( audioItem.getUri() );
                    	}
                    }
                	handled = true;
                	break;
                
                case 14:
                    playTrack( position );
                    Analytics.trackEvent( "Radio", "Play", "Radio33301" );
                    handled = true;
                    break;
                    
                case 15:
                    playTrack( position );
                    Analytics.trackEvent( "Radio", "Play", "Radio33301" );
                    handled = true;
                    break;
                    
                case 16:
                    // Pause and stop apply only when the row is the service's current track in
                    // this playlist.
                    if( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
                    {
                    	audioService.syncPlaylist();
                        audioService.setAutoPlay( false );
                        Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
        				startService( intent );
                    }
                    handled = true;
                    break;
                    
                case 17:
                	if( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
                    {
                    	audioService.syncPlaylist();
                    	audioService.setAutoPlay( false );
                    	Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
        				startService( intent );
                    }
                    handled = true;
                    break;
                    
                case 18:
                	if( audioService != null && playlist != null )
                    {
                		boolean needsUpdate = false;
                		// For the playing row, the player is released before the cached size is
                		// reset to 0. For any other row, only the size is reset, and only with a
                		// cache service bound.
                		if( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
                		{
                			audioService.syncPlaylist();
                			audioService.setAutoPlay( false );
                			audioService.releasePlayer();
                			if( audioCacheService != null )
                    		{
                    			audioCacheService.setSize( playlist.getItemUri( position ), 0 );
                    		}
                			needsUpdate = true;
                		}
                		else if( audioCacheService != null )
                		{
                			audioCacheService.setSize( playlist.getItemUri( position ), 0 );
                			needsUpdate = true;
                		}
                		// Rows redraw only when something changed.
                		if( needsUpdate )
                		{
        					BaseAdapter adapter = (BaseAdapter) getListAdapter();
        					if( adapter != null )
        					{
        						adapter.notifyDataSetChanged();
        					}
                		}
                    }
                	handled = true;
                	break;
                
                case 19:
                	if( playlist != null )
                	{
                		AudioItem audioItem = playlist.getItem( position );
                		if( audioItem != null )
                		{
                			if( audioCacheService != null )
                			{
                				audioCacheService.deleteCachedFile( audioItem.getUri() );
                			}
                			else
                			{
	                			Intent intent = new Intent( "com.dalvitix.dev1.radio9jastar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
	                			intent.putExtra( "com.dalvitix.dev1.radio9jastar.extra.FROM_URI", audioItem.getUri() );
	                			startService( intent );
                			}
                		}
                	}
                	handled = true;
                    break;

                default:
                	handled = false;
                	break;
            }
            if( handled )
            {
                result = true;
            }
            else
            {
                // Unknown groups reach the superclass.
                result = super.onContextItemSelected( item );
            }
        }
        else
        {
            result = super.onContextItemSelected( item );
        }
        return result;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// The layout must be set before any findViewById below.
		super.onCreate( savedInstanceState );
		setContentView( R.layout.audio_list );
		
		// Show the media controls.
		ViewStub musicControlsStub = (ViewStub) findViewById( R.id.music_controls );
		if( musicControlsStub != null )
		{
			// The stub becomes the radio controls; NO_ID keeps the inflated layout's own root ID.
			musicControlsStub.setLayoutResource( R.layout.radio_controls );
			musicControlsStub.setInflatedId( View.NO_ID );
			View musicControlsStubInstance = musicControlsStub.inflate();
			if( musicControlsStubInstance == null )
			{
				musicControlsStub.setVisibility( View.GONE );
			}
			else
			{
				TextView tv = (TextView) musicControlsStubInstance.findViewById( R.id.track_title );
				if( tv != null )
				{
					// If ColorParser rejects the string with IllegalArgumentException, the title
					// keeps its default color.
					try
					{
						tv.setTextColor( ColorParser.parse( "#e3e3e3" ) );
					}
					catch( IllegalArgumentException e )
					{
					}
				}
			}
		}
		
		// Set click listeners for play / pause / stop button so we know what to do when the user clicks each button.
		if( playButton == null )
		{
			// The buttons are looked up once and this activity handles their clicks in onClick.
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if( playButton != null )
		{
			playButton.setOnClickListener( this );
		}
		if( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}
		if( stopButton == null )
		{
			stopButton = (ImageButton) findViewById( R.id.stop );
		}
		if( stopButton != null )
		{
			stopButton.setOnClickListener( this );
		}
		
		Analytics.init( this );
		
		// Set the theme
		if( themeIndex == -1 )
		{
			// The theme index is resolved only while still -1.
			themeIndex = ThemeHelper.getThemeIndex( this );
		}
		ActionBar actionBar = getSupportActionBar();
		if( actionBar != null )
		{
			// Set the action bar background image for the list screen.
			int imageResId = themeResolver.getImageResId( this, "list" );
        	ThemeHelper.setBackgroundImage( actionBar, false, imageResId );
			ThemeHelper.applyTheme( this, actionBar, themeIndex );
		}
		
		ListView listView = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu( listView );
		backgroundImage = (ImageView) findViewById( R.id.background_image );
		if( backgroundImage != null )
		{
			ImageUtils.setImage( backgroundImage, getResources(), R.drawable.radio33301_background_image );
		}
		
		boolean useCachedList = false;
		// Restores the track info dialog state, the title and the menu flags saved by
		// onSaveInstanceState.
		if( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			// An open or pending info dialog sets useCachedList.
			useCachedList = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if( statusText != null )
			{
				setTrackTitle( statusText );
			}
			
			refreshPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		// Only a fresh start may start track 0 automatically.
		needsInitialSync = savedInstanceState == null;
		// While the manager is loading or expanding, its result will arrive by broadcast, so no
		// new request is made.
		if( !Radio33301_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			// An expandable playlist is loaded from the saved file; a saved file at most
			// 24*60*60*1000 = 86,400,000 ms (one day) old is accepted.
			playlistExpandable = Playlist.isExpandable( this, R.array.Radio33301_track_types, R.array.Radio33301_track_files );
			if( playlistExpandable )
			{
				needRefreshAction = true;
				// Load the saved playlist; any age is accepted while track info is being restored.
				loadPlaylist( !showingTrackInfo && !useCachedList ? 24 * 60 * 60 * 1000 : 0 );
			}
			else
			{
				// Otherwise the playlist is built directly from the resource arrays and shown at
				// once.
				playlist = new PlaylistBuilder( this ).withName( "Radio33301/radio_playlist_246658_214224_33301" )
					.withResources( this, R.array.Radio33301_track_files, R.array.Radio33301_track_titles,
							R.array.Radio33301_track_descriptions, R.array.Radio33301_track_types )
					.withSaveMode( PlaylistSaveMode.AUTOMATIC )
					.withMode( getShuffleMode() )
					.withRepeatMode( RepeatMode.OFF )
					.withOwner( getClass().getName() )
					.build();
				updateListView( listView );
			}
		}
		else
		{
			if( savedInstanceState == null )
			{
				// On a fresh start the refresh item still depends on expandability.
				playlistExpandable = Playlist
						.isExpandable( this, R.array.Radio33301_track_types, R.array.Radio33301_track_files );
						needRefreshAction = playlistExpandable;
			}
			// The spinner is restored if an expansion is still running.
			if( Radio33301_PlaylistManager.isExpanding( this ) )
			{
				showRefreshProgress();
			}
		}
		
		// Set the volume control stream so that volume can be controlled appropriately.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
		ActivityHooks.onCreate( this );
		
		StartupHelper.run( this );
		// getDefaultDisplay is read once to record the rotation.
		Display display = ((WindowManager) getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
		if( display != null )
		{
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
	{
		// The row position becomes each item's ID and the group marks the action. Only groups 6,
		// 1, 2, 3 and 4 are added here, and nothing is added for a row outside the playlist.
		super.onCreateContextMenu( menu, v, menuInfo );
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The playlist index is offset from the row, while the menu items keep the raw row, which
        // onContextItemSelected offsets again.
        int index = info.position + listOffset;
        
        if( playlist != null && playlist.isValidIndex( index ) )
        {
        	AudioItem audioItem = playlist.getItem( index );
        	
 		   	if( audioItem != null )
 		   	{
 		   		menu.setHeaderTitle( audioItem.getTitle() );
 		   		menu.add( 6, info.position, 0, R.string.audio_context_menu_track_info );
 		   	}
 		   	else
 		   	{
 		   		menu.setHeaderTitle( R.string.audio_context_menu_title );
 		   	}
 		   	// The ringtone option also needs telephony.
 		   	if( ringtoneEnabled && hasTelephony() )
 		   	{
 		   		menu.add( 1, info.position, 0, R.string.audio_context_menu_ringtone );
 		   	}
 		   	if( notificationEnabled )
 		   	{
 		   		menu.add( 2, info.position, 0, R.string.audio_context_menu_notification_sound );
 		   	}
 		   	if( alarmEnabled )
 		   	{
 		   		menu.add( 3, info.position, 0, R.string.audio_context_menu_alarm_sound );
 		   	}
 		   	if( shareEnabled )
 		   	{
 		   		menu.add( 4, info.position, 0, R.string.audio_context_menu_share );
 		   	}
        }
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;
		// ID 0 is the common dialog, 2 is the track info view and 3 is the progress shown while
		// fetching.
		switch( id )
		{
			case 0:
				dialog = CommonDialog.create( this );
				break;
			case 2:
				LayoutInflater inflater = LayoutInflater.from( this );
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll.
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
				dialog = new AlertDialog.Builder( this )
					.setTitle( R.string.track_info_dialog_title )
					.setView( trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
					{
						// Both OK and cancel stop any running fetch and mark the info as no longer
						// showing.
						public void onClick( DialogInterface dialogInterface, int which )
						{
							if( trackInfoTask != null )
							{
								trackInfoTask.cancel( true );
							}
							trackInfoTask = null;
							showingTrackInfo = false;
						}
					} )
					.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						public void onCancel( DialogInterface dialogInterface )
						{
							if( trackInfoTask != null )
							{
								trackInfoTask.cancel( true );
							}
							trackInfoTask = null;
							showingTrackInfo = false;
						}
					} )
					.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog( this );
				dialog = progressDialog;
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					// Cancelling the progress also drops the pending item, so it is not saved for
					// a retry.
					public void onCancel( DialogInterface dialogInterface )
					{
						if( trackInfoTask != null )
						{
							trackInfoTask.cancel( true );
						}
						trackInfoTask = null;
						pendingTrackItem = null;
					}
				} );
				break;
			default:
				dialog = super.onCreateDialog( id );
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// The share entry is removed unless shareMenuEnabled; otherwise its provider gets a share
		// intent built now.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate( R.menu.radio_list_options_menu, menu );
		if( shareMenuEnabled )
		{
			MenuItem shareMenuItem = menu.findItem( R.id.share );
			if( shareMenuItem != null )
			{
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
				shareActionProvider.setShareHistoryFileName( "share_history.xml" );
				shareActionProvider.setShareIntent( buildShareIntent() );
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}
		ThemeHelper.inflateCommonMenu( inflater, menu );
		// refreshMenuItem is set only when the refresh action is wanted, and a remembered spinner
		// request starts here.
		if( needRefreshAction )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if( refreshPending )
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu( menu );
	}
	
	@Override
	protected void onDestroy()
	{
		// A running info fetch is cancelled, and the background image is cleared so its drawables
		// are no longer referenced.
		ActivityHooks.onDestroy( this );
		super.onDestroy();
		if( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if( backgroundImage != null )
		{
			backgroundImage.setImageDrawable( null );
			backgroundImage.setBackgroundDrawable( null );
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick( ListView listView, View view, int index, long id )
	{
		// A non-negative playlist index starts that track.
		int position = listOffset + index;
		if( position >= 0 )
		{
			playTrack( position );
			Analytics.trackEvent( "Radio", "Play", "Radio33301" );
		}
		super.onListItemClick( listView, view, index, id );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;
		// Items that leave handled false are also offered to ThemeHelper.handleMenuItem and then
		// the superclass.
		switch( item.getItemId() )
		{
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				// Shuffle choices are applied without a toast and leave handled false.
				setShuffleMode( PlaylistMode.SHUFFLE, null );
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode( PlaylistMode.SEQUENTIAL, null );
				break;
			case R.id.repeat_mode_off:
				// Repeat choices apply and count as handled only with a playlist.
				if( playlist != null )
				{
					setRepeatMode( RepeatMode.OFF, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if( playlist != null )
				{
					setRepeatMode( RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if( playlist != null )
				{
					setRepeatMode( RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			case R.id.stop:
				if( audioService != null )
				{
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
				handled = true;
				break;
			case R.id.share:
				startActivity( buildShareIntent() );
				handled = true;
				break;
			// The list position is saved first, so updateListView restores it after the expansion.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				Analytics.trackEvent( "Radio", "Refresh", "Radio33301" );
				Analytics.logEvent( "Radio", "Refresh", null );
				handled = true;
				break;
			default:
				break;
		}
		return handled || ThemeHelper.handleMenuItem( this, item ) || super.onOptionsItemSelected( item );
	}

	@Override
	protected void onPause()
	{
		ActivityHooks.onPause( this );
		super.onPause();
		// The list position and player state are saved on every pause.
		saveListPosition();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		// Dialog 2 is filled from the trackInfo fields. For each of artist, album, year, shoutcast
		// and description, the heading, the divider line and the text are shown or hidden
		// together.
		if( id == 2 )
		{
			if( showingTrackInfo )
			{
				if( trackInfoView != null )
				{
					View view = null;
					TextView textView = null;
					
					textView = (TextView) trackInfoView.findViewById( R.id.title_text );
					if( textView != null )
					{
						// An empty title shows the no-title string.
						if( trackInfoTitle != null && trackInfoTitle.length() > 0 )
						{
							textView.setText( trackInfoTitle );
						}
						else
						{
							textView.setText( getString( R.string.track_has_no_title ) );
						}
					}
					
					view = trackInfoView.findViewById( R.id.artist_heading );
					View lineView = trackInfoView.findViewById( R.id.artist_line );
					textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
					if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
					{
						if( view != null )
						{
							view.setVisibility( View.VISIBLE );
						}
						if( lineView != null )
						{
							lineView.setVisibility( View.VISIBLE );
						}
						if( textView != null )
						{
							textView.setText( trackInfoArtist );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if( view != null )
						{
							view.setVisibility( View.GONE );
						}
						if( lineView != null )
						{
							lineView.setVisibility( View.GONE );
						}
						if( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}
					
					view = trackInfoView.findViewById( R.id.album_heading );
					lineView = trackInfoView.findViewById( R.id.album_line );
					textView = (TextView) trackInfoView.findViewById( R.id.album_text );
					if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
					{
						if( view != null )
						{
							view.setVisibility( View.VISIBLE );
						}
						if( lineView != null )
						{
							lineView.setVisibility( View.VISIBLE );
						}
						if( textView != null )
						{
							textView.setText( trackInfoAlbum );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if( view != null )
						{
							view.setVisibility( View.GONE );
						}
						if( lineView != null )
						{
							lineView.setVisibility( View.GONE );
						}
						if( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}
					
					view = trackInfoView.findViewById( R.id.year_heading );
					lineView = trackInfoView.findViewById( R.id.year_line );
					textView = (TextView) trackInfoView.findViewById( R.id.year_text );
					if( trackInfoYear != null && trackInfoYear.length() > 0 )
					{
						if( view != null )
						{
							view.setVisibility( View.VISIBLE );
						}
						if( lineView != null )
						{
							lineView.setVisibility( View.VISIBLE );
						}
						if( textView != null )
						{
							textView.setText( trackInfoYear );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if( view != null )
						{
							view.setVisibility( View.GONE );
						}
						if( lineView != null )
						{
							lineView.setVisibility( View.GONE );
						}
						if( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}
					
					view = trackInfoView.findViewById( R.id.shoutcast_heading );
					lineView = trackInfoView.findViewById( R.id.shoutcast_line );
					textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
					if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
					{
						if( view != null )
						{
							view.setVisibility( View.VISIBLE );
						}
						if( lineView != null )
						{
							lineView.setVisibility( View.VISIBLE );
						}
						if( textView != null )
						{
							textView.setText( trackInfoShoutcast );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if( view != null )
						{
							view.setVisibility( View.GONE );
						}
						if( lineView != null )
						{
							lineView.setVisibility( View.GONE );
						}
						if( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}
					
					view = trackInfoView.findViewById( R.id.description_heading );
					lineView = trackInfoView.findViewById( R.id.description_line );
					textView = (TextView) trackInfoView.findViewById( R.id.description_text );
					if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
					{
						if( view != null )
						{
							view.setVisibility( View.VISIBLE );
						}
						if( lineView != null )
						{
							lineView.setVisibility( View.VISIBLE );
						}
						if( textView != null )
						{
							textView.setText( trackInfoDescription );
							textView.setVisibility( View.VISIBLE );
							// The scroll is posted so it runs after layout, when scrollTo can take
							// effect.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
							if( scrollView != null )
							{
								scrollView.post( new Runnable()
								{

									public void run()
									{
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								});
							}
						}
					}
					else
					{
						if( view != null )
						{
							view.setVisibility( View.GONE );
						}
						if( lineView != null )
						{
							lineView.setVisibility( View.GONE );
						}
						if( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}
				}
			}
		}
		else if( id == 3 )
		{
			// Dialog 3 starts the fetch for pendingTrackItem: live streams use StreamInfoTask on
			// the URI, assets use AssetTrackInfoTask on an asset file descriptor, and other items
			// use UriTrackInfoTask on the URI.
			final AudioItem audioItem = pendingTrackItem;
			if( audioItem != null )
			{
				if( audioItem.getType().isLiveStream() )
				{
					TrackInfoListener fetchListener = new TrackInfoListener()
					{
						// On completion, the task and pending item are cleared, the progress
						// dialog is removed, and the fields are filled; a null result keeps only
						// the item title. The info dialog then opens.
						public void onTrackInfoFetched( TrackInfo info )
						{
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog( 3 );
							if( info != null )
							{
								trackInfoTitle = info.getTitle();
								trackInfoArtist = info.getArtist();
								trackInfoAlbum = info.getAlbum();
								trackInfoYear = info.getYear();
								trackInfoShoutcast = info.getShoutcast();
								trackInfoDescription = info.getDescription();
							}
							else
							{
								trackInfoTitle = audioItem.getTitle();
								trackInfoArtist = null;
								trackInfoAlbum = null;
								trackInfoYear = null;
								trackInfoShoutcast = null;
								trackInfoDescription = null;
							}
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog( 2 );
						}
					};
					StreamInfoTask streamInfoTask = new StreamInfoTask( fetchListener );
					trackInfoTask = streamInfoTask;
					streamInfoTask.execute( audioItem.getUri() );
				}
				else
				{
					TrackInfoListener fetchListener = new TrackInfoListener()
					{
						public void onTrackInfoFetched( TrackInfo info )
						{
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog( 3 );
							if( info != null )
							{
								trackInfoTitle = info.getTitle();
								trackInfoArtist = info.getArtist();
								trackInfoAlbum = info.getAlbum();
								trackInfoYear = info.getYear();
								trackInfoShoutcast = info.getShoutcast();
								trackInfoDescription = info.getDescription();
							}
							else
							{
								trackInfoTitle = audioItem.getTitle();
								trackInfoArtist = null;
								trackInfoAlbum = null;
								trackInfoYear = null;
								trackInfoShoutcast = null;
								trackInfoDescription = null;
							}
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog( 2 );
						}
					};
					if( audioItem.isAsset() )
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask( fetchListener );
						trackInfoTask = assetTask;
						try
						{
							String audioUri = audioItem.getUri();
							String podcastFolder = playlist != null ? playlist.getFolder() : null;
							// The playlist folder prefixes the asset path; for example, folder
							// "radio" and URI "a.mp3" give "radio/a.mp3".
							String assetPath = podcastFolder != null && !"".equals( podcastFolder ) ? podcastFolder + "/" + audioUri : audioUri;
							assetTask.execute( getAssets().openFd( assetPath ) );
						}
						catch( IOException e )
						{
							// openFd throws IOException when the asset is not there; the fetch is
							// abandoned.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							
							if( handler != null )
							{
								// Removing the dialog is posted so it runs after onPrepareDialog
								// returns.
								handler.post( new Runnable()
								{
									public void run()
									{
										removeDialog( 3 );
										Toast.makeText( Radio33301.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
									}
								} );
							}
						}
					}
					else
					{
						UriTrackInfoTask uriTask = new UriTrackInfoTask( fetchListener );
						trackInfoTask = uriTask;
						uriTask.execute( audioItem.getUri() );
					}
				}
			}
			else
			{
				if( handler != null )
				{
					handler.post( new Runnable()
					{
						public void run()
						{
							removeDialog( 3 );
							Toast.makeText( Radio33301.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					} );
				}
				
				// Without a pending item the progress dialog closes with an error toast, and the
				// event is logged.
				Analytics.logEvent( "Radio", "Show Track Info", "Error (AudioItem null)" );
			}
		}
		else if( id == 0 )
		{
			CommonDialog.prepare( dialog );
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu( menu );
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed. The manager's last status decides: EXPANDED
		// expands again, SAVED reloads with a one-day limit of 86,400,000 ms, and any other status
		// does nothing.
		if( playlistExpandable )
		{
			ActivityHooks.onRestart();
			PlaylistStatus playlistStatus = Radio33301_PlaylistManager.readStatus( this );
			if( playlistStatus == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if( playlistStatus == PlaylistStatus.SAVED )
			{
				loadPlaylist( 24 * 60 * 60 * 1000 );
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
		// The list state is kept here and applied in onResume.
		listState = savedInstanceState.getParcelable( "listState" );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Applied once; clearing it keeps later resumes from jumping back.
		if( listState != null )
		{
			getListView().onRestoreInstanceState( listState );
			listState = null;
		}
		
		ActivityHooks.onResume( this );
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks that the activity is being re-created for a configuration change.
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		// The keys match those read in onCreate and onRestoreInstanceState.
		super.onSaveInstanceState( savedInstanceState );
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable( "listState", listState );
		if( pendingTrackItem != null )
		{
			savedInstanceState.putParcelable( "GettingTrackInfo", pendingTrackItem );
		}
		savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The description scroll is captured only while the info dialog is up.
		if( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
		savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
		savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
		savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
		savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );
		savedInstanceState.putBoolean( "StartProgressWhenActionReady", refreshPending );
		savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
		savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		savedInstanceState.putString( "StatusText", statusText );
	}

	// When the activity is started, the service is bound and the broadcast receivers are registered.
	@Override
	protected void onStart()
	{
		// The theme is applied again in case it changed while stopped.
		super.onStart();
		ActivityHooks.onStart( this );
		
		ThemeHelper.updateTheme( getSupportActionBar(), themeIndex );
		
		playbackType = PodcastPreferences.getPlaybackType( this );
		
		// Binding here with PLAYER_TYPE 3 is skipped when already bound or when a bind is in
		// progress.
		if( !serviceConnected && !bindPending )
		{
			bindPending = true;
			Intent intent = new Intent( "com.dalvitix.dev1.radio9jastar.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.dalvitix.dev1.radio9jastar.extra.PLAYER_TYPE", 3 );
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}
		// Each receiver is created and registered only when null; onStop unregisters it and sets
		// it back to null, so there is one registration per start.
		if( audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.dalvitix.dev1.radio9jastar.broadcast.STATE_CHANGED" );
			filter.addAction( "com.dalvitix.dev1.radio9jastar.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.dalvitix.dev1.radio9jastar.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.dalvitix.dev1.radio9jastar.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.dalvitix.dev1.radio9jastar.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new Radio33301$AudioServiceReceiver( this );
			if( audioServiceReceiver != null )
			{
				registerReceiver( audioServiceReceiver, filter );
			}
		}
		if( setRingtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.dalvitix.dev1.radio9jastar.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.dalvitix.dev1.radio9jastar.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new Radio33301$SetRingtoneReceiver( this );
			if( setRingtoneReceiver != null )
			{
				registerReceiver( setRingtoneReceiver, filter );
			}
		}
		if( playlistManagerReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new Radio33301$PlaylistManagerReceiver( this );
			if( playlistManagerReceiver != null )
			{
				registerReceiver( playlistManagerReceiver, filter );
			}
		}
		
		// Restores the display right away when the service is still connected.
		refreshNowPlaying();
		
		Analytics.activityStart( this, "Radio" );
	}

	// When the activity is stopped, we must un-bind our references to the service so it can be closed when the user stops playback
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// The playlist is saved unless the manager is already saving or expanding.
		if( playlistExpandable && !Radio33301_PlaylistManager.isSavingOrExpanding( this ) )
		{
			savePlaylist();
		}
		
		if( loadTask != null )
		{
			loadTask.cancel( true );
			loadTask = null;
		}

		// A pending bind is also unbound, so a late connection doesn't outlive the stop.
		if( serviceConnected || bindPending )
		{
			unbindService( audioConnection );
			serviceConnected = false;
			bindPending = false;
		}
		if( audioServiceReceiver != null )
		{
			unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if( setRingtoneReceiver != null )
		{
			unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if( playlistManagerReceiver != null )
		{
			unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		
		// The cached views are dropped so the next lookups find fresh ones.
		trackTitleView = null;
		seekBar = null;
		
		// A running spinner and any remembered request are cleared.
		hideRefreshProgress();
		
		ActivityHooks.onStop( this );
		Analytics.activityStop( this );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
