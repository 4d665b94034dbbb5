/*
 * Interface keyed by download address. AudioCacheMap implements it, creating entries on write and
 * answering reads of unknown addresses with empty defaults. setStatus is the call that notifies
 * the listener.
 */
package com.dalvitix.dev1.radio9jastar;

// What AudioCacheService keeps of each downloaded address, by address.
public interface CacheStore {
	CacheItem getItem(String path);

	String getCacheDirPath();

	void setListener(CacheListener listener);

	void setSize(String path, int size);

	void setItem(String path, int size, CacheStatus status);

	void setStatus(String path, CacheStatus status);

	void setPath(String path, String targetPath);

	void setCached(String path, boolean cached);

	boolean contains(String path);

	boolean isCached(String path);

	CacheStatus getStatus(String path);

	String getFilePath(String path);

	String getFileName(String downloadUrl);

	String getTargetPath(String path);
}
