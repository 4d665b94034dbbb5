/*
 * Logs the activity's simple class name as the feature, so each screen is counted under its own
 * name.
 */
package com.dalvitix.dev1.radio9jastar;

import android.app.Activity;

// Start-up work of a radio screen: it marks the start of a session for Analytics.
public final class StartupHelper {
	private StartupHelper() {
	}

	public static void run(Activity activity) {
		Analytics.logFeature(activity.getClass().getSimpleName());
	}
}
