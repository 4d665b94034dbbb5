/*
 * BroadcastReceiver whose onReceive is empty, so every broadcast delivered to it is ignored and
 * nothing in the activity changes.
 */
package com.dalvitix.dev1.radio9jastar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives broadcasts from the AudioCacheService
public class Radio33301$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Radio33301 activity;

	@Override
	public void onReceive( Context context, Intent intent )
	{
	}
	
}
