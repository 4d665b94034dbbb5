/*
 * Callback through which a cache store reports entry status changes.
 */
package com.dalvitix.dev1.radio9jastar;

public interface CacheListener {
	// Called when the status of the cache entry for the address changes.
	void onStatusChanged(String path, CacheStatus status);
}
