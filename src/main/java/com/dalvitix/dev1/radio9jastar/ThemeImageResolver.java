/*
 * Builds a drawable's resource name from a screen kind at run time; getIdentifier returns 0 when
 * no such drawable exists, and setBackgroundImage treats 0 as no image.
 */
package com.dalvitix.dev1.radio9jastar;

import android.content.Context;

// Finds the action bar image of a screen kind: "list" is R.drawable.actionbar_background_list.
public class ThemeImageResolver {
	public int getImageResId(Context context, String kind) {
		return context.getResources().getIdentifier("actionbar_background_" + kind, "drawable", context.getPackageName());
	}
}
