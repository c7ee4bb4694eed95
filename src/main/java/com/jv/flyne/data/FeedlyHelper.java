/*
 * Keeps the app's local news store in step with a Feedly account through its cloud REST API,
 * sending every call as a Volley request on the application's shared queue. loadFeedlyFeeds drives
 * a refresh. It checks the token, queues uploads of locally read and saved items, requests one
 * stream per saved list and then pulls the server's read markers back down. Each stream response
 * is parsed on the image loader's pre-cache executor into TwitterNews rows that TwitterHelper
 * inserts. The shared fields threadCount and total decide when onStreamsLoaded reports the summed
 * count. Tokens, sync dates and per-feed counters live in the private "prefs" SharedPreferences
 * file, which each authenticated request reads again when it builds its Authorization header.
 */
package com.jv.flyne.data;

import static com.jv.flyne.util.Constants.TAG;
import static com.jv.flyne.util.Constants._debug;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.cocosw.undobar.UndoBarController;
import com.jv.flyne.R;
import com.jv.flyne.application.FlyneApplication;
import com.jv.flyne.data.db.DBProvider;
import com.jv.flyne.data.model.TwitterNews;
import com.jv.flyne.util.Constants;
import com.jv.flyne.util.HtmlUtils;
import com.jv.flyne.util.image.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedlyHelper {

	/**
	 * May be null; each call into it below is guarded by a null check, so the helper also works
	 * with no listener.
	 */
	private FeedlyLoaderListener mListener;
	/**
	 * Error listeners cast this to Activity to show the undo bar, so those paths expect an
	 * Activity context; with any other context the cast throws and the surrounding catch swallows
	 * it.
	 */
	private Context mContext;

	/**
	 * Bound to the main looper whatever thread builds the helper, so runnables posted from
	 * executor threads or Volley callbacks all run on the UI thread.
	 */
	private Handler handler;
	/**
	 * Shared with image pre-caching; runs the AsyncTasks that query the DB and parse stream
	 * responses off the UI thread.
	 */
	private Executor executor;
	/**
	 * Sum of parsed items across all streams of one load; reset at the start of loadFeedlyFeeds
	 * and reported through onStreamsLoaded.
	 */
	private int total;
	/**
	 * Number of stream requests still pending; raised once per non-empty list id and lowered by
	 * each stream's streamDone runnable.
	 */
	private int threadCount;

	public interface FeedlyLoaderListener {
		/**
		 * totalCount is the sum over all streams of items parsed from their responses, or 0 when
		 * no list id is saved.
		 */
		void onStreamsLoaded(int totalCount);

		/**
		 * Receives id-to-name entries sorted by name; both the category and the subscription calls
		 * deliver here.
		 */
		void onCategoriesLoaded(ArrayList<Map.Entry<String, String>> feeds);

		/**
		 * Called only after the tokens and expiry time have been committed to prefs.
		 */
		void onCredentialsStored();
	}

	public FeedlyHelper(Context context, FeedlyLoaderListener listener) {
		mListener = listener;
		mContext = context;
		handler = new Handler(Looper.getMainLooper());
		executor = ImageLoader.getInstance(context).getPreCacheExecutor();
	}

	/**
	 * Starts a full sync. Only the stream callbacks report completion; the token, mark-as-read and
	 * mark-as-saved steps run in the background and report nothing to the listener.
	 */
	public void loadFeedlyFeeds() {
		SharedPreferences prefs = mContext.getSharedPreferences("prefs",
				Context.MODE_PRIVATE);
		// Must be reset before any stream is queued, because stream callbacks add to it.
		total = 0;
		// The refresh is asynchronous, and the requests queued below read the access token from
		// prefs only when their headers are built.
		refreshFeedlyToken();
		markFeedlyItemsAsRead();
		markFeedlyItemsAsSaved();

		// Names and ids are parallel SEPARATOR-joined strings, so index i of one must describe
		// index i of the other. An unset pref splits into a single empty string, which the loop
		// skips.
		String[] feedlyCurrentListNames = prefs.getString(
				Constants.feedly_savedListsPref, "").split(Constants.SEPARATOR);
		String[] feedlyCurrentListIds = prefs.getString(
				Constants.feedly_savedListsIdsPref, "").split(
				Constants.SEPARATOR);

		// Each non-empty id is counted before its request is queued, so threadCount equals the
		// number of streamDone posts still to come.
		for (int i = 0; i < feedlyCurrentListIds.length; i++) {
			if (!TextUtils.isEmpty(feedlyCurrentListIds[i])) {
				threadCount++;
				getFeedlyStream(feedlyCurrentListIds[i],
						feedlyCurrentListNames[i]);
			}
		}
		// no feed is saved, so no stream will ever report back
		if (threadCount == 0 && mListener != null) {
			mListener.onStreamsLoaded(0);
		}
		// Queued after the streams, so read markers from the server are applied alongside the
		// newly fetched items.
		markLocalNewsAsRead();
	}

	/**
	 * Swaps an OAuth authorization code for a user id, refresh token and access token, then
	 * commits all three with the computed expiry time.
	 */
	public void storeFeedlyCredentials(String code) {

		String url = "https://cloud.feedly.com/v3/auth/token";

		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					SharedPreferences settings = mContext
							.getSharedPreferences("prefs",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = settings.edit();
					edit.putString(Constants.feedly_userIdPref,
							(String) response.get("id"));
					edit.putString(Constants.feedly_refreshTokenPref,
							(String) response.get("refresh_token"));
					edit.putString(Constants.feedly_accessTokenPref,
							(String) response.get("access_token"));
					// expires_in is in seconds. For example, 604800 gives now plus 604,800,000 ms,
					// which refreshFeedlyToken later compares against.
					edit.putLong(Constants.feedly_nextTokenRefreshTime,
							System.currentTimeMillis()
									+ response.getInt("expires_in") * 1000);
					// commit writes synchronously, so the tokens are in prefs before
					// onCredentialsStored lets the caller start making authenticated requests.
					edit.commit();

					if (_debug)
						Log.v(TAG,
								"expires in :: "
										+ response.getInt("expires_in")
										+ " secs");

					if (mListener != null)
						mListener.onCredentialsStored();

					if (_debug)
						Log.i(TAG, "VICTORY !! --> " + response.get("id"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					// Shows a generic "Error" undo bar; the server's body, if any, is only logged.
					UndoBarController.show((Activity) mContext, "Error");

					error.printStackTrace();
					if (error.networkResponse != null) {
						// The error body is decoded with the platform default charset.
						String str = new String(error.networkResponse.data);
						Log.e(TAG, "Feedly error :: " + str);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("code", code);
		postParams
				.put("client_id", "YOUR_FEEDLY_CLIENT_ID");
		postParams.put("client_secret", "YOUR_FEEDLY_CLIENT_SECRET");
		// Under OAuth 2.0 this must equal the redirect URI used when the code was obtained.
		postParams.put("redirect_uri", mContext.getString(R.string.feedly_callback));
		postParams.put("grant_type", "authorization_code");
		postParams.put("state", "flyne");
		JSONObject post = new JSONObject(postParams);
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
				url, post, responseListener, errorListener);
		FlyneApplication.volleyRequestQueue.add(request);
	}

	/**
	 * Asks for a new access token once the stored expiry is close, using the stored refresh token.
	 * Nothing is sent otherwise.
	 */
	public void refreshFeedlyToken() {
		SharedPreferences settings = mContext.getSharedPreferences(
				"prefs", Context.MODE_PRIVATE);

		long currentTime = System.currentTimeMillis();
		long nextRefreshTime = settings.getLong(
				Constants.feedly_nextTokenRefreshTime, 0);
		// refresh the token 6 hours before it expires
		long difference = nextRefreshTime
				- 21600000L - currentTime;
		boolean shouldRefreshToken = false;

		if (_debug) {
			Log.v(TAG, "nextRefreshTime :: " + nextRefreshTime);
			Log.v(TAG, "difference :: " + difference);
		}

		// With no stored expiry, nextRefreshTime is 0 and difference is far below zero, so a
		// refresh is always attempted, even before any credentials exist.
		if (difference < 0) {
			shouldRefreshToken = true;
		}
		if (_debug)
			Log.v(TAG, "shouldRefreshToken :: " + shouldRefreshToken);

		if (shouldRefreshToken) {
			String url = "https://cloud.feedly.com/v3/auth/token";

			Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						// Stores the new access token and expiry but not a refresh token, so the
						// one saved by storeFeedlyCredentials stays in use.
						SharedPreferences.Editor edit = settings.edit();
						edit.putString(Constants.feedly_userIdPref,
								(String) response.get("id"));
						edit.putString(Constants.feedly_accessTokenPref,
								(String) response.get("access_token"));
						edit.putLong(Constants.feedly_nextTokenRefreshTime,
								System.currentTimeMillis()
										+ response.getInt("expires_in") * 1000);
						edit.commit();

						if (_debug)
							Log.v(TAG,
									"expires in :: "
											+ response.getInt("expires_in")
											+ " secs");

						if (_debug)
							Log.i(TAG, "Token refreshed !! --> "
									+ response.get("id"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					try {
						UndoBarController.show((Activity) mContext, "Error");

						error.printStackTrace();
						if (error.networkResponse != null) {
							String str = new String(error.networkResponse.data);
							Log.e(TAG, "Feedly error :: " + str);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			Map<String, String> postParams = new HashMap<String, String>();
			// Falls back to an empty string when no refresh token has been stored.
			postParams.put(
					"refresh_token",
					settings.getString(Constants.feedly_refreshTokenPref, ""));
			postParams
					.put("client_id", "YOUR_FEEDLY_CLIENT_ID");
			postParams.put("client_secret", "YOUR_FEEDLY_CLIENT_SECRET");
			postParams.put("grant_type", "refresh_token");
			JSONObject post = new JSONObject(postParams);
			JsonObjectRequest request = new JsonObjectRequest(
					Request.Method.POST, url, post, responseListener,
					errorListener);
			FlyneApplication.volleyRequestQueue.add(request);
		} else {
			if (_debug)
				Log.v(TAG, "Feedly token up to date");
		}

	}

	/**
	 * Gathers the ids of feedly items read locally since the last successful upload, then passes
	 * them and the newest pubdate to the overload on the UI thread.
	 */
	public void markFeedlyItemsAsRead() {
		// Retrieve all tweetIds of read feedlyItems to be marked as read on
		// Feedly's server
		AsyncTask<Void, Void, List<String>> task = new AsyncTask<Void, Void, List<String>>() {
			// Written in doInBackground and read in onPostExecute; AsyncTask makes the background
			// write visible there. It stays 0 when no rows match.
			long newlastDate = 0;

			@Override
			protected List<String> doInBackground(Void... params) {
				List<String> list = null;
				try {
					SharedPreferences settings = mContext
							.getSharedPreferences("prefs",
									Context.MODE_PRIVATE);
					long lastDate = settings.getLong(Constants.feedly_lastMarkAsReadDate, 0);
					// A strict greater-than skips items already uploaded. With lastDate 1000, a
					// row whose pubdate is 1000 is not sent again.
					String where = "pubdate > ? AND read = 1 AND provider = ?";
					String[] selection = new String[] { String.valueOf(lastDate),
							"feedlyProvider" };

					// The limit query parameter asks DBProvider for at most 1000 rows per call.
					// Newest first, so the first row's pubdate becomes the next last date.
					Uri longQueryUri = DBProvider.CONTENT_URI_ALL.buildUpon()
							.appendQueryParameter("limit", "1000").build();
					Cursor c = mContext.getContentResolver().query(
							longQueryUri,
							new String[] { "tweetid", "pubdate" }, where,
							selection, "pubdate DESC");
					// When no rows match, list stays null and the overload sends nothing.
					if (c != null && c.getCount() != 0) {
						list = new ArrayList<String>();
						c.moveToFirst();
						// Rows are sorted newest first, so the first row carries the largest
						// pubdate in this batch.
						newlastDate = c.getLong(c
								.getColumnIndex("pubdate"));
						do {
							String id = c
									.getString(c
											.getColumnIndex("tweetid"));
							list.add(id);
						} while (c.moveToNext());
						c.close();
					} else {
						c.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					list = null;
				}
				return list;
			}

			@Override
			protected void onPostExecute(List<String> data) {
				// Runs on the UI thread, so the upload request is queued from there.
				markFeedlyItemsAsRead(data, newlastDate);
			}
		};
		task.executeOnExecutor(executor);
	}

	/**
	 * POSTs a markAsRead action for the given entry ids. Null or empty input sends nothing.
	 * lastDate is saved only when the server answers 200, so after a failure the same items are
	 * picked up again on the next load.
	 */
	public void markFeedlyItemsAsRead(final List<String> listIds,
			final long lastDate) {
		if (listIds != null && listIds.size() != 0) {
			String url = "https://cloud.feedly.com/v3/markers";

			Response.Listener<Integer> responseListener = new Response.Listener<Integer>() {
				@Override
				public void onResponse(Integer response) {
					try {
						SharedPreferences settings = mContext
								.getSharedPreferences("prefs",
										Context.MODE_PRIVATE);
						// Moving the date forward here, rather than before sending, ties it to a
						// confirmed upload.
						settings.edit()
								.putLong(Constants.feedly_lastMarkAsReadDate,
										lastDate).commit();
						if (_debug)
							Log.v(TAG, "Marked as read " + listIds.size()
									+ "items and saved new last date");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					try {
						error.printStackTrace();
						if (error.networkResponse != null) {
							String str = new String(error.networkResponse.data);
							Log.e(TAG, "Feedly error :: " + str);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			try {
				JSONObject post = new JSONObject();
				post.put("action", "markAsRead");
				post.put("type", "entries");
				// Volley's JsonRequest sends this string as the body.
				post.put("entryIds", new JSONArray(listIds));
				JsonRequest<Integer> request = new JsonRequest<Integer>(
						Request.Method.POST, url, post.toString(),
						responseListener, errorListener) {
					@Override
					public Map<String, String> getHeaders()
							throws AuthFailureError {
						Map<String, String> header = new HashMap<String, String>();
						SharedPreferences prefs = mContext
								.getSharedPreferences("prefs",
										Context.MODE_PRIVATE);
						String accessToken = prefs.getString(
								Constants.feedly_accessTokenPref, "");
						if (_debug)
							Log.v(TAG, "Feedly access token length :: " + accessToken.length());
						header.put("Authorization", accessToken);
						return header;
					}

					@Override
					protected Response<Integer> parseNetworkResponse(
							NetworkResponse response) {
						// The body is ignored. Status 200 yields success with a null result; any
						// other status is turned into an error, so the error listener runs
						// instead.
						return (response.statusCode == 200 ? Response.success(
								response.statusCode, null) : Response
								.error(new VolleyError()));
					};
				};
				FlyneApplication.volleyRequestQueue.add(request);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the read markers from the feedly API and marks the matching
	 * items and streams as read in the DB
	 */
	private void markLocalNewsAsRead() {
		// The response carries entry ids read on the server and per-feed read-up-to dates, and
		// both are applied to the local DB.
		String url = "https://cloud.feedly.com/v3/markers/reads";

		// get the previous 'newerThan' parameter if stored
		final long lastDate = FlyneApplication.getPrefs().getLong(
				Constants.feedly_lastSyncReadItemsDate, 0);
		String params = lastDate > 0 ? "newerThan=" + lastDate : "";

		// now put lastDate as the new date
		FlyneApplication
				.getPrefs()
				.edit()
				.putLong(Constants.feedly_lastSyncReadItemsDate,
						new Date().getTime()).commit();

		// Marking each entry touches the DB, so the work moves off the UI thread onto the shared
		// executor.
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject response) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							if (_debug)
								Log.d(TAG, "Got read response stream :: "
										+ response.toString());
							// If "entries" is missing this throws before the feeds loop, so
							// neither list is applied.
							JSONArray items = response.getJSONArray("entries");
							for (int i = 0; i < items.length(); i++) {
								String id = items.getString(i);
								if (_debug)
									Log.i(TAG, "Got entryId :: " + id);
								TwitterHelper.markNewsAsRead(mContext, id);
							}
							
							// Each feed object gives an id and an asOf timestamp, both passed to
							// TwitterHelper for that stream.
							JSONArray feeds= response.getJSONArray("feeds");
							for (int i = 0; i < feeds.length(); i++) {
								JSONObject obj = feeds.getJSONObject(i);
								
								String id = obj.getString("id");
								long date = obj.getLong("asOf");
								if (_debug)
									Log.i(TAG, "Got feed :: " + id);
								TwitterHelper.markFeedlyStreamAsRead(mContext, id, date);
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
				}.executeOnExecutor(executor);
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Failures here are only logged, with no undo bar.
				if (error.networkResponse != null) {
					String str = new String(error.networkResponse.data);
					Log.e(TAG, "Feedly error :: " + str);
				}
			}
		};
		// A null body makes this a GET request.
		JsonObjectRequest request = new JsonObjectRequest(url, null,
				responseListener, errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> header = new HashMap<String, String>();
				SharedPreferences prefs = mContext.getSharedPreferences(
						"prefs", Context.MODE_PRIVATE);
				String accessToken = prefs.getString(
						Constants.feedly_accessTokenPref, "");
				if (_debug)
					Log.v(TAG, "Feedly access token length :: " + accessToken.length());
				header.put("Authorization", accessToken);
				return header;
			}
		};
		FlyneApplication.volleyRequestQueue.add(request);
	}

	/**
	 * Marks all saved tweets/feedlyNews objects in the DB in the "global.saved"
	 * tag via the feedly API
	 */
	private void markFeedlyItemsAsSaved() {
		// Retrieve all tweetIds of saved feedlyItems to be marked as saved on
		// Feedly's server
		AsyncTask<Void, Void, List<String>> task = new AsyncTask<Void, Void, List<String>>() {

			// Unlike the read query, this has no date filter, so every locally saved feedly item
			// is sent on each load.
			@Override
			protected List<String> doInBackground(Void... params) {
				List<String> list = null;
				try {
					String where = "saved = 1 AND provider = ?";
					String[] selection = new String[] { "feedlyProvider" };

					Cursor c = mContext.getContentResolver().query(
							DBProvider.CONTENT_URI_ALL,
							new String[] { "tweetid" }, where,
							selection, null);
					// When nothing is saved, list stays null and the overload sends nothing.
					if (c != null && c.getCount() != 0) {
						list = new ArrayList<String>();
						c.moveToFirst();
						do {
							String id = c
									.getString(c
											.getColumnIndex("tweetid"));
							list.add(id);
						} while (c.moveToNext());
						c.close();
					} else {
						c.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					list = null;
				}
				return list;
			}

			@Override
			protected void onPostExecute(List<String> data) {
				// Runs on the UI thread and queues the PUT from there.
				markFeedlyItemsAsSaved(data);
			}
		};
		task.executeOnExecutor(executor);
	}

	/**
	 * Adds the given entry ids to the user's global.saved tag. Null or empty input sends nothing.
	 */
	private void markFeedlyItemsAsSaved(final List<String> listIds) {
		if (listIds != null && listIds.size() != 0) {
			SharedPreferences prefs = mContext.getSharedPreferences(
					"prefs", Context.MODE_PRIVATE);
			String userId = prefs.getString(Constants.feedly_userIdPref, "");
			// Uri.encode also escapes the slashes, so the tag id travels as one path segment such
			// as user%2Fabc%2Ftag%2Fglobal.saved.
			String url = "https://cloud.feedly.com/v3/tags/"
					+ Uri.encode("user/" + userId + "/tag/global.saved");

			// Success is only logged; no local state changes.
			Response.Listener<Integer> responseListener = new Response.Listener<Integer>() {
				@Override
				public void onResponse(Integer response) {
					try {
						if (_debug)
							Log.v(TAG, "Marked as saved " + listIds.size());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					try {
						error.printStackTrace();
						if (error.networkResponse != null) {
							String str = new String(error.networkResponse.data);
							Log.e(TAG, "Feedly error :: " + str);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			try {
				JSONObject post = new JSONObject();
				post.put("entryIds", new JSONArray(listIds));
				JsonRequest<Integer> request = new JsonRequest<Integer>(
						Request.Method.PUT, url, post.toString(),
						responseListener, errorListener) {
					@Override
					public Map<String, String> getHeaders()
							throws AuthFailureError {
						Map<String, String> header = new HashMap<String, String>();
						SharedPreferences prefs = mContext
								.getSharedPreferences("prefs",
										Context.MODE_PRIVATE);
						String accessToken = prefs.getString(
								Constants.feedly_accessTokenPref, "");
						if (_debug)
							Log.v(TAG, "Feedly access token length :: " + accessToken.length());
						header.put("Authorization", accessToken);
						return header;
					}

					@Override
					protected Response<Integer> parseNetworkResponse(
							NetworkResponse response) {
						// Same status handling as the mark-as-read request: only 200 counts as
						// success.
						return (response.statusCode == 200 ? Response.success(
								response.statusCode, null) : Response
								.error(new VolleyError()));
					};
				};
				FlyneApplication.volleyRequestQueue.add(request);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the user's categories and reports them, plus a synthetic Uncategorized entry, as
	 * id-to-label pairs sorted by label.
	 */
	public void getFeedlyCategories() {
		String url = "https://cloud.feedly.com/v3/categories";

		Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				try {
					Map<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < response.length(); i++) {
						JSONObject obj = response.getJSONObject(i);
						if (_debug)
							Log.i(TAG,
									"Got category :: " + obj.getString("label"));
						// Keys are ids, so a repeated id keeps the last label seen.
						map.put(obj.getString("id"), obj.getString("label"));
					}

					// add the uncategorized category
					SharedPreferences prefs = mContext.getSharedPreferences(
							"prefs", Context.MODE_PRIVATE);
					String userId = prefs.getString(
							Constants.feedly_userIdPref, "");
					// The uncategorized id is built from the stored user id, so it depends on
					// storeFeedlyCredentials or a token refresh having run.
					map.put("user/" + userId
							+ "/category/global.uncategorized", "Uncategorized");

					// sort the categories by label
					ArrayList<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(
							map.entrySet());
					// String.compareTo is case-sensitive, so "Zebra" sorts before "apple".
					Collections.sort(entries,
							new Comparator<Map.Entry<String, String>>() {
								@Override
								public int compare(Map.Entry<String, String> lhs,
										Map.Entry<String, String> rhs) {
									return lhs.getValue().compareTo(
											rhs.getValue());
								}
							});

					// The map always holds at least the Uncategorized entry, so a successful
					// response always reaches the listener.
					if (entries != null && entries.size() > 0) {
						if (mListener != null)
							mListener.onCategoriesLoaded(entries);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					UndoBarController.show((Activity) mContext, "Error");

					error.printStackTrace();
					if (error.networkResponse != null) {
						String str = new String(error.networkResponse.data);
						Log.e(TAG, "Feedly error :: " + str);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		JsonArrayRequest request = new JsonArrayRequest(url, responseListener,
				errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> header = new HashMap<String, String>();
				SharedPreferences prefs = mContext.getSharedPreferences(
						"prefs", Context.MODE_PRIVATE);
				String accessToken = prefs.getString(
						Constants.feedly_accessTokenPref, "");
				if (_debug)
					Log.v(TAG, "Feedly access token length :: " + accessToken.length());
				header.put("Authorization", accessToken);
				return header;
			}
		};
		FlyneApplication.volleyRequestQueue.add(request);
	}

	/**
	 * Fetches the user's subscriptions as id-to-title pairs sorted by title and reports them
	 * through onCategoriesLoaded. Unlike categories, no synthetic entry is added, so an empty
	 * account yields an empty list.
	 */
	public void getFeedlySubscriptions() {
		String url = "https://cloud.feedly.com/v3/subscriptions";

		Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				try {
					Map<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < response.length(); i++) {
						JSONObject obj = response.getJSONObject(i);
						map.put(obj.getString("id"), obj.getString("title"));
						if (_debug)
							Log.i(TAG,
									"Got feed :: " + obj.getString("title"));
					}
					// sort the subscriptions by title
					ArrayList<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(
							map.entrySet());
					Collections.sort(entries,
							new Comparator<Map.Entry<String, String>>() {
								@Override
								public int compare(Map.Entry<String, String> lhs,
										Map.Entry<String, String> rhs) {
									return lhs.getValue().compareTo(
											rhs.getValue());
								}
							});
					if (mListener != null)
						mListener.onCategoriesLoaded(entries);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					UndoBarController.show((Activity) mContext, "Error");

					error.printStackTrace();
					if (error.networkResponse != null) {
						String str = new String(error.networkResponse.data);
						Log.e(TAG, "Feedly error :: " + str);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		JsonArrayRequest request = new JsonArrayRequest(url, responseListener,
				errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> header = new HashMap<String, String>();
				SharedPreferences prefs = mContext.getSharedPreferences(
						"prefs", Context.MODE_PRIVATE);
				String accessToken = prefs.getString(
						Constants.feedly_accessTokenPref, "");
				if (_debug)
					Log.v(TAG, "Feedly access token length :: " + accessToken.length());
				header.put("Authorization", accessToken);
				return header;
			}
		};
		FlyneApplication.volleyRequestQueue.add(request);
	}

	/**
	 * Requests unread items of one stream newest first, parses and inserts them off the UI thread,
	 * updates that feed's unread count and last refresh time, and then counts the stream as done.
	 */
	public void getFeedlyStream(final String feedId, final String feedName) {
		SharedPreferences preferences = mContext.getSharedPreferences(
				"prefs", Context.MODE_PRIVATE);
		// Keyed per feed; 0 means this feed has never been fetched successfully.
		long sinceTimeStamp = preferences.getLong(
				Constants.lastRefreshDatePref + feedId, 0);
		// A first fetch asks for 30 items and later fetches ask for up to 100 newer ones. A first
		// fetch of "feed/x" gives streamId=feed%2Fx&count=30&ranked=newest&unreadOnly=true.
		int count = 30;
		if (sinceTimeStamp > 0)
			count = 100;
		String params = "&count=" + count
				+ (sinceTimeStamp > 0 ? "&newerThan=" + sinceTimeStamp : "")
				+ "&ranked=newest" + "&unreadOnly=true";
		String url = "https://cloud.feedly.com/v3/streams/contents?streamId="
				+ Uri.encode(feedId) + params;

		// Counts this stream as done, whether its items were stored or its request or parsing
		// failed. It is posted to the main-looper handler, so every change to threadCount happens
		// on one thread. onStreamsLoaded fires when the last pending stream is done.
		final Runnable streamDone = new Runnable() {
			@Override
			public void run() {
				threadCount--;
				if (threadCount == 0) {
					if (mListener != null)
						mListener.onStreamsLoaded(total);
				}
			}
		};
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject response) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							if (_debug)
								Log.d(TAG, "Got feed stream :: "
										+ response.toString());
							// Items that fail conversion return null and are dropped, so they are
							// neither inserted nor counted.
							List<TwitterNews> parsedNews = new ArrayList<TwitterNews>();
							JSONArray items = response.getJSONArray("items");
							for (int i = 0; i < items.length(); i++) {
								JSONObject obj = items.getJSONObject(i);
								if (_debug)
									Log.i(TAG, "Got feed item :: "
											+ obj.getString("title"));
								TwitterNews news = convertJsonToTwitterNews(obj,
										feedId, feedName);
								if (news != null)
									parsedNews.add(news);
							}

							// Counts the parsed items passed to insertDataInDB; this number feeds
							// total and the feed's unread counter.
							int inserted = parsedNews.size();
							TwitterHelper.insertDataInDB(mContext, parsedNews);
							total = total + inserted;

							// The per-feed unread count accumulates. For example, 5 stored plus 12
							// new gives 17.
							int previousUnreadCount = preferences.getInt(
									Constants.unreadCountPref + feedId, 0);
							preferences
									.edit()
									.putInt(Constants.unreadCountPref + feedId,
											previousUnreadCount + inserted)
									.commit();

							// Device time becomes the next newerThan value; it is written only
							// when parsing and insertion reached this point without throwing.
							preferences
									.edit()
									.putLong(Constants.lastRefreshDatePref
											+ feedId, System.currentTimeMillis())
									.commit();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Posted after the try, so a response that fails to parse still counts
						// down.
						handler.post(streamDone);
						return null;
					}
				}.executeOnExecutor(executor);
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error.networkResponse != null) {
					String str = new String(error.networkResponse.data);
					Log.e(TAG, "Feedly error :: " + str);
				}
				// The error path counts down too, so a failed stream cannot hold back
				// onStreamsLoaded.
				handler.post(streamDone);
			}
		};
		JsonObjectRequest request = new JsonObjectRequest(url, null,
				responseListener, errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> header = new HashMap<String, String>();
				SharedPreferences prefs = mContext.getSharedPreferences(
						"prefs", Context.MODE_PRIVATE);
				String accessToken = prefs.getString(
						Constants.feedly_accessTokenPref, "");
				if (_debug)
					Log.v(TAG, "Feedly access token length :: " + accessToken.length());
				header.put("Authorization", accessToken);
				return header;
			}
		};
		FlyneApplication.volleyRequestQueue.add(request);
	}

	/**
	 * Builds a TwitterNews from one stream item and returns null when a required field is missing.
	 * Required fields are id, title, published, origin.htmlUrl, origin.title, origin.streamId and
	 * alternate[0].href.
	 */
	public TwitterNews convertJsonToTwitterNews(JSONObject obj, String feedId,
			String feedName) {
		TwitterNews news = null;
		try {
			news = new TwitterNews();
			if (_debug)
				Log.d(TAG, "obj :: " + obj.toString());
			String content = "";
			String imgUrl = "";
			try {
				// first choice is to get the content
				content = obj.getJSONObject("content").getString("content");
				// The image URL is taken from the same HTML that becomes the article text, so the
				// two always come from one source.
				imgUrl = HtmlUtils.extractImgSrc(content);
				if (_debug)
					Log.v(TAG, "Got content :: " + content);
				if (_debug)
					Log.v(TAG, "Got imgUrl :: " + imgUrl);
			} catch (Exception e1) {
				if (_debug)
					e1.printStackTrace();
				// else fallback on the summary
				try {
					content = obj.getJSONObject("summary").getString("content");
					imgUrl = HtmlUtils.extractImgSrc(content);
					if (_debug)
						Log.v(TAG, "Got summary :: " + content);
					if (_debug)
						Log.v(TAG, "Got imgUrl :: " + imgUrl);
				} catch (Exception e2) {
					if (_debug)
						e2.printStackTrace();
				}
			}

			news.setImgUrl(imgUrl);
			ArticleDownloader.cleanupHtmlAndSetToTwitterNews(news, content);

			news.setListName(feedName);
			news.setListId(feedId);
			news.setTweetId(obj.getString("id"));
			news.setTweet(obj.getString("title"));
			news.setPubdate(obj.getLong("published"));

			news.setSource(obj.getJSONObject("origin").getString("htmlUrl"));
			news.setSourceRealName(obj.getJSONObject("origin").getString(
					"title"));
			// The profile picture field holds the origin's streamId, as the code stores it.
			news.setProfilePicUrl(obj.getJSONObject("origin").getString(
					"streamId"));
			news.setUrl(obj.getJSONArray("alternate").getJSONObject(0)
					.getString("href"));

			// New items start unsaved and unread. The provider value matches the filter used by
			// the read and saved upload queries.
			news.setSaved(false);
			news.setRead(false);
			news.setProvider("feedlyProvider");
		} catch (Exception e) {
			e.printStackTrace();
			news = null;
		}
		return news;
	}

	/* Static Helper methods */

	/**
	 * User is connected if both an access token and a refresh token are
	 * present in prefs
	 */
	public static boolean isConnectedUser(SharedPreferences prefs) {
		// A single token is not enough; both must be non-empty.
		return !TextUtils.isEmpty(prefs.getString(
				Constants.feedly_accessTokenPref, ""))
				&& !TextUtils.isEmpty(prefs
						.getString(Constants.feedly_refreshTokenPref, ""));
	}

	/**
	 * Applies the same check as the overload but opens the "prefs" file itself.
	 */
	public static boolean isConnectedUser(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("prefs",
				Context.MODE_PRIVATE);
		return !TextUtils.isEmpty(prefs.getString(
				Constants.feedly_accessTokenPref, ""))
				&& !TextUtils.isEmpty(prefs
						.getString(Constants.feedly_refreshTokenPref, ""));
	}

}
