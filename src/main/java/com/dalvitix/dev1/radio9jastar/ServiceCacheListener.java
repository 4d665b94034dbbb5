/*
 * Forwards each path and status unchanged; broadcastStatusChange builds the broadcast, and
 * LoadedCacheListener inherits this behaviour.
 */
package com.dalvitix.dev1.radio9jastar;

// Announces the cache's status changes through AudioCacheService's STATUS_CHANGE broadcast.
class ServiceCacheListener implements CacheListener {
	private final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	public void onStatusChanged(String path, CacheStatus status) {
		service.broadcastStatusChange(path, status);
	}
}
