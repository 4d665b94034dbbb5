/*
 * Turns AudioService broadcasts into updates of a Radio33301 activity's play and pause buttons,
 * seek bar, elapsed time and track title. Every action is ignored unless the activity's playlist
 * is the one the service is playing, as checked by isCurrentPlaylist. A state change picks the
 * buttons and the blink treatment for the new PlayerState and then redraws the list. Position,
 * now-playing text and error broadcasts each write a single piece of text. The activity registers
 * this receiver in onStart and drops it in onStop.
 */
package com.dalvitix.dev1.radio9jastar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

// Receives broadcasts from the AudioService running in the background
public class Radio33301$AudioServiceReceiver extends BroadcastReceiver
{
	final Radio33301 activity;

	public Radio33301$AudioServiceReceiver( Radio33301 activity )
	{
		this.activity = activity;
	}

	@Override
	public void onReceive( Context context, Intent intent )
	{
		String action = intent.getAction();
		// While the service is unbound or plays a different playlist, every broadcast is dropped
		// and the screen keeps its current state.
		if( activity.isCurrentPlaylist() )
		{
			if( "com.dalvitix.dev1.radio9jastar.broadcast.STATE_CHANGED".equals( action ) ) // set by service
			{
				String stateName = intent.getStringExtra( "com.dalvitix.dev1.radio9jastar.extra.STATE" );
				// valueOf needs the exact constant name, so a missing or unknown STATE extra
				// throws here.
				PlayerState state = PlayerState.valueOf( stateName );
				switch( state )
				{
					case Preparing:
					{
						if( activity.audioService != null )
				 		{
							// Preparing shows the pending title and the pause button, ends any
							// blink, and rewinds the seek bar and the time text to 0:00.
							activity.setTrackTitle( activity.audioService.getNowPlayingText() );
				 		}
						activity.updatePlayButtons( true );
						activity.stopTimeBlink();
						if( activity.seekBar != null )
						{
							activity.seekBar.setProgress( 0 );
						}
						activity.setTimeText( "0:00" );
						break;
					}
					case Stopped:
					{
						activity.resetPosition();
						activity.updatePlayButtons( false );
						activity.stopTimeBlink();
					    // After a stop the title is blanked, unless it currently shows the
					    // no-track string, which is kept.
					    if( activity.statusText != null && !activity.statusText.equals( activity.getString( R.string.no_track ) ) )
					    {
					    	activity.setTrackTitle( "" );
					    }
					    break;
					}
					case Playing:
					{
						activity.refreshNowPlaying();
					    activity.updatePlayButtons( true );
					    activity.stopTimeBlink();
					    break;
					}
					case Paused:
					{
						activity.updatePlayButtons( false );
						// Only the paused state makes the elapsed time blink; every other state
						// stops the blink.
						activity.startTimeBlink();
						break;
					}
					default:
						break;
				}
				// The list rows are redrawn after every state change, whatever the new state is.
				BaseAdapter genericListAdapter = (BaseAdapter) activity.getListAdapter();
			    if( genericListAdapter != null )
			    {
			    	genericListAdapter.notifyDataSetChanged();
			    }
			}
			else if( "com.dalvitix.dev1.radio9jastar.broadcast.POSITION_CHANGED".equals( action ) )
			{
				if( activity.seekBar != null )
				{
					// The position extra defaults to 0; the seek bar is moved only while the
					// activity holds one, since onStop clears it.
					int position = intent.getIntExtra( "com.dalvitix.dev1.radio9jastar.extra.SEEK_POSITION", 0 );
					activity.seekBar.setProgress( position );
					activity.setTimeText( TimeFormatter.format( position ) );
				}
				else
				{
					int position = intent.getIntExtra( "com.dalvitix.dev1.radio9jastar.extra.SEEK_POSITION", 0 );
					activity.setTimeText( TimeFormatter.format( position ) );
				}
			}
			else if( "com.dalvitix.dev1.radio9jastar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String songName = intent.getStringExtra( "com.dalvitix.dev1.radio9jastar.extra.NOW_PLAYING_TEXT" );
				// A missing or empty text becomes the no-track string.
				if( songName == null || songName.length() == 0 )
				{
					songName = activity.getString( R.string.no_track );
				}
				else
				{
					// A non-empty title that arrives while the player is stopped is blanked,
					// unless the title already shows no-track, which matches the Stopped case
					// above.
					if( activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped
							&& activity.statusText != null && !activity.statusText.equals( activity.getString( R.string.no_track ) ) )
					{
						songName = "";
					}
				}
				activity.setTrackTitle( songName );
			}
			else if( "com.dalvitix.dev1.radio9jastar.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if( "com.dalvitix.dev1.radio9jastar.broadcast.ERROR".equals( action ) )
			{
				// A null message leaves the current title in place.
				String message = intent.getStringExtra( "com.dalvitix.dev1.radio9jastar.extra.ERROR_MESSAGE" );
				if( message != null )
				{
					activity.setTrackTitle( message );
				}
			}
		}
	}
}
