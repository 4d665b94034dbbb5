/*
 * getService returns the service object itself, which works only while the binder stays inside one
 * process.
 */
package com.dalvitix.dev1.radio9jastar;

import android.os.Binder;

// The binder AudioCacheService hands to the screens that bind it in this process.
public class ServiceBinder extends Binder {
	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
