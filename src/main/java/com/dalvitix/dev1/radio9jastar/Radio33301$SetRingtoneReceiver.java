/*
 * Receiver that a Radio33301 activity registers in onStart for the RINGTONE_SET and ERROR results
 * of SetRingtoneService; both branches are empty, so neither result changes anything.
 */
package com.dalvitix.dev1.radio9jastar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// BroadcastReceiver that listens for results from SetRingtoneService
public class Radio33301$SetRingtoneReceiver extends BroadcastReceiver
{
	final Radio33301 activity;

	public Radio33301$SetRingtoneReceiver( Radio33301 activity )
	{
		this.activity = activity;
	}

	@Override
	public void onReceive( Context context, Intent intent )
	{
		String action = intent.getAction();
		if( "com.dalvitix.dev1.radio9jastar.SetRingtoneService.RINGTONE_SET".equals( action ) )
		{
		}
		else if( "com.dalvitix.dev1.radio9jastar.SetRingtoneService.ERROR".equals( action ) )
		{
		}
	}
}
