/*
 * Owns one MediaPlayer at a time, plus the playlist that screens hand it through setPlaylist.
 * Start commands choose what to play. play rebuilds the player for each track and prepares it
 * asynchronously, and onPrepared starts it only if autoPlay still holds, so a PAUSE during
 * preparation wins. Every state change goes through setState, which copies it into the playlist,
 * broadcasts it and keeps the position reports running only while playing. Setup and player errors
 * end in fail.
 */
package com.dalvitix.dev1.radio9jastar;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the current item of its playlist with MediaPlayer, in the background. Screens bind it to
 * read its state and start it with the PLAY (extra TRACK_INDEX), PAUSE, STOP, PREVIOUS and NEXT
 * actions; it reports through STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED and ERROR broadcasts. At a track's end it moves on by the playlist's repeat and
 * shuffle modes.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String ACTION = "com.dalvitix.dev1.radio9jastar.audio.action.";
	private static final String BROADCAST = "com.dalvitix.dev1.radio9jastar.broadcast.";
	private static final String EXTRA = "com.dalvitix.dev1.radio9jastar.extra.";

	/**
	 * Binder for clients in the same process; it hands out the service itself, so screens call its
	 * methods directly.
	 */
	public class LocalBinder extends Binder {
		public AudioService getService() {
			return AudioService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaPlayer player;
	/**
	 * Set only between onPrepared and the next closePlayer. pause, start and getCurrentPosition
	 * are called on the player only while it is set.
	 */
	private boolean prepared;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Idle;
	private int playerType;
	// Whether the player starts once it is prepared; PLAY sets it, PAUSE and STOP clear it.
	private boolean autoPlay;

	private final Runnable positionReporter = new Runnable() {
		public void run() {
			// Reposts itself every 1000 ms while playing; once the state leaves Playing the chain
			// ends on its own.
			if (state == PlayerState.Playing) {
				Intent intent = broadcastIntent("POSITION_CHANGED");
				intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
				sendBroadcast(intent);
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			// Resume instead of restart: when paused and the requested index holds the current
			// track, the existing player is reused. If that player is still preparing, the
			// autoPlay flag makes onPrepared start it.
			if (state == PlayerState.Paused && player != null && playlist != null
					&& AudioItem.isSame(playlist.getItem(index), currentItem)) {
				autoPlay = true;
				if (prepared) {
					player.start();
					setState(PlayerState.Playing);
				}
			} else
				play(index);
		} else if (getPauseAction().equals(action)) {
			autoPlay = false;
			// A pause during preparation only clears autoPlay and marks the state Paused. A PAUSE
			// while stopped or idle changes nothing.
			if (state == PlayerState.Playing || state == PlayerState.Preparing) {
				if (prepared)
					player.pause();
				setState(PlayerState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			releasePlayer();
			stopSelf();
		} else if (getPreviousAction().equals(action)) {
			// PREVIOUS and NEXT play only when movePrevious or moveNext reports a move; otherwise
			// nothing changes.
			if (playlist != null && playlist.movePrevious())
				play(playlist.getCurrentIndex());
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.moveNext(TrackAdvance.MANUAL))
				play(playlist.getCurrentIndex());
		}
		// Not sticky: the system does not restart a killed service with a null intent.
		return START_NOT_STICKY;
	}

	// Starts the playlist's item at the index; an index out of range plays the first item.
	private void play(int index) {
		if (playlist == null || playlist.size() == 0)
			return;
		if (!playlist.isValidIndex(index))
			index = 0;
		playlist.setCurrentIndex(index);
		// The old player and its pending position report go before the new player is made, so only
		// one player exists at a time.
		closePlayer();
		currentItem = playlist.getItem(index);
		autoPlay = true;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Preparing, TRACK_CHANGED and the new title are all broadcast before the data source is
		// set. If setting it fails, fail follows with Stopped and ERROR broadcasts.
		setState(PlayerState.Preparing);
		sendBroadcast(broadcastIntent("TRACK_CHANGED"));
		Intent textIntent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(textIntent);
		try {
			if (currentItem.isAsset()) {
				// Asset addresses are relative to the playlist's folder, e.g. folder radio and
				// address one.mp3 open radio/one.mp3. A null or empty folder opens the address as
				// it stands.
				String folder = playlist.getFolder();
				AssetFileDescriptor descriptor = getAssets().openFd(
						folder != null && folder.length() > 0 ? folder + "/" + currentItem.getUri() : currentItem.getUri());
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else
				player.setDataSource(currentItem.getUri());
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		if (autoPlay) {
			mediaPlayer.start();
			setState(PlayerState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// When moveNext reports no further track, playback ends with the player released and a
		// Stopped broadcast.
		if (playlist != null && playlist.moveNext(TrackAdvance.AUTOMATIC))
			play(playlist.getCurrentIndex());
		else
			releasePlayer();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	// Stops with an ERROR broadcast that names the track.
	private void fail() {
		String title = currentItem != null ? currentItem.getTitle() : "";
		releasePlayer();
		Intent intent = broadcastIntent("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, title));
		sendBroadcast(intent);
	}

	private void closePlayer() {
		handler.removeCallbacks(positionReporter);
		if (player != null)
			player.release();
		player = null;
		// Reset so the next player is not used before its own onPrepared.
		prepared = false;
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null)
			playlist.setPlayerState(newState);
		Intent intent = broadcastIntent("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		sendBroadcast(intent);
		// Any pending report is dropped on every change, and one is scheduled a second later only
		// for Playing, so at most one report chain runs.
		handler.removeCallbacks(positionReporter);
		if (newState == PlayerState.Playing)
			handler.postDelayed(positionReporter, 1000);
	}

	private Intent broadcastIntent(String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	@Override
	public void onDestroy() {
		closePlayer();
		super.onDestroy();
	}

	// Stops and releases the player; the service keeps its playlist.
	public void releasePlayer() {
		autoPlay = false;
		// Stopped is broadcast when a player existed or the state was not Idle; an idle service
		// with no player sends nothing. A second release broadcasts Stopped again, since Stopped
		// is not Idle.
		boolean wasStarted = player != null;
		closePlayer();
		if (wasStarted || state != PlayerState.Idle)
			setState(PlayerState.Stopped);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	// Gives the playlist the player's state, and makes the playing item its current one when it holds it.
	public void syncPlaylist() {
		if (playlist == null)
			return;
		playlist.setPlayerState(state);
		// After a screen hands over a new playlist, the playing track is looked up in it with
		// isSame. If the track is absent, the playlist's current index stays as it was.
		if (currentItem != null && !AudioItem.isSame(playlist.getCurrentItem(), currentItem)) {
			int index = playlist.indexOf(currentItem);
			if (index != -1)
				playlist.setCurrentIndex(index);
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public String getNowPlayingText() {
		// Empty until a track is loaded and again after a release, even though currentItem stays
		// set.
		return currentItem != null && player != null ? currentItem.getTitle() : "";
	}

	public PlayerState getPlayerState() {
		return state;
	}

	// True while a track is loaded: preparing, playing or paused.
	public boolean isStarted() {
		return player != null;
	}

	public boolean isIdle() {
		// Stopped also counts as idle here.
		return !isActive();
	}

	public boolean isActive() {
		return state == PlayerState.Preparing || state == PlayerState.Playing || state == PlayerState.Paused;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	// The position in the track in milliseconds, or -1 before the player is prepared.
	public int getPosition() {
		return player != null && prepared ? player.getCurrentPosition() : -1;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null)
			playlist.setRepeatMode(mode);
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}
}
