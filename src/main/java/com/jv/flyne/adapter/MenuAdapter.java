/*
 * Builds the drawer's two-level menu: fixed and saved groups, each with per-source children and
 * unread counts. reloadEverything rebuilds the groups from prefs and carries over each group's
 * count and expanded flag by feed id. It then starts background content-provider queries:
 * reloadCounts recounts every group, and loadSource lists one group's sources. Each query works on
 * the FeedCategory objects it was given and writes its results back on the main thread before
 * redrawing. Clicks on groups and on the expand arrow are passed to the OnMenuItemClicked
 * listener.
 */
package com.jv.flyne.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jv.flyne.R;
import com.jv.flyne.common.ViewHolder;
import com.jv.flyne.data.db.DBProvider;
import com.jv.flyne.tasks.LoadListsTask;
import com.jv.flyne.util.Constants;
import com.jv.flyne.util.TypeFaces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Navigation drawer menu. Groups are "All unread", "Saved", then every saved Twitter/popular list
 * and every saved Feedly category, each with its unread count. The children of a group are the
 * sources (sourceRealName) of its stored items, loaded when the group expands.
 */
public class MenuAdapter extends BaseExpandableListAdapter {

	/**
	 * Built-in entries. MainActivity swaps these names for the ids, which are the LoadListsTask
	 * markers.
	 */
	private static final String ALL_UNREAD_NAME = "All unread";
	private static final String SAVED_NAME = "Saved";

	/**
	 * Upper bound of rows read for a count or a source list; counts above 99 show as "99+".
	 */
	private static final String QUERY_LIMIT = "1000";

	private List<FeedCategory> categories = new ArrayList<FeedCategory>();

	private LayoutInflater inflater;
	private Context context;
	private OnMenuItemClicked listener;

	public MenuAdapter(Context ctx, OnMenuItemClicked listener) {
		// The inflater keeps the Activity context so rows use its theme; only queries use the
		// application context.
		this.inflater = LayoutInflater.from(ctx);
		// Queries run in background tasks, which must not hold on to the Activity.
		this.context = ctx.getApplicationContext();
		this.listener = listener;
		// Runs during construction, so the listener must already be set and the first queries
		// start at once.
		reloadEverything();
	}

	/**
	 * Rebuilds the groups from the saved-list prefs, then reloads the counts. A group that was
	 * expanded before (same id) stays expanded and gets its sources again.
	 */
	public void reloadEverything() {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

		// Keyed by feedId, so a list that was renamed but kept its id keeps its state.
		Map<String, FeedCategory> previous = new HashMap<String, FeedCategory>();
		for (FeedCategory category : categories) {
			previous.put(category.feedId, category);
		}

		List<FeedCategory> newCategories = new ArrayList<FeedCategory>();
		newCategories.add(new FeedCategory(ALL_UNREAD_NAME, LoadListsTask.ALL_UNREAD));
		newCategories.add(new FeedCategory(SAVED_NAME, LoadListsTask.SAVED));
		addCategories(newCategories, prefs.getString(Constants.savedListsPref, ""),
				prefs.getString(Constants.savedListsIdsPref, ""));
		addCategories(newCategories, prefs.getString(Constants.feedly_savedListsPref, ""),
				prefs.getString(Constants.feedly_savedListsIdsPref, ""));

		// Carrying over the old count avoids showing zero until reloadCounts finishes.
		for (FeedCategory category : newCategories) {
			FeedCategory old = previous.get(category.feedId);
			if (old != null) {
				category.unreadCount = old.unreadCount;
				category.expanded = old.expanded;
			}
		}

		categories = newCategories;
		// Redraws before any query returns, so new groups appear at once, with no children and a
		// count of zero.
		notifyDataSetChanged();

		for (FeedCategory category : categories) {
			if (category.expanded) {
				// reloadCounts below also queries the sources of expanded groups, so these groups
				// get their sources twice; whichever write lands last wins.
				loadSource(category);
			}
		}
		reloadCounts();
	}

	/**
	 * Names and ids are parallel SEPARATOR-joined strings: entry i of one belongs to entry i of
	 * the other. Empty entries are skipped.
	 */
	private void addCategories(List<FeedCategory> list, String names, String ids) {
		// String.split treats SEPARATOR as a regular expression and drops trailing empty entries;
		// an empty pref gives one empty name, which is skipped.
		String[] listNames = names.split(Constants.SEPARATOR);
		String[] listIds = ids.split(Constants.SEPARATOR);
		for (int i = 0; i < listNames.length; i++) {
			if (!TextUtils.isEmpty(listNames[i])) {
				// The same index i is used for both arrays, so skipping an empty name keeps the
				// rest aligned. With names A, (empty), B, A gets ids[0] and B gets ids[2]. The ids
				// must have at least as many entries as the names.
				list.add(new FeedCategory(listNames[i], listIds[i]));
			}
		}
	}

