/*
 * Refreshes the tweets of each list name saved in shared preferences by asking a remote endpoint
 * for that list's statuses after its last read id. loadUserLists starts one Volley request per
 * non-empty list name and counts it in threadCount. Each response is parsed on an executor
 * borrowed from ImageLoader, turned into TwitterNews rows, written to the database and added both
 * to the per-list unread count and to total. A request posts listDone to the main thread once its
 * response has been handled or its error printed; listDone decrements threadCount and, when it
 * reaches zero, hands total to the TweetsLoadedListener.
 */
package com.jv.flyne.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.jv.flyne.application.FlyneApplication;
import com.jv.flyne.data.model.TwitterNews;
import com.jv.flyne.util.Constants;
import com.jv.flyne.util.Security;
import com.jv.flyne.util.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.json.DataObjectFactory;

public class ServerHelper {

    private Context ctx;
    private RequestQueue queue;
    /**
     * Opened from the private preferences file named prefs; holds the saved list names and ids,
     * each list's last read tweet id and each list's unread count.
     */
    private SharedPreferences prefs;
    private TweetsLoadedListener listener;
    /**
     * Sum of the TwitterNews items stored by this helper's requests, reported to the listener once
     * threadCount falls to zero.
     */
    private int total;
    /**
     * Number of list requests started and not yet reported done: raised in loadUserLists, lowered
     * by listDone.
     */
    private int threadCount;
    /**
     * Bound to the main looper, so listDone and the listener call it makes run on the main thread.
     */
    private Handler handler;
    /**
     * ImageLoader's background executor, reused here to parse responses and write to the database.
     */
    private final Executor executor;
    /**
     * Counts one list request as done, whether its tweets were stored or it failed. threadCount is
     * only changed on the main thread, through handler posts of this runnable.
     */
    private final Runnable listDone = new Runnable() {
        @Override
        public void run() {
            threadCount--;

            if (threadCount == 0) {//ie this is the last thread to finish
                if (listener != null) {
                    listener.onTweetsLoaded(total);
                }
            }
        }
    };

    public ServerHelper(final Context ctx, TweetsLoadedListener listener) {
        this.ctx = ctx;
        this.queue = FlyneApplication.volleyRequestQueue;
        this.prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
        this.executor = ImageLoader.getInstance(ctx).getPreCacheExecutor();
    }

    public int loadUserLists() {
        int count = 0;

        // The names and ids preferences are parallel strings joined with Constants.SEPARATOR, so
        // entry i of one must match entry i of the other; splitting an empty preference gives a
        // single empty entry, which the isEmpty check below skips.
        String[] allSavedLists = prefs.getString(Constants.savedListsPref, "").split(Constants.SEPARATOR);
        String[] allSavedListsIds = prefs.getString(Constants.savedListsIdsPref, "").split(Constants.SEPARATOR);//todo we can optimize this by only loading the ones that have been recently updated

        try {//todo how do we know we cannot connect and tell the user nothing could be updated?

            if (allSavedLists != null && allSavedLists.length > 0) {
                for (int i = 0; i < allSavedLists.length; i++) {

                    if (!TextUtils.isEmpty(allSavedLists[i])) {
                        // Raised before the request is queued so that the request's later listDone
                        // post has a count to decrement.
                        threadCount++;
                        // Key is the last-read prefix plus the list name; a list that has never
                        // been fetched gets 0, so its first request sends last_id=0.
                        long offset = prefs.getLong(Constants.lastReadTweetIdPref + allSavedLists[i], 0);
                        // Integer.valueOf throws on a non-numeric id, and a shorter ids array
                        // throws on the index; either is caught below and no later list is
                        // started.
                        getListsTweetNews(allSavedLists[i], Integer.valueOf(allSavedListsIds[i]), offset);
                    }
                }

                // no non-empty list was found, so no request will ever report back
                if (threadCount == 0 && listener != null) {
                    listener.onTweetsLoaded(count);
                }
            } else {
                if (listener != null) {
                    listener.onTweetsLoaded(count);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Sends one list's request with the list id and last read id as the list_id and last_id query
     * parameters; on an error the stack trace is printed and the request still counts as done
     * through listDone.
     */
    private void getListsTweetNews(final String name, int id, long lastid) {
        JsonArrayRequest jsonObjectRequest = new JsonArrayRequest("https://tweets.example/twitter_status" + "?list_id=" + id + "&last_id=" + (lastid),
                createListJSONResponseListener(name, id),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        handler.post(listDone);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> header = new HashMap<String, String>();
                String signatureHeaders = Security.getSignature(ctx);
                header.put("Authorization", signatureHeaders);
                return header;
            }
        };

        queue.add(jsonObjectRequest);
    }

    /**
     * name and listId are captured so that the background parse can key the preferences and tag
     * each TwitterNews with its list.
     */
    private Response.Listener<JSONArray> createListJSONResponseListener(final String name, final int listId) {
        return new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(final JSONArray response) {
                if (response != null) {
                    // Volley delivers this callback on the main thread, so parsing, preference
                    // commits and database inserts are moved to the executor.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                ArrayList<TwitterNews> twitterNewses = new ArrayList<TwitterNews>();
                                for (int i = 0; i < response.length(); i++) {
                                    JSONObject json = response.getJSONObject(i);
                                    // Each element is turned back into a JSON string and parsed by
                                    // twitter4j into a Status.
                                    twitter4j.Status status = DataObjectFactory.createStatus(json.toString());
                                    // Only the first status's id is stored; the next loadUserLists
                                    // run reads it back and sends it as last_id for this list.
                                    if (i == 0) {
                                        prefs.edit().putLong(Constants.lastReadTweetIdPref + name, status.getId()).commit();
                                    }
                                    // Tagged with the list name, the list id and the
                                    // popularProvider provider string; a null result is dropped
                                    // and not counted.
                                    TwitterNews news = TwitterHelper.convertToTwitterNews(status, name, listId, "popularProvider");

                                    if (news != null) {
                                        twitterNewses.add(news);
                                    }
                                }
                                int count = twitterNewses.size();
                                TwitterHelper.insertDataInDB(ctx, twitterNewses);

                                // Adds to the unread count kept per list id: for example, 4 stored
                                // before plus 3 new here leaves 7.
                                int countNow = prefs.getInt(Constants.unreadCountPref + listId, 0);
                                prefs.edit().putInt(Constants.unreadCountPref + listId, countNow + count).commit();

                                total += count;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Posted even after an exception above, so a list whose parsing failed
                            // still counts as finished.
                            handler.post(listDone);
                            return null;
                        }
                    }.executeOnExecutor(executor);
                }
            }
        };
    }

    /**
     * Receives the number of tweets stored once all started requests have posted listDone, or 0
     * straight away when no saved list name is non-empty.
     */
    public interface TweetsLoadedListener {
        void onTweetsLoaded(int totalCount);
    }
}
