/*
 * Two helpers for item rows. markFeedAsRead changes the read flag on the given objects right away
 * and leaves the DB work to a background task. getProfilePicUrl picks the author's picture or
 * builds a favicon URL from a host.
 */
package com.jv.flyne.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.jv.flyne.data.TwitterHelper;
import com.jv.flyne.data.model.TwitterNews;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Utils {

	private static final String FAVICON_URL = "https://www.google.com/s2/favicons?domain=";

	/**
	 * Flags the unread items as read at once, so the caller can redraw straight away, then writes
	 * them to the DB on a pool thread. Items already read are not written again.
	 */
	public static void markFeedAsRead(Context ctx, List<TwitterNews> items) {
		if (items == null || items.isEmpty()) {
			return;
		}
		final List<TwitterNews> toSave = new ArrayList<TwitterNews>();
		for (TwitterNews news : items) {
			if (news != null && !news.isRead()) {
				news.setRead(true);
				toSave.add(news);
			}
		}
		if (toSave.isEmpty()) {
			return;
		}

		// The application context is kept, so the pending task does not hold an activity.
		final Context context = ctx.getApplicationContext();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				for (TwitterNews news : toSave) {
					TwitterHelper.markAsRead(context, news);
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The picture shown next to an item. Twitter rows store the author's picture URL. Feedly rows
	 * store the feed's streamId in that field, so a favicon URL is built from the host of the
	 * feed's site, or else of the article URL, the same way the navigation menu does. Returns null
	 * when neither host can be read.
	 */
	public static String getProfilePicUrl(TwitterNews news) {
		String picUrl = news.getProfilePicUrl();
		if (!"feedlyProvider".equals(news.getProvider()) && !TextUtils.isEmpty(picUrl)) {
			return picUrl;
		}
		try {
			return FAVICON_URL + new URL(news.getSource()).getHost();
		} catch (MalformedURLException e) {
			try {
				return FAVICON_URL + new URL(news.getUrl()).getHost();
			} catch (MalformedURLException e1) {
				return null;
			}
		}
	}
}
