/*
 * Entry points a screen calls to place an ad in a layout and to report its lifecycle. Every body
 * is empty, so the calls can come in any order, or with null arguments, and change nothing.
 */
package com.dalvitix.dev1.radio9jastar;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad service, which this app has none of: the screens ask for AdPosition.NONE,
 * which shows no ad, and the lifecycle calls have nothing to pass on.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void setupAds(Activity activity, LinearLayout layout, AdPosition position) {
	}

	public static void onActivityStart(Activity activity) {
	}

	public static void onActivityResume(Activity activity) {
	}

	public static void onActivityPause(Activity activity) {
	}

	public static void onActivityStop(Activity activity) {
	}

	public static void onActivityDestroy(Activity activity) {
	}

	public static void onActivityBackPressed(Activity activity) {
	}
}
