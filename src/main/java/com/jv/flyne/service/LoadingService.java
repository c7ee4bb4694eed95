/*
 * Runs one content refresh per received intent on the IntentService worker thread. It first checks
 * whether the network allows loading, then fetches tweets either directly from Twitter or from the
 * app server, and then Feedly streams if a Feedly user is connected. Each source reports its added
 * count to sendBroadCastAndPrefetchIfNeeded, which sums the counts and posts an UpdateUIEvent only
 * once both loading flags are false. The flags and the counter are reset at the start of each
 * intent.
 */
package com.jv.flyne.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.jv.flyne.SettingsActivity;
import com.jv.flyne.application.FlyneApplication;
import com.jv.flyne.data.FeedlyHelper;
import com.jv.flyne.data.ServerHelper;
import com.jv.flyne.data.TwitterHelper;
import com.jv.flyne.event.Event;
import com.jv.flyne.util.Constants;
import com.jv.flyne.util.NetworkUtils;
import com.jv.flyne.widget.ScrollWidgetProvider;

import java.util.ArrayList;
import java.util.Map;

public class LoadingService extends IntentService {

	private final static String TAG = "com.jv.flyne.LoadingService";
	private boolean loadArticles;
	private int totalAdded;
	/**
	 * volatile makes each write visible to other threads, which matters if a listener callback
	 * clears a flag off the worker thread.
	 */
	private volatile boolean isLoadingTwitter = false;
	private volatile boolean isLoadingFeedly = false;

	public LoadingService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Smoothest background task execution
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// When the checks below set this, no source is queried, no UI event is posted and the
		// widget is not refreshed.
		boolean userCancelled = false;
		if (intent != null) {
			isLoadingTwitter = false;
			isLoadingFeedly = false;
			totalAdded = 0;

			loadArticles = intent.getBooleanExtra("com.jv.flyne.extra.LoadArticles", false);
			boolean forceRefresh = intent.getBooleanExtra("com.jv.flyne.extra.forceRefresh", false);

			// check for feedly connection
            if (FeedlyHelper.isConnectedUser(getApplicationContext())) {
                // Marking Feedly as pending before the tweet load stops the tweet report from
                // posting the UI event early, e.g. 3 tweets then 2 Feedly items give an event with
                // 5 rather than an early one with 3.
                isLoadingFeedly = true;
            }
						
			//if user pref is to refresh only on wifi
			if (SettingsActivity.getRefreshOnWifiOnlyPref(getApplicationContext()) 
					&& !NetworkUtils.isConnectedOnWifi(getApplicationContext())  && !forceRefresh) {
				// The Wi-Fi-only preference blocks a non-Wi-Fi refresh unless forceRefresh is set;
				// forceRefresh does not bypass the no-internet check.
				userCancelled = true;
			} else if (!NetworkUtils.isConnectedToInternet(getApplicationContext())) {
				userCancelled = true;
			}

			if (!userCancelled) {
				// get twitter data
				if (TwitterHelper.isConnectedUser(getApplicationContext())) {
					// Exactly one tweet source is used: Twitter directly for a connected Twitter
					// user, otherwise the server.
					fromTwitter();
				} else {
					fromServer();
				}
				// get feedly news
				if (FeedlyHelper.isConnectedUser(getApplicationContext())) {
					fromFeedly();
				}
			}
		}
	}

	private void fromFeedly() {
		isLoadingFeedly = true;
		FeedlyHelper feedly = new FeedlyHelper(getApplicationContext(), new FeedlyHelper.FeedlyLoaderListener() {
			@Override
			public void onCredentialsStored() {}

			@Override
			public void onStreamsLoaded(int articleCount) {
				isLoadingFeedly = false;
				sendBroadCastAndPrefetchIfNeeded(articleCount);
			}

			@Override
			public void onCategoriesLoaded(ArrayList<Map.Entry<String, String>> loadedData) {}
		});
		feedly.loadFeedlyFeeds();
	}

	/**
	 * Load new twitter lists from twitter.
	 *
	 * Send Broadcast to update UI on completion.
	 */
	private void fromTwitter(){
		if (Constants._debug) Log.v(Constants.TAG, "Started "+TAG);
		isLoadingTwitter = true;
		// loadUserLists returns the added count directly, so the flag is cleared before that count
		// is reported.
		int addedTweets = TwitterHelper.loadUserLists(this);
		isLoadingTwitter = false;
		sendBroadCastAndPrefetchIfNeeded(addedTweets);
	}

	/**
	 * Load new twitter lists from server db.
	 *
	 * Send Broadcast to update UI on completion.
	 */
	private void fromServer() {
		isLoadingTwitter = true;
		if (Constants._debug) Log.v(Constants.TAG, "Started "+TAG);

		ServerHelper serverHelper = new ServerHelper(this, new ServerHelper.TweetsLoadedListener() {
			@Override
			public void onTweetsLoaded(int addedTweets) {
				isLoadingTwitter = false;
				sendBroadCastAndPrefetchIfNeeded(addedTweets);
			}
		});
		serverHelper.loadUserLists();
	}

	/**
	 * Check newly added tweets and start prefetching tasks
     */
	private void sendBroadCastAndPrefetchIfNeeded(int addedTweets) {
		// Counts from every source accumulate, so the event carries the running total, not this
		// call's count.
		totalAdded += addedTweets;
		if (totalAdded > 0){
			if (Constants._debug) Log.v(Constants.TAG, "Got "+addedTweets+" new tweets");
			if (!isLoadingTwitter && !isLoadingFeedly) {
				FlyneApplication.getBus().post(new Event.UpdateUIEvent(totalAdded));
			}
			// Prefetch runs on each report with a positive total, even while the UI event is still
			// deferred, so with two sources it can run twice.
			if (loadArticles) {
				TwitterHelper.preloadUnreadArticles(getApplicationContext());
			}
		} else {
			if (Constants._debug) Log.v(Constants.TAG, "No new tweets");
			if (!isLoadingTwitter && !isLoadingFeedly) {
				FlyneApplication.getBus().post(new Event.UpdateUIEvent(0));
			}
		}

        // Update widget
        refreshWidget();
	}

    /**
     * Refreshes the scroll widget on every source report, asking it to keep its scroll position.
     */
    private void refreshWidget() {
        Intent intent = new Intent(getApplicationContext(), ScrollWidgetProvider.class);
        intent.setAction("com.jv.flyne.widget.scroll.update");
        intent.putExtra("com.jv.flynewidget.no.reset.position", true);
        sendBroadcast(intent);
    }

}
