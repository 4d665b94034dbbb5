/*
 * Mutable entry record that AudioCacheMap fills in. A new one has no path, size 0, status NONE and
 * is not cached.
 */
package com.dalvitix.dev1.radio9jastar;

// One cache entry: where the file is, its size, its download status, and whether it is cached.
public class CacheItem {
	String filePath;
	int size;
	CacheStatus status = CacheStatus.NONE;
	boolean cached;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
