package com.dalvitix.dev1.radio9jastar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver tied to the list screen; it ignores every broadcast it gets.
 */
public class Radio22709$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Radio22709 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Cache broadcasts need no handling on this screen.
	}
}
