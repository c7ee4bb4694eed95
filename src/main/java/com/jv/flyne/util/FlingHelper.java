/*
 * The list's onScroll passes each first visible row. The helper keeps the last row and its time to
 * work out a speed, and sets the static isLoadingPaused flag, which ImageLoader reads from other
 * threads, hence volatile. A fling that ends while paused sends no slower change, so then only an
 * outside resume() call releases the parked downloads.
 */
package com.jv.flyne.util;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.jv.flyne.util.image.ImageLoader;

/**
 * Pauses image loading while a list is flung fast. ImageLoader parks new downloads while
 * isLoadingPaused is set, and resume() runs them.
 */
public class FlingHelper {

	/**
	 * Above this many rows per second the list counts as flung.
	 */
	private static final int MAX_ROWS_PER_SECOND = 10;

	public static volatile boolean isLoadingPaused = false;

	private Context context;
	private int previousFirstVisibleItem = 0;
	private long previousEventTime = 0;

	public FlingHelper(Context ctx) {
		// The application context is kept, so holding the helper does not keep an activity alive.
		this.context = ctx.getApplicationContext();
	}

	/**
	 * Called from onScroll. The speed is measured each time the first visible row changes: for
	 * example 3 rows in 100 ms is 30 rows per second, which pauses loading. A slower move resumes
	 * it.
	 */
	public void pauseImageLoadingOnFastScrolling(int firstVisibleItem) {
		if (firstVisibleItem != previousFirstVisibleItem) {
			long now = SystemClock.uptimeMillis();
			// The first change is measured from time 0, so elapsed is the whole uptime and the
			// speed comes out near zero; two changes in the same millisecond give elapsed 0 and an
			// infinite speed, which pauses.
			double elapsed = now - previousEventTime;
			double rowsPerSecond = Math.abs(firstVisibleItem - previousFirstVisibleItem) * 1000d / elapsed;
			previousFirstVisibleItem = firstVisibleItem;
			previousEventTime = now;

			if (rowsPerSecond > MAX_ROWS_PER_SECOND) {
				if (!isLoadingPaused && Constants._debug) {
					Log.v(Constants.TAG, "Fling: image loading paused");
				}
				isLoadingPaused = true;
			} else if (isLoadingPaused) {
				resume();
			}
		}
	}

	/**
	 * Clears the pause and runs the downloads parked meanwhile.
	 */
	public void resume() {
		isLoadingPaused = false;
		ImageLoader.getInstance(context).dispatchQueuedTasks();
	}
}
