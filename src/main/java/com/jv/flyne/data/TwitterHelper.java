package com.jv.flyne.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.jv.flyne.data.db.DBProvider;
import com.jv.flyne.data.model.TwitterNews;
import com.jv.flyne.util.Constants;
import com.jv.flyne.util.HtmlUtils;
import com.jv.flyne.util.NetworkUtils;
import com.jv.flyne.util.Utils;
import com.jv.flyne.util.image.ImageLoader;
import com.jv.flyne.widget.ScrollWidgetProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;

import twitter4j.MediaEntity;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.URLEntity;
import twitter4j.UserList;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterHelper {
	
	/**
	 * Shared client, lazily created by each method that talks to Twitter. Credentials are read
	 * only when it is built.
	 */
	public static Twitter twitter;
	
	/**
	 * Creates a new Twitter instance from the stored credentials
	 * @param ctx
	 */
	public static Twitter initTwitterInstance(Context ctx) {
		
		SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String appconsumerKey = prefs.getString(Constants.app_consumer_key_pref, "");
		String appconsumerSecret = prefs.getString(Constants.app_consumer_secret_pref, "");
		
		// load default consumer key and secret
		if(TextUtils.isEmpty(appconsumerKey) || TextUtils.isEmpty(appconsumerSecret)) {
			appconsumerKey = "YOUR_TWITTER_CONSUMER_KEY";
			appconsumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
			prefs.edit().putString(Constants.app_consumer_key_pref, appconsumerKey).commit();
			prefs.edit().putString(Constants.app_consumer_secret_pref, appconsumerSecret).commit();
		}
				
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setUseSSL(true);
		cb.setDebugEnabled(true)
				.setOAuthConsumerKey(appconsumerKey)
				.setOAuthConsumerSecret(appconsumerSecret)
				.setOAuthAccessToken(prefs.getString(Constants.tokenPref, ""))
				.setOAuthAccessTokenSecret(prefs.getString(Constants.tokenSecretPref, ""));
		cb.setGZIPEnabled(true);
		
		// Tokens are read when the configuration is built, so an instance built before login
		// carries empty tokens.
		TwitterFactory tf = new TwitterFactory(cb.build());
		Twitter twitter = tf.getInstance();
		
		return twitter;
	}

	/**
	 * Return a map of (list string ID, list name) for logged in user defaut screen name 
	 * @param ctx
	 * @return
	 */
	public static ArrayList<Map.Entry<String, String>> getListsInfo(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return getListsInfo(ctx, prefs.getString(Constants.userNamePref, ""));
	}
	
	/**
	 * Return a map of (list string ID, list name) for user
	 * @param ctx
	 * @param userName
	 * @return map of lists info for a user in map/ArrayList format
	 */
	public static ArrayList<Map.Entry<String, String>> getListsInfo(Context ctx, String userName) {
		
		// The shared instance is created once from the stored credentials and reused afterwards.
		if (twitter == null) {
			twitter = initTwitterInstance(ctx);
		}
		
		Map<String, String> listsInfo = new HashMap<String, String>();
		ArrayList<Map.Entry<String, String>> entries = null;
		try {
			ResponseList<UserList> userListArray = twitter.getUserLists(userName);
			for (UserList list : userListArray) {
				listsInfo.put(String.valueOf(list.getId()), list.getName());
				if (Constants._debug) Log.i(Constants.TAG, "list id :: " + list.getId());
			}
			// sort alphabetically
			entries = new ArrayList<Map.Entry<String, String>>( listsInfo.entrySet() );
		    // Lists are ordered by name. Ids come from a map key, so each id appears once.
		    Collections.sort( entries, new Comparator<Map.Entry<String, String>>() {
		        @Override
		        public int compare(Map.Entry<String, String> lhs, Map.Entry<String, String> rhs) {
		            return lhs.getValue().compareTo( rhs.getValue() );
		        }}
		    );
		} catch (Exception e) {
			e.printStackTrace();
			// Any API failure returns null rather than an empty list. Callers must check for null.
			return null;
		}
		
		return entries;
	}
	
	
	/**
	 * Load available lists from user twitter, return total unread
	 * @param ctx
	 */
	public static int loadUserLists(Context ctx) {

		SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		
		if (twitter == null) {
			twitter = initTwitterInstance(ctx);
		}
		
		int total = 0;
		
		// Names and ids are paired by index, so both prefs must list the same lists in the same
		// order. Splitting an empty pref gives one empty name, which the isEmpty check skips.
		String[] userListNames = prefs.getString(Constants.savedListsPref, "").split(Constants.SEPARATOR);
		String[] userListIds = prefs.getString(Constants.savedListsIdsPref, "").split(Constants.SEPARATOR);
		
		try {
			if (userListNames != null && userListNames.length > 0) {
				for (int i = 0; i < userListNames.length; i++) {
					if (!TextUtils.isEmpty(userListNames[i])) {
						
						// get the last status (tweet) id; default to 0
						long lastId = prefs.getLong(Constants.lastReadTweetIdPref + userListIds[i], 0L);
						int previousUnreadCount = prefs.getInt(Constants.unreadCountPref + userListIds[i], 0);
						
						// An id that does not parse, or an ids array shorter than the names array,
						// throws here. That ends the loop and skips the total unread update below,
						// although counts for earlier lists are already saved.
						List<TwitterNews> results = getListsTweetNews(ctx, prefs, userListNames[i], Integer.valueOf(userListIds[i]), lastId);
						int inserted = insertDataInDB(ctx, results);
						// The unread count per list accumulates across refreshes; it is not reset
						// here.
						prefs.edit().putInt(Constants.unreadCountPref + userListIds[i], previousUnreadCount + inserted).commit();
						total += inserted;
					}
				}
				// twitterProvider
				int previousUnreadTotalCount = prefs.getInt(Constants.unreadCountPref, 0);
				prefs.edit().putInt(Constants.unreadCountPref, previousUnreadTotalCount + total).commit();
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return total;
	}
	
	
	/**
	 * Preload articles from news in low priority thread
	 * @param ctx
	 */
	public static void preloadUnreadArticles(final Context ctx) {
		// The handler is bound to the main looper, so the widget broadcast is posted from the main
		// thread whatever thread the listener runs on.
		final Handler handler = new Handler(Looper.getMainLooper());

		final Executor executor = ImageLoader.getInstance(ctx).getPreCacheExecutor();
		
		final Runnable refreshWidget = new Runnable() {
			public void run() {
				Intent updateintent = new Intent(ctx, ScrollWidgetProvider.class);
				updateintent.setAction("com.jv.flyne.widget.scroll.update");
				ctx.sendBroadcast(updateintent);
			}
		};
		
		final ArticleDownloader downloader = new ArticleDownloader(ctx, new ArticleDownloader.ArticleLoadedListener() {
			@Override
			public void onArticleLoaded(final TwitterNews news) {

				// The row update runs on the pre-cache executor, off the listener's thread.
				AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						updateRow(ctx, news);
						return null;
					}
				};
				
				try {
					asyncTask.executeOnExecutor(executor);
				} catch (Exception e) {
					Log.e(Constants.TAG, "Error updating row onArticleLoaded", e);
				}
				
				// Preload the Bitmap with large image size in low priority thread
				try {
					if (!TextUtils.isEmpty(Utils.getProfilePicUrl(news))) {
						ImageLoader.getInstance(ctx).loadBitmapIntoDiskCache(Utils.getProfilePicUrl(news), false);
					}
					if (!TextUtils.isEmpty(news.getImgUrl())) {
						ImageLoader.getInstance(ctx).loadBitmapIntoDiskCache(news.getImgUrl(), true);
					}
				} catch (Exception e) {
					Log.e(Constants.TAG, "Error with ImgUrl : "+news.getImgUrl(), e);
				}

				// update the widget with low frequency
				handler.removeCallbacks(refreshWidget);
				handler.postDelayed(refreshWidget, 3000);
			}
			
			@Override
			public void onError() {
			}
		});
		
		AsyncTask<Void, Void, List<TwitterNews>> asyncTask = new AsyncTask<Void, Void, List<TwitterNews>>() {
			@Override
			protected List<TwitterNews> doInBackground(Void... params) {
				List<TwitterNews> data = null;
				try {
					// Get recent unread articles
					Date cdate = new Date();
					// Only unread rows published within the last day are considered for
					// preloading.
					long ldate = cdate.getTime() - Constants.oneDay;
					String[] selectionArgs = { "0", String.valueOf(ldate) };
					String where = "read = ? AND pubdate > ?";
					Cursor c = ctx.getContentResolver().query(DBProvider.CONTENT_URI_ALL, null, where, selectionArgs, null);
					data = TwitterHelper.convertToTwitterNews(c);
					c.close();
				} catch (Exception e) {
					e.printStackTrace();
					data = null;
				}
				return data;
			}

			@Override
			protected void onPostExecute(List<TwitterNews> data) {
				// This runs on the main thread. A null list (no rows or a query error) makes
				// preloadArticles do nothing.
				preloadArticles(ctx, data, downloader);
			}
		};
		
		try {
			// If the executor rejects the task, the whole preload is skipped silently.
			asyncTask.executeOnExecutor(executor);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Download web sites contents from news
	 * @param context
	 * @param data
	 * @param downloader
	 */
	public static void preloadArticles(Context context, List<TwitterNews> data, final ArticleDownloader downloader) {

		// downloaded news count, depending of network
		int downloadedCount = 0;
		int downloadLimit = 0;
		
		// check preload sources list
		String[] preloadSourcesList = null;
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String preloadSourcePref = prefs.getString(Constants.feedly_preloadSourcesList, "");
		if (!TextUtils.isEmpty(preloadSourcePref)) {
			preloadSourcesList = preloadSourcePref.split(Constants.SEPARATOR);
		}
			
		if (data != null) {
			if (NetworkUtils.isConnectedOnWifi(context)) {
				downloadLimit = 60;
			} else if (NetworkUtils.isConnectedOn3G(context)) {
				downloadLimit = 20;
			} else if (NetworkUtils.isConnectedToInternet(context)) {
				downloadLimit = 5; 
			} else {
				// With no connection at all, nothing is preloaded.
				return;
			}
			
			for (TwitterNews news : data) {
				// The limit is checked before each download is counted. With downloadLimit 5, up
				// to six downloads start. Items that only preload an image never count toward the
				// limit. Once the limit is passed, the method returns and skips the rest of the
				// list.
				if (downloadedCount <= downloadLimit) {
					
					// sources stored by name hash code are always preloaded
					boolean forceDownload = false;
					// Sources listed in the preload pref are matched by the String.hashCode of
					// sourceRealName and are downloaded even if they already have an article.
					// Entries that are not numbers are logged and skipped. Forced downloads still
					// count toward the limit.
					if (preloadSourcesList != null) {
						for (String sourceHashCodeStr : preloadSourcesList) {
							try {
								int sourceHashCode = Integer.valueOf(sourceHashCodeStr);
								if (sourceHashCode == news.getSourceRealName().hashCode()) {
									forceDownload = true;
									break;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
					// Download article 
					if ((TextUtils.isEmpty(news.getArticle()) && !news.isMedia()) || forceDownload) {
						// Async download
						downloader.getSnacktoryArticle(news);
						downloadedCount++;
					} else if (news.isMedia() || !TextUtils.isEmpty(news.getImgUrl())) {
						// Preload Bitmap in disk cache (without memory cache)
						try {
							ImageLoader.getInstance(context).loadBitmapIntoDiskCache(news.getImgUrl(), true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					// Download limit for this preload session reached
					return;
				}
			}
		}
	}
	
	/**
	 * Get all not already read (after last refresh) or all available status from twitter for a list
	 * @param context
	 * @param prefs
	 * @param listName
	 * @param listId
	 * @param lastId
	 * @return list of statuses
	 */
	public static List<TwitterNews> getListsTweetNews(Context context, SharedPreferences prefs, String listName, int listId, long lastId) {
		
		List<TwitterNews> listTwitterNews = new ArrayList<TwitterNews>();
		
		List<twitter4j.Status> statuses = null;
		Paging page = new Paging();
		
		if (TwitterHelper.twitter == null) {
			TwitterHelper.twitter = TwitterHelper.initTwitterInstance(context);
		}
		
		if (Constants._debug) Log.v(Constants.TAG, "### getting tweets for list : " + listName);

		// With a saved id, only newer tweets are requested, 200 per request. Since only one page
		// is fetched, anything beyond 200 is not retrieved.
		if (lastId > 0) {
			// Get tweets that are newer (since) than the last status
			page.setSinceId(lastId);
			page.setCount(200);
		} else {
			// no state: 50 items for the home timeline (id 123), 20 for other lists
			page.setCount(listId == 123 ? 50 : 20); 
			page.setPage(1); // first page only
		}
		
		try {
			// List id 123 is reserved for the home timeline rather than a real user list.
			if (listId == 123) {
				// Use special home timeline list
				statuses = TwitterHelper.twitter.getHomeTimeline(page);
			} else {
				// get statuses for list
				statuses = TwitterHelper.twitter.getUserListStatuses(listId, page);
			}
			if (Constants._debug) Log.v(Constants.TAG, "### got : "+statuses.size()+" tweets");
			
			// save the lastId for next call, with paging
			if (statuses != null && !statuses.isEmpty()) {
				// The first status is taken as the newest, and its id becomes the since-id for the
				// next refresh of this list. The id is saved even if conversion or insertion later
				// fails.
				prefs.edit().putLong(Constants.lastReadTweetIdPref + listId, statuses.get(0).getId()).commit();
			}
			
			for (twitter4j.Status statusItem : statuses) {
				TwitterNews twitterNews = convertToTwitterNews(statusItem, listName, listId, "twitterProvider");
				if (twitterNews != null) {
					listTwitterNews.add(twitterNews);
				}
			}
			
			if (Constants._debug) Log.v(Constants.TAG, "### finished converting : "+listTwitterNews.size()+" tweets");
			
		} catch (Exception e) {
			// On any error, including running out of memory, the tweets converted so far are still
			// returned.
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		
		return listTwitterNews;
	}
	
	/**
	 * Insert data in DB
	 * @param ctx
	 * @param lst
	 * @return number of inserted items
	 */
	public static int insertDataInDB(Context ctx, List<TwitterNews> lst) {
		
		int insertedRows = 0;
		ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
		// An item whose values throw is skipped, and the others are still inserted.
		for (TwitterNews newsItem : lst) {
			try {
				ContentValues values = new ContentValues();
		        values.put("user", "Flyne");
		        values.put("list", newsItem.getListName());
		        
		        values.put("listId", newsItem.getListId());
		        values.put("tweet", newsItem.getTweet());
		        values.put("source", newsItem.getSource());
		        values.put("sourceRealName", newsItem.getSourceRealName());
		        values.put("tweetid", newsItem.getTweetId());
		        values.put("article", newsItem.getArticle());
		        
		        values.put("shortText", newsItem.getShortText());
		        values.put("imgUrl", newsItem.getImgUrl());
		        values.put("url", newsItem.getUrl());
		        values.put("profilePicUrl", newsItem.getProfilePicUrl());
		        values.put("profileBannerUrl", newsItem.getProfileBannerUrl());
		        
		        values.put("retweetCount", newsItem.getRetweetCount());
		        values.put("favCount", newsItem.getFavoriteCount());
		        values.put("pubdate", newsItem.getPubdate());
		        values.put("isMedia", newsItem.isMedia() ? 1 : 0);
		        values.put("isVideo", newsItem.isYoutube() ? 1 : 0);
		        values.put("videoId", newsItem.getVideoId());
		        
		        values.put("read", newsItem.isRead() ? 1 : 0);
		        values.put("saved", newsItem.isSaved() ? 1 : 0);
		        values.put("sourceRetweeted", newsItem.getSourceRetweeted());
		        values.put("provider", newsItem.getProvider());
		        
		        contentValues.add(values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} // end for loop 
		
		// An empty list performs no insert and returns 0. The returned count is what the provider
		// reports from bulkInsert.
		if (contentValues.size() > 0) {
			ContentValues[] contentValuesArray = contentValues.toArray(new ContentValues[contentValues.size()]);
			insertedRows = ctx.getContentResolver().bulkInsert(DBProvider.CONTENT_URI_ALL, contentValuesArray);
			
			if (Constants._debug) Log.i(Constants.TAG, "Added " + insertedRows + " tweets to DB");
		}
		return insertedRows;
	}
	
	/**
	 * Update the article, short text and image columns for the row
	 * @param ctx
	 * @param newsItem
	 */
	public static void updateRow(Context ctx, TwitterNews newsItem) {

		if (ctx != null) {
			String id = newsItem.getTweetId();
			ContentValues values = new ContentValues();
			values.put("article", newsItem.getArticle());
			values.put("shortText", newsItem.getShortText());
			values.put("imgUrl", newsItem.getImgUrl());
			
			// The tweet id is encoded and appended to the item URI, so exactly that row is
			// targeted.
			int updatedRows = ctx.getContentResolver().update(Uri.withAppendedPath(DBProvider.CONTENT_URI_ITEM, Uri.encode(id)), values, null, null);
			if (Constants._debug) Log.v(Constants.TAG, "Updated " + updatedRows + " row, article saved");
		}
	}
	
	/**
	 * Update the 'read' column for a tweet
	 * @param ctx
	 * @param newsItem
	 */
	public static void markAsRead(Context ctx, TwitterNews newsItem) {
		if (ctx != null && newsItem != null) {
			String id = newsItem.getTweetId();
			ContentValues values = new ContentValues();
			values.put("read", 1);
			int updatedRows = ctx.getContentResolver().update(Uri.withAppendedPath(DBProvider.CONTENT_URI_ITEM, Uri.encode(id)), values, null, null);
			if (updatedRows > 0 && Constants._debug) Log.v(Constants.TAG, "Marked as read " + updatedRows + " item");
		}
	}
	
	
	/**
	 * Update the 'read' column for a tweet
	 * @param context
	 * @param newsId
	 */
	public static void markNewsAsRead(Context context, String newsId) {
		if (context != null && newsId != null) {
			ContentValues values = new ContentValues();
			values.put("read", 1);
			int updatedRows = context.getContentResolver().update(Uri.withAppendedPath(DBProvider.CONTENT_URI_ITEM, Uri.encode(newsId)), values, null, null);
			if (updatedRows > 0 && Constants._debug) Log.v(Constants.TAG, "Marked as read " + updatedRows + " item");
		}
	}
	
	/**
	 * Update the 'read' column for all tweets
	 * @param ctx
	 */
	public static void markAllAsRead(Context ctx) {
		if (ctx != null) {
			ContentValues values = new ContentValues();
			values.put("read", 1);
			int updatedRows = ctx.getContentResolver().update(DBProvider.CONTENT_URI_ALL, values, null, null);
			if (updatedRows > 0 && Constants._debug) Log.v(Constants.TAG, "Marked as read " + updatedRows + " item");
		}
	}
	
	/**
	 * Update the 'read' column for all tweets from a given list (feed)
	 * @param ctx
	 * @param listId
	 */
	public static void markFeedAsRead(Context ctx, String listId) {
		if (ctx != null) {
			ContentValues values = new ContentValues();
			values.put("read", 1);
			
			String selection = "listId = ?";
			String[] selectionArgs = new String[] {listId};
			
			int updatedRows = ctx.getContentResolver().update(DBProvider.CONTENT_URI_ALL, values, selection, selectionArgs);
			if (updatedRows > 0 && Constants._debug) Log.v(Constants.TAG, "Marked as read " + updatedRows + " item");
		}
	}
	
	/**
	 * Update the 'read' column for all  from a given list (feed) and a given date
	 * @param ctx
	 * @param streamId
	 * @param lastUpdated
	 */
	public static void markFeedlyStreamAsRead(Context ctx, String streamId, long lastUpdated) {
		if (ctx != null) {
			ContentValues values = new ContentValues();
			values.put("read", 1);
			
			// Feedly rows are matched by the stream id stored in their profilePicUrl column. Only
			// items published before lastUpdated are marked.
			String selection = "profilePicUrl = ? AND pubdate < ? AND provider = ?";
			String[] selectionArgs = new String[] {streamId, String.valueOf(lastUpdated), "feedlyProvider"};
			
			int updatedRows = ctx.getContentResolver().update(DBProvider.CONTENT_URI_ALL, values, selection, selectionArgs);
			if (updatedRows > 0 && Constants._debug) Log.v(Constants.TAG, "Marked as read " + updatedRows + " item");
		}
	}
	
	/**
	 * Update the 'read' column for all tweets from a given source
	 * @param ctx
	 * @param sourceName
	 */
	public static void markSourceAsRead(Context ctx, String sourceName) {
		if (ctx != null) {
			ContentValues values = new ContentValues();
			values.put("read", 1);
			
			String selection = "sourceRealName = ?";
			String[] selectionArgs = new String[] {sourceName};
			
			int updatedRows = ctx.getContentResolver().update(DBProvider.CONTENT_URI_ALL, values, selection, selectionArgs);
			if (updatedRows > 0 && Constants._debug) Log.v(Constants.TAG, "Marked as read " + updatedRows + " item");
		}
	}
	
	/**
	 * Update the 'saved' column for a tweet
	 * @param ctx
	 * @param newsItem
	 * @param saved
	 */
	public static void markAsSaved(Context ctx, TwitterNews newsItem, boolean saved) {
		if (ctx != null) {
			String id = newsItem.getTweetId();
			ContentValues values = new ContentValues();
			values.put("saved", saved ? 1 : 0);
			int updatedRows = ctx.getContentResolver().update(Uri.withAppendedPath(DBProvider.CONTENT_URI_ITEM, Uri.encode(id)), values, null, null);
			Log.v(Constants.TAG, "Marked as saved " + updatedRows + " item to "+ saved);
		}
	}
	
	
	/**
	 * Removes old rows that are not saved. Read items go after one day and unread items after
	 * three days; saved items are never deleted here. Returns the combined count.
	 */
	public static int cleanDB(Context context) {
		
		Date cdate = new Date();
		long ldate = cdate.getTime() - Constants.oneDay; // delete only old items
		String selectionReadArgs = "pubdate < ? AND saved = 0 AND read = 1";
		String[] selectionArgsRead = { String.valueOf(ldate) };
		
		int removedRows = context.getContentResolver().delete(DBProvider.CONTENT_URI_ALL, selectionReadArgs, selectionArgsRead);
		
		// delete unwanted rows, not read after 3 days
		ldate = cdate.getTime() - (3*Constants.oneDay);
		
		selectionReadArgs = "pubdate < ? AND saved = 0 AND read = 0";
		String[] selectionArgs = { String.valueOf(ldate) };
		
		removedRows += context.getContentResolver().delete(DBProvider.CONTENT_URI_ALL, selectionReadArgs, selectionArgs);
		
		if (Constants._debug) Log.i(Constants.TAG, "Deleted " + removedRows + " rows from DB");
		
		return removedRows;
	}
	
	/**
	 * Convert a twitter4j status Item to a TwitternNews item
	 * @param statusItem
	 * @param listName
	 * @param listId
	 * @param provider
	 * @return TwitterNews object
	 */
	public static TwitterNews convertToTwitterNews(twitter4j.Status statusItem, String listName, int listId, String provider) {
		
		String url = null;
		// linkText : beautified version hiding the 'http://' prefix
		String linkText = "";
		String mediaLinkText = "";
		
		String imgUrl = "";
		TwitterNews twitterNews = null;
		
		// unwrap from retweet
		twitter4j.Status status = statusItem;
		// retweeted by
		String sourceRetweeted = null;
		// A retweet is stored under the original author and text. The retweeter's screen name is
		// kept only in sourceRetweeted.
		if (statusItem.isRetweet()) {
			sourceRetweeted = status.getUser().getScreenName();
			status = status.getRetweetedStatus();
		}
		
		// get url links
		if (status.getURLEntities() != null) {
			for (URLEntity urlEntity : status.getURLEntities()) {
			    url = urlEntity.getExpandedURL();
			    linkText = urlEntity.getText();
			    // Only the first URL entity is used for url and linkText.
			    break; // only the first link is used
			}
		}
		
		// get media entities and extract max quality of image
		if (status.getMediaEntities() != null) {
			// Every media entity overwrites imgUrl and mediaLinkText, so the last one wins.
			// Appending ":large" asks for the large rendition of the image.
			for (MediaEntity media : status.getMediaEntities()) {
				if (TextUtils.isEmpty(linkText)) {
					linkText = media.getText();
				} else {
					// store in another variable
					mediaLinkText = media.getText();
				}
				// set the max value
				imgUrl = media.getMediaURLHttps() + ":large";
			}
		}
		
		if (!TextUtils.isEmpty(linkText)) {
			// get tweet without the nasty url
			String tweet = status.getText().replaceAll("(\\s|-|\\||:)*"+linkText, "");
			
			// detect any links and try to beautify them
			tweet = HtmlUtils.extractLinks(tweet);
			if (!TextUtils.isEmpty(mediaLinkText)) {
				// remove also the media url (twitter pic url)
				tweet = tweet.replace(" " + mediaLinkText, "");
			}
			
			twitterNews = new TwitterNews();
			twitterNews.setListName(listName);
			twitterNews.setListId(String.valueOf(listId));
	        twitterNews.setUrl(url);
	        twitterNews.setTweet(tweet);
	        twitterNews.setFavoriteCount(status.getFavoriteCount());
	        twitterNews.setRetweetCount(status.getRetweetCount());
	        twitterNews.setSource(status.getUser().getScreenName());
	        twitterNews.setSourceRealName(status.getUser().getName());
	        twitterNews.setProfilePicUrl(status.getUser().getBiggerProfileImageURL());
	        twitterNews.setProfileBannerUrl(status.getUser().getProfileBannerURL());
	        twitterNews.setPubdate(status.getCreatedAt().getTime());
	        twitterNews.setTweetId(String.valueOf(status.getId()));
	        twitterNews.setRead(false);
	        twitterNews.setSaved(false);
	        twitterNews.setProvider(provider);
	        if (!TextUtils.isEmpty(sourceRetweeted)) {
	        	twitterNews.setSourceRetweeted(sourceRetweeted);
	        }
	        
	        // extract image - youtube preview or detected image links
	        if (url != null) {
	        	// Youtube case
	        	Matcher yMatcher = HtmlUtils.YOUTUBE_PATTERN.matcher(url);
				// A YouTube match replaces any image taken from a media entity with the video
				// preview. Group 1 of the pattern is used as the video id.
				if (yMatcher.find()) {
					String videoId = yMatcher.group(1);
					String previewURL = "http://img.youtube.com/vi/" + videoId + "/0.jpg";
					imgUrl = previewURL;
					twitterNews.setYoutube(true);
					twitterNews.setVideoId(videoId);
				}
				
				// Link-based image detection runs only when neither a media entity nor a YouTube
				// preview gave an image.
				if (TextUtils.isEmpty(imgUrl)) {
					imgUrl = HtmlUtils.detectAndMarkImageLinks(url);
				}
	        }
	        // isMedia is set whenever any image URL was found, whether from media, YouTube or a
	        // detected link.
	        if (!TextUtils.isEmpty(imgUrl)) {
	        	twitterNews.setImgUrl(imgUrl);
				twitterNews.setMedia(true);
			} else {
				twitterNews.setMedia(false);
			}
		}
		return twitterNews;
	}
	
	public static List<TwitterNews> convertToTwitterNews(Cursor c) {
		
		List<TwitterNews> data = null;
		// A null or empty cursor yields null, not an empty list. The cursor is left open for the
		// caller to close.
		if (c != null && c.getCount() != 0) {
			data = new ArrayList<TwitterNews>();
			c.moveToFirst();
			do {
				TwitterNews newsItem = new TwitterNews();
				
				newsItem.setListName(c.getString(c.getColumnIndex("list")));
				newsItem.setListId(c.getString(c.getColumnIndex("listId")));
				newsItem.setTweet(c.getString(c.getColumnIndex("tweet")));
				newsItem.setSource(c.getString(c.getColumnIndex("source")));
				newsItem.setSourceRealName(c.getString(c.getColumnIndex("sourceRealName")));
				newsItem.setTweetId(c.getString(c.getColumnIndex("tweetid")));
		        newsItem.setArticle(c.getString(c.getColumnIndex("article")));
		        newsItem.setShortText(c.getString(c.getColumnIndex("shortText")));
		        newsItem.setImgUrl(c.getString(c.getColumnIndex("imgUrl")));
		        newsItem.setUrl(c.getString(c.getColumnIndex("url")));
		        newsItem.setProfilePicUrl(c.getString(c.getColumnIndex("profilePicUrl")));
		        newsItem.setProfileBannerUrl(c.getString(c.getColumnIndex("profileBannerUrl")));
		        newsItem.setRetweetCount(c.getInt(c.getColumnIndex("retweetCount")));
		        newsItem.setFavoriteCount(c.getInt(c.getColumnIndex("favCount")));
		        newsItem.setPubdate(c.getLong(c.getColumnIndex("pubdate")));
		        newsItem.setMedia(c.getInt(c.getColumnIndex("isMedia")) != 0);
		        newsItem.setYoutube(c.getInt(c.getColumnIndex("isVideo")) != 0);
		        newsItem.setVideoId(c.getString(c.getColumnIndex("videoId")));
		        newsItem.setRead(c.getInt(c.getColumnIndex("read")) != 0);
		        newsItem.setSaved(c.getInt(c.getColumnIndex("saved")) != 0);
		        newsItem.setSourceRetweeted(c.getString(c.getColumnIndex("sourceRetweeted")));
		        newsItem.setProvider(c.getString(c.getColumnIndex("provider")));
		        data.add(newsItem);
			} while (c.moveToNext()); 
		}
		return data;
	}
	

	/**
	 * Gets the first unread article in DB, if not, gives the first article in DB
	 * @param context
	 * @return A TwitterNews object, default is empty
	 */
	public static TwitterNews getFirstTwitterNewsInDB(Context context) {
		TwitterNews newsItem = null;
		
		String selection = "read = ?";
		String[] selectionArgs = new String[] { "0" };
    	Cursor c = context.getContentResolver().query(DBProvider.CONTENT_URI_ALL, null, selection, selectionArgs, null);

    	List<TwitterNews> results = TwitterHelper.convertToTwitterNews(c);
    	c.close();
    	if (results != null && results.size() > 0) {
    		newsItem = results.get(0);
    	} else {
			// When nothing is unread, the first row of an unfiltered query is used, in whatever
			// order the provider returns. An empty table yields a blank TwitterNews rather than
			// null.
			c = context.getContentResolver().query(DBProvider.CONTENT_URI_ALL, null, null, null, null);
    		results = TwitterHelper.convertToTwitterNews(c);
    		c.close();
	    	if (results != null && results.size() > 0) {
	    		newsItem = results.get(0);
	    	} else {
	    		newsItem = new TwitterNews();
	    	}
    	}
		return newsItem;
	}
	
	/**
	 * Check if user is connected to Twitter
	 * @param prefs
	 * @return
	 */
	public static boolean isConnectedUser(SharedPreferences prefs) {
		// Connected only means both a token and a token secret are stored. They are not checked
		// against Twitter.
		return !TextUtils.isEmpty(prefs.getString(Constants.tokenPref, "")) 
				&& !TextUtils.isEmpty(prefs.getString(Constants.tokenSecretPref, ""));
	}
	
	/**
	 * Check if user is connected to Twitter
	 * @param ctx
	 * @return
	 */
	public static boolean isConnectedUser(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return !TextUtils.isEmpty(prefs.getString(Constants.tokenPref, "")) 
				&& !TextUtils.isEmpty(prefs.getString(Constants.tokenSecretPref, ""));
	}
}
