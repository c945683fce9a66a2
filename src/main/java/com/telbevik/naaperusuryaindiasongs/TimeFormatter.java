package com.telbevik.naaperusuryaindiasongs;

import java.util.Locale;

/**
 * Formats track times for the music controls.
 */
public final class TimeFormatter {
	
	private TimeFormatter() {
	}
	
	/**
	 * @return "m:ss" under an hour, "h:mm:ss" from an hour on; "0:00" for 0 or less
	 */
	public static String format(int ms) {
		if (ms <= 0) {
			return "0:00";
		}
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