	/**
	 * Recounts the unread items of every group in the background, and the sources of the
	 * expanded groups, then redraws.
	 */
	public void reloadCounts() {
		// A copy, so reloadEverything can swap in a new categories list while this task runs;
		// results go onto the copied objects.
		final List<FeedCategory> snapshot = new ArrayList<FeedCategory>(categories);

		new AsyncTask<Void, Void, Map<FeedCategory, Integer>>() {

			private Map<FeedCategory, List<Source>> sources = new HashMap<FeedCategory, List<Source>>();

			@Override
			protected Map<FeedCategory, Integer> doInBackground(Void... params) {
				Map<FeedCategory, Integer> counts = new HashMap<FeedCategory, Integer>();
				try {
					for (FeedCategory category : snapshot) {
						counts.put(category, countUnread(category));
						if (category.expanded) {
							sources.put(category, querySources(category));
						}
					}
				} catch (Exception e) {
					// An exception stops the loop, but the counts gathered so far are still
					// applied in onPostExecute.
					if (Constants._debug) Log.e(Constants.TAG, "MenuAdapter::reloadCounts", e);
				}
				return counts;
			}

			@Override
			protected void onPostExecute(Map<FeedCategory, Integer> counts) {
				for (Map.Entry<FeedCategory, Integer> entry : counts.entrySet()) {
					entry.getKey().unreadCount = entry.getValue();
				}
				for (Map.Entry<FeedCategory, List<Source>> entry : sources.entrySet()) {
					entry.getKey().sources = entry.getValue();
				}
				notifyDataSetChanged();
			}
		}.execute();
	}

