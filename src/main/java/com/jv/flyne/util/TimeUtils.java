/*
 * Only the largest whole unit is shown, and its value is truncated, not rounded.
 */
package com.jv.flyne.util;

/**
 * Short relative dates for the article lists and the detail view.
 */
public class TimeUtils {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * Time elapsed since pubdate (ms): "now" under a minute (or for a date in the future), then
	 * "5m", "2h", "3d".
	 */
	public static String timeElapsedText(long pubdate) {
		long elapsed = System.currentTimeMillis() - pubdate;
		if (elapsed < MINUTE) {
			return "now";
		} else if (elapsed < HOUR) {
			// Division truncates: 119 seconds gives "1m", and 23 h 59 min gives "23h".
			return (elapsed / MINUTE) + "m";
		} else if (elapsed < DAY) {
			return (elapsed / HOUR) + "h";
		}
		return (elapsed / DAY) + "d";
	}
}
