/*
 * Feeds the widget list through a factory. On each onDataSetChanged the factory queries DBProvider
 * for every unread row, newest pubdate first, and keeps the tweet text and source real name in
 * memory. It then builds one RemoteViews per position from that list. The new list replaces rows
 * in a single assignment after the query, so getCount and getViewAt keep serving the old rows
 * until the new ones are ready.
 */
package com.jv.flyne.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.text.Html;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.jv.flyne.R;
import com.jv.flyne.data.db.DBCols;
import com.jv.flyne.data.db.DBProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the rows of ScrollWidgetProvider's list: the newest unread stories, text and source.
 */
public class ScrollWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new ScrollRemoteViewsFactory(getApplicationContext());
	}

	static class ScrollRemoteViewsFactory implements RemoteViewsFactory {

		private final Context context;
		/** Pairs of tweet text and source name, newest first. */
		private List<String[]> rows = new ArrayList<String[]>();

		ScrollRemoteViewsFactory(Context context) {
			this.context = context;
		}

		@Override
		public void onCreate() {}

		/**
		 * Runs on a binder thread, so the rows are read synchronously here.
		 */
		@Override
		public void onDataSetChanged() {
			List<String[]> newRows = new ArrayList<String[]>();
			// The call comes from the launcher's process: query the provider with the app's own identity.
			long token = Binder.clearCallingIdentity();
			try {
				Cursor c = context.getContentResolver().query(DBProvider.CONTENT_URI_ALL,
						new String[] { DBCols.KEY_TWEET, DBCols.KEY_SOURCE_REAL_NAME },
						DBCols.KEY_READ + " = ?", new String[] { "0" }, DBCols.KEY_PUBDATE + " DESC");
				if (c != null) {
					while (c.moveToNext()) {
						// Indexes 0 and 1 follow the projection order: tweet text, then source
						// name.
						newRows.add(new String[] { c.getString(0), c.getString(1) });
					}
					c.close();
				}
			} finally {
				// Restored in finally even when the query throws.
				Binder.restoreCallingIdentity(token);
			}
			// Readers see either the whole old list or the whole new one.
			rows = newRows;
		}

		@Override
		public void onDestroy() {
			rows.clear();
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public RemoteViews getViewAt(int position) {
			String[] row = rows.get(position);
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_row);
			// Html.fromHtml turns stored markup and entities into styled text for both fields.
			views.setTextViewText(R.id.title, Html.fromHtml(row[0]));
			views.setTextViewText(R.id.source, Html.fromHtml(row[1]));
			// Completes the provider's PendingIntent template, so a tap opens the app.
			views.setOnClickFillInIntent(R.id.widget_row, new Intent());
			return views;
		}

		@Override
		public RemoteViews getLoadingView() {
			// Null lets the host show its default loading view.
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions and are declared unstable, since a reload can shift every
			// row.
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}
	}
}