	/**
	 * Loads the sources of a group in the background, then redraws.
	 */
	public void loadSource(final FeedCategory category) {
		new AsyncTask<Void, Void, List<Source>>() {

			@Override
			protected List<Source> doInBackground(Void... params) {
				try {
					return querySources(category);
				} catch (Exception e) {
					if (Constants._debug) Log.e(Constants.TAG, "MenuAdapter::loadSource", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(List<Source> result) {
				// A failed query leaves the previous sources in place.
				if (result != null) {
					category.sources = result;
					notifyDataSetChanged();
				}
			}
		}.execute();
	}

	/**
	 * The unread rows of a group (see groupRows).
	 */
	private int countUnread(FeedCategory category) {
		String[] rows = groupRows(category);
		int count = 0;
		// Counts rows that are unread and in the group. For All unread this becomes "read = ? AND
		// read = ?" with 0 and 0. At most QUERY_LIMIT rows come back, so 1200 unread rows count as
		// 1000, which still shows as "99+".
		Cursor c = context.getContentResolver().query(limitedUri(), new String[] { "tweetid" },
				"read = ? AND " + rows[0], new String[] { "0", rows[1] }, null);
		if (c != null) {
			count = c.getCount();
			c.close();
		}
		return count;
	}

	/**
	 * A group's rows as a selection and its one argument: "All unread" takes the unread rows,
	 * "Saved" the saved ones, any other group the rows of its list id.
	 */
	private static String[] groupRows(FeedCategory category) {
		if (LoadListsTask.ALL_UNREAD.equals(category.feedId)) {
			return new String[] { "read = ?", "0" };
		} else if (LoadListsTask.SAVED.equals(category.feedId)) {
			return new String[] { "saved = ?", "1" };
		}
		// Any id that is not one of the two markers is treated as a listId value.
		return new String[] { "listId = ?", category.feedId };
	}

	/**
	 * Distinct sourceRealName values of a group's rows, sorted by name, each with its unread
	 * count.
	 */
	private List<Source> querySources(FeedCategory category) {
		String[] rows = groupRows(category);
		Map<String, Source> byName = new LinkedHashMap<String, Source>();
		Cursor c = context.getContentResolver().query(limitedUri(),
				new String[] { "sourceRealName", "read" }, rows[0], new String[] { rows[1] }, null);
		if (c != null) {
			int nameIndex = c.getColumnIndex("sourceRealName");
			int readIndex = c.getColumnIndex("read");
			while (c.moveToNext()) {
				String name = c.getString(nameIndex);
				if (TextUtils.isEmpty(name)) {
					continue;
				}
				Source source = byName.get(name);
				if (source == null) {
					source = new Source(name);
					byName.put(name, source);
				}
				// Every source with a name is listed, even one whose rows are all read. For rows
				// (A, unread), (B, read), (A, unread), A gets 2 and B gets 0.
				if (c.getInt(readIndex) == 0) {
					source.unreadCount++;
				}
			}
			c.close();
		}

		List<Source> result = new ArrayList<Source>(byName.values());
		// The sort replaces the LinkedHashMap's query order, so children appear alphabetically
		// regardless of case.
		Collections.sort(result, new Comparator<Source>() {

			@Override
			public int compare(Source lhs, Source rhs) {
				return lhs.sourceName.compareToIgnoreCase(rhs.sourceName);
			}
		});
		return result;
	}

	private static Uri limitedUri() {
		return DBProvider.CONTENT_URI_ALL.buildUpon().appendQueryParameter("limit", QUERY_LIMIT).build();
	}

	private static String countText(int count) {
		// 99 shows as "99" and 100 as "99+".
		return count > 99 ? "99+" : "" + count;
	}

	@Override
	public int getGroupCount() {
		return categories.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// sources is never null: it starts as an empty list and is only replaced with non-null
		// query results.
		return categories.get(groupPosition).sources.size();
	}

	@Override
	public FeedCategory getGroup(int groupPosition) {
		return categories.get(groupPosition);
	}

	@Override
	public Source getChild(int groupPosition, int childPosition) {
		return categories.get(groupPosition).sources.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// feedName is not used for the id, so renaming a list keeps its id.
		return categories.get(groupPosition).feedId.hashCode();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return getChild(groupPosition, childPosition).sourceName.hashCode();
	}

	/**
	 * False: MainActivity clears the checked row with setItemChecked(-1, true), and with stable ids
	 * the list would ask for the id of position -1.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.menu_group_row, parent, false);
		}

		TextView title = ViewHolder.get(convertView, R.id.title);
		TextView count = ViewHolder.get(convertView, R.id.unreadCount);
		ImageView indicator = ViewHolder.get(convertView, R.id.expandIndicator);

		TypeFaces.setBold(title);
		TypeFaces.setLight(count);

		final FeedCategory category = categories.get(groupPosition);
		title.setText(Html.fromHtml(category.feedName));
		count.setText(countText(category.unreadCount));
		indicator.setImageResource(isExpanded ? android.R.drawable.arrow_up_float
				: android.R.drawable.arrow_down_float);

		// The row and the indicator handle their own clicks: the list has no group click
		// listener, so the row opens the list and the indicator expands or collapses it.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCategoryClicked(category, groupPosition);
				}
			}
		});
		indicator.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCategoryExpanded(category, groupPosition);
				}
			}
		});

		return convertView;
	}

	/**
	 * Child clicks go through the list's OnChildClickListener, so the row sets no listener.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.menu_source_row, parent, false);
		}

		TextView title = ViewHolder.get(convertView, R.id.title);
		TextView count = ViewHolder.get(convertView, R.id.unreadCount);

		TypeFaces.setLight(title);
		TypeFaces.setLight(count);

		Source source = getChild(groupPosition, childPosition);
		title.setText(source.sourceName);
		if (source.unreadCount > 0) {
			count.setVisibility(View.VISIBLE);
			count.setText(countText(source.unreadCount));
		} else {
			// INVISIBLE rather than GONE keeps the count's space, so titles line up whether or not
			// a count shows.
			count.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * A drawer group: a saved list or Feedly category, or one of the two built-in entries.
	 */
	public static class FeedCategory {
		private String feedName;
		private String feedId;
		/**
		 * Shown as the group badge; set by reloadCounts and carried over by reloadEverything.
		 */
		private int unreadCount = 0;
		/**
		 * Set through setExpanded by the listener; reloadEverything and reloadCounts load sources
		 * only for groups with this flag.
		 */
		private boolean expanded = false;
		private List<Source> sources = new ArrayList<Source>();

		public FeedCategory(String feedName, String feedId) {
			this.feedName = feedName;
			this.feedId = feedId;
		}

		public String getFeedName() {
			return feedName;
		}

		public String getFeedId() {
			return feedId;
		}

		public void setExpanded(boolean expanded) {
			this.expanded = expanded;
		}
	}

	/**
	 * A drawer child: one source (sourceRealName) of a group.
	 */
	public static class Source {
		private String sourceName;
		private int unreadCount = 0;

		public Source(String sourceName) {
			this.sourceName = sourceName;
		}

		public String getSourceName() {
			return sourceName;
		}
	}

	public interface OnMenuItemClicked {
		void onCategoryExpanded(FeedCategory category, int groupPosition);

		void onCategoryClicked(FeedCategory category, int groupPosition);

		void onSourceClicked(Source source, int groupPosition, int childPosition);
	}
}
