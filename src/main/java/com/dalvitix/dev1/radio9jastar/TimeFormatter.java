/*
 * Turns a millisecond count into clock text for display.
 */
package com.dalvitix.dev1.radio9jastar;

public final class TimeFormatter {
	private TimeFormatter() {
	}

	// Formats milliseconds as m:ss, or h:mm:ss from one hour on. Example: 75000 gives "1:15".
	public static String format(int millis) {
		// Negative input clamps to 0, giving "0:00"; partial seconds are dropped, so 999 also
		// gives "0:00".
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		// Example: 3725000 ms is 3725 s, which is 1 h, 62 % 60 = 2 min and 5 s, giving "1:02:05".
		int minutes = seconds / 60 % 60;
		if (hours > 0)
			return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format("%d:%02d", minutes, seconds % 60);
	}
}
