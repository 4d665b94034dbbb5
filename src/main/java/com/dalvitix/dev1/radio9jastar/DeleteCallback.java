/*
 * Result handler for DeleteFileTask, run on the main thread. After a deletion the entry stays in
 * the cache map, uncached and set to READY, before the deletion is broadcast.
 */
package com.dalvitix.dev1.radio9jastar;

// Marks a deleted cache file uncached and READY and broadcasts DELETED, or ERROR when it stayed.
public class DeleteCallback {
	private final AudioCacheService service;
	private final String downloadUrl;
	private final String filePath;

	public DeleteCallback(AudioCacheService service, String downloadUrl, String filePath) {
		this.service = service;
		this.downloadUrl = downloadUrl;
		this.filePath = filePath;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			service.setCached(downloadUrl, false);
			service.setStatus(downloadUrl, CacheStatus.READY);
			service.broadcastDeleted(downloadUrl, filePath);
		} else
			service.broadcastFileError(filePath);
	}
}
