/*
 * States of a cache entry; new entries start at NONE.
 */
package com.dalvitix.dev1.radio9jastar;

public enum CacheStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
