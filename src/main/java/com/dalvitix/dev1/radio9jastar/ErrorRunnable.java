/*
 * Behaves exactly as NoItemRunnable and is built from the activity alone.
 */
package com.dalvitix.dev1.radio9jastar;

// Posted when an asset track's info cannot be opened: the same as NoItemRunnable.
class ErrorRunnable extends NoItemRunnable {
	ErrorRunnable(Radio22709 activity, AudioItem item) {
		super(activity);
	}
}
