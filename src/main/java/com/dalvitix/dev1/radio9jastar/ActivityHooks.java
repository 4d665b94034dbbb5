/*
 * Static hooks that a screen calls from its lifecycle callbacks. Each hook from onStart to
 * onBackPressed passes the same activity to the matching AdManager method, while onCreate and
 * onRestart pass nothing on.
 */
package com.dalvitix.dev1.radio9jastar;

import android.app.Activity;

// The radio screens' lifecycle, passed on to AdManager as the web screens do themselves.
public final class ActivityHooks {
	/**
	 * Has only static hooks, so it is never instantiated.
	 */
	private ActivityHooks() {
	}

	public static void onCreate(Activity activity) {
	}

	public static void onRestart() {
	}

	public static void onStart(Activity activity) {
		AdManager.onActivityStart(activity);
	}

	public static void onResume(Activity activity) {
		AdManager.onActivityResume(activity);
	}

	public static void onPause(Activity activity) {
		AdManager.onActivityPause(activity);
	}

	public static void onStop(Activity activity) {
		AdManager.onActivityStop(activity);
	}

	public static void onDestroy(Activity activity) {
		AdManager.onActivityDestroy(activity);
	}

	public static void onBackPressed(Activity activity) {
		AdManager.onActivityBackPressed(activity);
	}
}
