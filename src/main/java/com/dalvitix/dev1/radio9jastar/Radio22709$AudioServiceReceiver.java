/*
 * Mirrors playback broadcasts from the audio service onto the Radio22709 screen, but only while
 * the activity's playlist is the one the service is playing; broadcasts about any other playlist
 * are dropped. State changes switch the play and pause buttons, the blinking time text and the
 * seek bar, then redraw the list. Position and now-playing text broadcasts update the time and
 * title views.
 */
package com.dalvitix.dev1.radio9jastar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio22709$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * Activity whose views and fields each broadcast updates; set once in the constructor.
	 */
	final Radio22709 activity;


	public Radio22709$AudioServiceReceiver(Radio22709 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Checked once per broadcast: if the service is not connected or is playing another
		// playlist, nothing below runs.
		final boolean isPlaylist = activity.isPlayingPlaylist();
		if (isPlaylist) {
			if ("com.dalvitix.dev1.radio9jastar.broadcast.STATE_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.STATE");
				// valueOf throws IllegalArgumentException for a name that is not a PlayerState
				// constant, and NullPointerException when the extra is missing.
				PlayerState playerState = PlayerState.valueOf(text);
				switch (playerState) {
					case Preparing:
						if (activity.audioService != null)
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						activity.updatePlayButtons(true);
						activity.stopTimeBlink();
						if (activity.seekBar != null)
							activity.seekBar.setProgress(0);

						activity.setTimeText("0:00");
						break;

					case Stopped:
						activity.resetProgress();
						activity.updatePlayButtons(false);
						activity.stopTimeBlink();
						// Blanks the title on stop unless it already shows the no-track
						// placeholder, so that placeholder stays visible.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
							activity.setTrackTitle("");
						break;
					case Playing:
						activity.updateNowPlaying();
						activity.updatePlayButtons(true);
						activity.stopTimeBlink();
						break;
					case Paused:
						activity.updatePlayButtons(false);
						activity.startTimeBlink();
						break;
					default:
						break;
				}
				// Notified after every state change so the list rows can redraw for the new state.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.dalvitix.dev1.radio9jastar.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int seekPos = intent.getIntExtra("com.dalvitix.dev1.radio9jastar.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPos);
					activity.setTimeText(TimeFormatter.format(seekPos));
				} else {
					activity.setTimeText(TimeFormatter.format(intent.getIntExtra("com.dalvitix.dev1.radio9jastar.extra.SEEK_POSITION", 0)));
				}
			} else if ("com.dalvitix.dev1.radio9jastar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no-track string; a real text is blanked
				// while the service is stopped unless the title already shows that placeholder,
				// matching the Stopped case above.
				if (text == null || text.length() == 0)
					text = activity.getString(R.string.no_track);
				else if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped &&
						activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
					text = "";

				activity.setTrackTitle(text);
			} else if ("com.dalvitix.dev1.radio9jastar.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes are reflected through the state and text broadcasts.
			} else if ("com.dalvitix.dev1.radio9jastar.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.ERROR_MESSAGE");
				if (message != null)
					activity.setTrackTitle(message);

			}
		}
	}
}
