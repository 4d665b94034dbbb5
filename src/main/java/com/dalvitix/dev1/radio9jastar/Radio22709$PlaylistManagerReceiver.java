/*
 * Reacts to the playlist manager service's results for the Radio22709 screen. A loaded or expanded
 * playlist is taken from the manager's static current playlist, reset to repeat OFF with the
 * screen's playlist mode, synchronized into the audio service and shown in the list. It is also
 * set as the service's playing list only when the service is connected and holds no playlist or
 * the same playlist. A failed load starts an expansion, and an expansion error hides the refresh
 * spinner.
 */
package com.dalvitix.dev1.radio9jastar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio22709$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Radio22709 activity;


	public Radio22709$PlaylistManagerReceiver(Radio22709 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Starts true and is cleared when no service is connected or when handing this playlist
		// over would replace a different one.
		boolean playNow = true;
		String action = intent.getAction();
		if ("com.dalvitix.dev1.radio9jastar.Radio22709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			if (activity.audioService == null ||
					(activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
				playNow = false;

			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();
			final Playlist playlist = Radio22709_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				// The manager's playlist replaces the activity's; repeat mode is forced to OFF on
				// every load, whatever was stored before.
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.synchronizePlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				// Only the load path saves here; expandPlaylist already asks the manager to save
				// after expanding.
				activity.savePlaylist();
				if (playNow) {
					// playNow can only still be true when audioService is non-null, so this call
					// does not reach a null service.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}
				activity.updateNowPlaying();
				// Blinks the elapsed time again while the player is paused.
				if (activity.audioService != null && activity.isPlayingPlaylist()
						&& activity.audioService.getPlayerState() == PlayerState.Paused)
					activity.startTimeBlink();
			}
		} else if ("com.dalvitix.dev1.radio9jastar.Radio22709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A missing or stale saved playlist falls back to rebuilding it from the resource
			// arrays through an expansion.
			activity.expandPlaylist();
		} else if ("com.dalvitix.dev1.radio9jastar.Radio22709.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			if (activity.audioService == null ||
					(activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
				playNow = false;
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();
			final Playlist playlist = Radio22709_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.synchronizePlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				if (playNow) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}
			}
			// Runs even when no playlist came back, so the spinner started by expandPlaylist
			// always stops.
			activity.hideRefreshing();
		} else if ("com.dalvitix.dev1.radio9jastar.Radio22709.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist is saved.
		} else if ("com.dalvitix.dev1.radio9jastar.Radio22709.PlaylistManager.broadcast.ERROR".equals(action)) {
			String value = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.STATUS");
			if (value != null) {
				// valueOf throws if the status string does not name a PlaylistStatus constant.
				PlaylistStatus status = PlaylistStatus.valueOf(value);
				switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshing();
						break;
					default:
						break;
				}
			}
		}
	}
}
