/*
 * Applies the results of Radio33301_PlaylistManager to a Radio33301 activity. On LOADED or
 * EXPANDED it takes the manager's current playlist, sets its repeat mode from
 * getDefaultRepeatMode, keeps the activity's shuffle mode, hands the list to the service and
 * redraws the list view. LOADED also saves the list and refreshes the now-playing display, while
 * EXPANDED ends the refresh spinner. NOT_LOADED falls back to expanding the playlist from
 * resources. An ERROR whose status is ERROR_EXPANDING also ends the spinner.
 */
package com.dalvitix.dev1.radio9jastar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// BroadcastReceiver that listens for results from Radio33301_PlaylistManager
public class Radio33301$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Radio33301 activity;

	public Radio33301$PlaylistManagerReceiver( Radio33301 activity )
	{
		this.activity = activity;
	}

	@Override
	public void onReceive( Context context, Intent intent )
	{
		String action = intent.getAction();
		if( "com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
		{
			// This is computed before activity.playlist is replaced: playback matches when the
			// service has no list or plays the same playlist as the old one, and only then is the
			// service given the new list a second time.
			boolean playbackMatches = activity.audioService != null
					&& ( activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist( activity.playlist ) );
			
			RepeatMode repeatMode = Radio33301.getDefaultRepeatMode();
			// Shuffle is read from the old playlist before the swap, so the user's choice carries
			// over to the new list.
			PlaylistMode shuffleMode = activity.getShuffleMode();
			Playlist synchronizedPlaylist = Radio33301_PlaylistManager.getCurrentPlaylist();
			// A null result from the manager leaves the activity's playlist and the list view
			// untouched.
			if( synchronizedPlaylist != null )
			{
				activity.playlist = synchronizedPlaylist;
				activity.playlist.setRepeatMode( repeatMode );
				activity.playlist.setPlaylistMode( shuffleMode );
				// syncServicePlaylist first tries to keep the service's current track selected in
				// the new list.
				activity.syncServicePlaylist( activity.playlist );
				activity.updateListView( activity.getListView() );
				// Saving right after the load writes back the repeat and shuffle modes that were
				// just set.
				activity.savePlaylist();
				if( playbackMatches )
				{
					activity.audioService.setPlaylist( activity.playlist );
					activity.audioService.syncPlaylist();
				}
				activity.refreshNowPlaying();
				// If this list's playback is paused, the elapsed time starts blinking again.
				if( activity.audioService != null && activity.isCurrentPlaylist() && activity.audioService.getPlayerState() == PlayerState.Paused )
				{
					activity.startTimeBlink();
				}
			}
		}
		else if( "com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
		{
			// A failed load falls back to expanding the playlist from the track resources, which
			// also starts the refresh spinner.
			activity.expandPlaylist();
		}
		else if( "com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
		{
			boolean playbackMatches = activity.audioService != null
					&& ( activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist( activity.playlist ) );
			
			RepeatMode repeatMode = Radio33301.getDefaultRepeatMode();
			PlaylistMode shuffleMode = activity.getShuffleMode();
			Playlist synchronizedPlaylist = Radio33301_PlaylistManager.getCurrentPlaylist();
			if( synchronizedPlaylist != null )
			{
				activity.playlist = synchronizedPlaylist;
				activity.playlist.setRepeatMode( repeatMode );
				activity.playlist.setPlaylistMode( shuffleMode );
				activity.syncServicePlaylist( activity.playlist );
				activity.updateListView( activity.getListView() );
				if( playbackMatches )
				{
					activity.audioService.setPlaylist( activity.playlist );
					activity.audioService.syncPlaylist();
				}
			}
			// The spinner is hidden even when the manager returned no playlist.
			activity.hideRefreshProgress();
		}
		else if( "com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
		{
		}
		else if( "com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.broadcast.ERROR".equals( action ) )
		{
			String errorCode = intent.getStringExtra( "com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.STATUS" );
			if( errorCode != null )
			{
				// valueOf throws for a status name that is not a PlaylistStatus constant; any
				// status other than ERROR_EXPANDING is ignored.
				PlaylistStatus status = PlaylistStatus.valueOf( errorCode );
				switch( status )
				{
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
	
}
