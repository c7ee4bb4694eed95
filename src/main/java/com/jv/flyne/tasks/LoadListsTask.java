package com.jv.flyne.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.jv.flyne.SettingsActivity;
import com.jv.flyne.data.TwitterHelper;
import com.jv.flyne.data.db.DBProvider;
import com.jv.flyne.data.model.TwitterNews;

import java.util.List;

/**
 * Creates a AsyncTask for fetching specific sources from the DB.
 * 
 */
public class LoadListsTask extends AsyncTask<String,Integer,List<TwitterNews>> {

	/**
	 * Marker values for params[0]. Any other non-empty string is matched against the list column.
	 */
	public static final String ALL = "%all_Read%";
	public static final String ALL_UNREAD = "%all_UnRead%";
	public static final String PREFETCHED = "%prefetched%";
	public static final String SAVED = "%saved%";
	public static final String INDIVIDUAL_SOURCE = "%individual_source%";

	private Context context;
	private final long fromDate;
	private DataLoadedListener listener;
	private boolean unreadOnly;

	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param unreadOnly
	 * @param fromTimeStamp
	 * @param listener
	 */
	public LoadListsTask(Context context, boolean unreadOnly, long fromTimeStamp, DataLoadedListener listener) {
		// Application context, so a running task does not hold an Activity.
		this.context = context.getApplicationContext();
		this.listener = listener;
		this.unreadOnly = unreadOnly;
		this.fromDate = fromTimeStamp;
	}

	/**
	 * Method performed by the AsyncTask. String contains the specific list to fetch.
	 * 
	 * @params Name of list to fetch
	 * @returns Tweet data list
	 */
	@Override
	protected List<TwitterNews> doInBackground(String... params) {
		Cursor cursor;
		List<TwitterNews> data;
		try {
			String selection = null;
			String[] selectionArgs = null;
			String list = params[0];
			// No filter: ALL returns every row even when unreadOnly is set.
			if (ALL.equals(list)) {}
			else if (ALL_UNREAD.equals(list)) {
				// With unreadOnly false, ALL_UNREAD is unfiltered, the same as ALL.
				if (unreadOnly) {
					selection = "read = ?";
					selectionArgs = new String[] { "0" };
				}
			} else if (PREFETCHED.equals(list)) {
				if (unreadOnly) {
					selection = "read = ? AND (article IS NOT NULL OR isMedia = 1 )";
					selectionArgs = new String[] { "0" };
				} else {
					selection = "(article IS NOT NULL OR isMedia = 1 )";
				}

			} else if (SAVED.equals(list)) {
				// SAVED ignores unreadOnly.
				selection = "saved = 1";
			} else if (INDIVIDUAL_SOURCE.equals(list)) {
				// Without a second param, the query is unfiltered.
				if (params.length > 1) {
					list = params[1];
					if (unreadOnly) {
						selection = "read = ? AND sourceRealName = ?";
						selectionArgs = new String[] { "0", list };
					} else {
						selection = "sourceRealName = ?";
						selectionArgs = new String[] { list };
					}
				}
			} else if (!TextUtils.isEmpty(list)) {
				if (unreadOnly) {
					selection = "read = ? AND list = ?";
					selectionArgs = new String[] { "0", list };
				} else {
					selection = "list = ?";
					selectionArgs = new String[] { list };
				}
			}

			// Keeps only rows older than fromDate (newer when oldest first); 1000 gives "pubdate < 1000". Zero
			// or less means no date limit. The long is appended to the selection, not bound as an
			// argument.
			if (fromDate > 0) {
				if (selection == null) {
					selection = "pubdate " + (SettingsActivity.getOldestFirstPref(context) ? "> " : "< ") + fromDate;
				} else {
					selection = selection + " AND pubdate " + (SettingsActivity.getOldestFirstPref(context) ? "> " : "< ") + fromDate;
				}
			}

			cursor = context.getContentResolver().query(DBProvider.CONTENT_URI_ALL, null, selection, selectionArgs,
					null);
			data = TwitterHelper.convertToTwitterNews(cursor);
			cursor.close();
			return data;
		} catch (Exception e) {
			// On error return null
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Deliver the data to the main thread.
	 * 
	 * @params Tweet data list
	 */
	@Override
	protected void onPostExecute(List<TwitterNews> result) {
		if (listener != null) {
			listener.onDataLoaded(result);
		}
	}

	/**
	 * Custom interface for returning data to the main thread.
	 * 
	 */
	public interface DataLoadedListener {
		void onDataLoaded(List<TwitterNews> data);
	}

}
