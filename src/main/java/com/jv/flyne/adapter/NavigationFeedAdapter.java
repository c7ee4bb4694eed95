/*
 * Builds the rows of a navigation list from a flat list of news items. loadData groups the items
 * by source real name into MenuFeedItem rows, and puts one row in front that holds the whole list
 * under the category title. getView binds each row's title and unread count, and either a profile
 * picture or a home icon. It then hands that row's news list and its position to the click
 * listener. The constructor runs loadData once, and later calls to loadData rebuild the rows.
 */
package com.jv.flyne.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jv.flyne.R;
import com.jv.flyne.common.ViewHolder;
import com.jv.flyne.data.model.TwitterNews;
import com.jv.flyne.util.TypeFaces;
import com.jv.flyne.util.image.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavigationFeedAdapter extends BaseAdapter {


	/**
	 * Null until loadData receives a non-empty list; getCount reports 0 while it is null.
	 */
	private List<MenuFeedItem> data = null;
	private String categoryName;

	private LayoutInflater inflater;
	private Context context;
	private NavigationFeedItemClickedListener listener;
	private SharedPreferences prefs;


	public NavigationFeedAdapter(Context ctx, String categoryName, List<TwitterNews> news, NavigationFeedItemClickedListener listener) {
		this.prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		this.inflater = LayoutInflater.from(ctx);
		this.context = ctx;
		this.categoryName = categoryName;
		this.listener = listener;
		loadData(news);
	}


	public void loadData(List<TwitterNews> news) {

		// On null or empty input the previous rows are kept unchanged, which means no rows right
		// after construction.
		if (news == null || news.size() == 0) {
			return;
		}

		data = new ArrayList<NavigationFeedAdapter.MenuFeedItem>();

		String title;
		// Groups are keyed by source real name; being a HashMap, the order of the group rows after
		// the first one is unspecified.
		Map<String, MenuFeedItem> mapIds = new HashMap<String, MenuFeedItem>();

		for (TwitterNews twitterNews : news) {

			title = twitterNews.getSourceRealName();

			if (!mapIds.containsKey(title)) {

				String profilePicUrl = twitterNews.getProfilePicUrl();
				// Without a profile picture, a favicon URL is built from the host of getSource. If
				// the source is not a valid URL, the host of getUrl is used instead. If both fail,
				// the URL stays empty and getView shows the home icon.
				if (TextUtils.isEmpty(profilePicUrl)) {
					try {
						String domain = new URL(twitterNews.getSource()).getHost();
						profilePicUrl = "https://www.google.com/s2/favicons?domain=" + domain;
					} catch (MalformedURLException e) {
						try {
							String domain = new URL(twitterNews.getUrl()).getHost();
							profilePicUrl = "https://www.google.com/s2/favicons?domain=" + domain;
						} catch (Exception e1) {
							// ignore
						}
					}
				}

				List<TwitterNews> list = new ArrayList<TwitterNews>();
				list.add(twitterNews);
				// Only the first item of a source decides the group's picture; later items of that
				// source just join its list.
				mapIds.put(title, new MenuFeedItem(list, title, profilePicUrl));
			} else {
				MenuFeedItem item = mapIds.get(title);
				item.news.add(twitterNews);
			}

		}

		// Placeholder category keys are swapped for display titles; any other name is shown as
		// given.
		if ("%all_UnRead%".equals(categoryName)) {
			categoryName = "All unread";
		}
		else if ("%saved%".equals(categoryName)) {
			categoryName = "Saved";
		}

		// The aggregate row holds the caller's list itself and a null picture. Example: sources A,
		// B, A give rows [category(3), A(2), B(1)], with A and B in either order.
		data.add(new MenuFeedItem(news, categoryName, null));

		// now add all one by one 
		for (String id : mapIds.keySet()) {
			MenuFeedItem item = mapIds.get(id);
			data.add(item);
		}

	}


	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public MenuFeedItem getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Rows are recycled, so every view below is rebound on each call, including the click
		// listener.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.menu_feed_row, parent, false);
		}

		TextView text = ViewHolder.get(convertView, R.id.title);
		NetworkImageView profilePic = ViewHolder.get(convertView, R.id.profilePic);
		ImageView allUnreadPic = ViewHolder.get(convertView, R.id.allUnreadPic);
		TextView count = ViewHolder.get(convertView, R.id.unreadCount);

		TypeFaces.setBold(text);
		TypeFaces.setLight(count);

		text.setText(data.get(position).title);

		final List<TwitterNews> list = data.get(position).news;

		// Counts unread items of this row only; the aggregate row counts the whole list.
		int unreadCount = 0;
		for (TwitterNews news : list) {
			if (!news.isRead()) {
				unreadCount++;
			}
		}

		if (unreadCount > 0) {
			count.setVisibility(View.VISIBLE);
			// Counts above 99 are capped in the badge, e.g. 150 unread shows "99+".
			count.setText(unreadCount > 99 ? "99+" : "" + unreadCount);
		}
		else {
			// INVISIBLE rather than GONE keeps the badge's space in the layout.
			count.setVisibility(View.INVISIBLE);
		}


		// An empty picture marks either the aggregate row or a source with no usable URL; both
		// show the built-in home icon.
		if (TextUtils.isEmpty(data.get(position).profilePic)) {
			allUnreadPic.setVisibility(View.VISIBLE);
			profilePic.setVisibility(View.GONE);
			
			allUnreadPic.setImageResource(R.drawable.ic_action_home_light);

		}
		else {
			allUnreadPic.setVisibility(View.GONE);
			profilePic.setVisibility(View.VISIBLE);
			ImageLoader.getInstance(context).loadBitmapFromURL(
					profilePic, data.get(position).profilePic, 0, 0, 0, false, null);
		}

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					// Passes the row's own news list, not the whole feed, together with the row
					// position, which is 0 for the aggregate row.
					listener.onNavigationItemClicked(list, position);
				}
			}
		});

		return convertView;
	}

	public interface NavigationFeedItemClickedListener {
		public void onNavigationItemClicked(List<TwitterNews> data, int position);
	}

	/**
	 * One navigation row: its news list, display title and picture URL, where null or empty
	 * selects the home icon.
	 */
	public class MenuFeedItem {
		public List<TwitterNews> news;
		public String title;
		public String profilePic;


		public MenuFeedItem(List<TwitterNews> news, String title, String profilePic) {
			this.news = news;
			this.title = title;
			this.profilePic = profilePic;
		}
	}

}
