/*
 * Writes analytics calls as info lines to the Android log. Each line starts with a word naming the
 * call, such as "event" or "feature". No setup is kept between calls, so init need not come first.
 */
package com.dalvitix.dev1.radio9jastar;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for an analytics service, which this app has none of: every call only writes its
 * event to the log under the tag "Analytics".
 */
public final class Analytics {
	private static final String TAG = "Analytics";

	private Analytics() {
	}

	public static void init(Context context) {
		Log.i(TAG, "init " + context.getPackageName());
	}

	public static void trackEvent(String category, String action, String label) {
		Log.i(TAG, "event " + category + " / " + action + " / " + label);
	}

	public static void logEvent(String category, String action, String label) {
		Log.i(TAG, "log " + category + " / " + action + " / " + label);
	}

	/**
	 * The line holds the screen name and the activity's simple class name, e.g. "start Main
	 * Radio22709".
	 */
	public static void activityStart(Activity activity, String screen) {
		Log.i(TAG, "start " + screen + " " + activity.getClass().getSimpleName());
	}

	public static void activityStop(Activity activity) {
		Log.i(TAG, "stop " + activity.getClass().getSimpleName());
	}

	public static void logFeature(String feature) {
		Log.i(TAG, "feature " + feature);
	}
}
