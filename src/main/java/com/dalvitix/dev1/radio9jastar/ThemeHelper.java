/*
 * Helpers the screens call to set up their action bars and menus. Together they give a fixed theme
 * index of 0, take the app name from resources, set an optional background drawable, show the
 * activity's title, and answer the home item by finishing the activity.
 */
package com.dalvitix.dev1.radio9jastar;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

// The look of the screens' action bars. The app has one theme, index 0, and no shared menu items.
public final class ThemeHelper {
	private ThemeHelper() {
	}

	public static int getThemeIndex(Context context) {
		return 0;
	}

	public static String getAppName(Context context, int themeIndex) {
		return context.getString(R.string.app_name);
	}

	// Shows the background image in the action bar, with or without the home-as-up arrow.
	public static void setBackgroundImage(ActionBar actionBar, boolean homeAsUp, int imageResId) {
		// getIdentifier gives 0 when no drawable was found, so an id of 0 leaves the bar's current
		// background in place.
		if (imageResId != 0)
			actionBar.setBackgroundDrawable(actionBar.getThemedContext().getResources().getDrawable(imageResId));
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	// Shows the screen's own title in the action bar.
	public static void applyTheme(Activity activity, ActionBar actionBar, int themeIndex) {
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(activity.getTitle());
	}

	public static void updateTheme(ActionBar actionBar, int themeIndex) {
		// A null bar is skipped instead of throwing.
		if (actionBar != null)
			actionBar.setDisplayShowTitleEnabled(true);
	}

	public static void inflateCommonMenu(MenuInflater inflater, Menu menu) {
	}

	// The home item closes the screen.
	public static boolean handleMenuItem(Activity activity, MenuItem item) {
		// Any other item is left to the caller, which sees false and can handle it itself.
		if (item.getItemId() != android.R.id.home)
			return false;
		activity.finish();
		return true;
	}
}
