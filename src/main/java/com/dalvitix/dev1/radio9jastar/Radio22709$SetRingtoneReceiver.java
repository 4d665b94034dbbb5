/*
 * Receives the ringtone service's success and error broadcasts for Radio22709 and takes no action
 * on either.
 */
package com.dalvitix.dev1.radio9jastar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio22709$SetRingtoneReceiver extends BroadcastReceiver
{
	/**
	 * Activity that registers this receiver in its onStart.
	 */
	final Radio22709 activity;


	public Radio22709$SetRingtoneReceiver(Radio22709 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Both results are received but nothing is shown for them.
		if ("com.dalvitix.dev1.radio9jastar.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.dalvitix.dev1.radio9jastar.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
