/*
 * Static wrapper over Android's Color.parseColor; parse gives the accepted forms and the failure.
 */
package com.dalvitix.dev1.radio9jastar;

import android.graphics.Color;

public final class ColorParser {
	private ColorParser() {
	}

	// Parses "#rrggbb" or "#aarrggbb" (or a color name); throws IllegalArgumentException otherwise.
	public static int parse(String color) {
		return Color.parseColor(color);
	}
}
