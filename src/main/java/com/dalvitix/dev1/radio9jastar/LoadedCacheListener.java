/*
 * Takes its service from the loader receiver, so status changes go out through that service's
 * broadcast.
 */
package com.dalvitix.dev1.radio9jastar;

// The listener of a cache map that AudioCacheService loaded: it announces as ServiceCacheListener does.
class LoadedCacheListener extends ServiceCacheListener {
	LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		super(receiver.getService());
	}
}
