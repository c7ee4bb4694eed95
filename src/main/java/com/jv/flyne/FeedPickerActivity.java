/*
 * Shows an expandable list of selectable feeds and drives two browser sign-ins. Each sign-in
 * leaves the app for the browser and returns as a VIEW intent, either at creation or through
 * onNewIntent. handleCallback routes that intent to the Twitter token exchange or the Feedly code
 * exchange. On success, both paths end in reloadAdapter, which rebuilds the groups from prefs. The
 * Twitter flow keeps its client and request token in static fields between leaving and returning.
 * Leaving by Back or Up writes the selection and reports through the result code whether it
 * changed.
 */
package com.jv.flyne;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.cocosw.undobar.UndoBarController;
import com.jv.flyne.adapter.FeedPickerAdapter;
import com.jv.flyne.application.FlyneApplication;
import com.jv.flyne.common.ViewHolder;
import com.jv.flyne.data.FeedlyHelper;
import com.jv.flyne.data.TwitterHelper;
import com.jv.flyne.tasks.ListPickerTask;
import com.jv.flyne.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Lets the user pick popular lists, Twitter lists and Feedly categories, and signs into Twitter
 * and Feedly in the browser. The sign-in pages call back with flyne:// VIEW intents, which reach
 * this singleTop activity in onNewIntent. Returns RESULT_OK only when the selection changed.
 */
@SuppressWarnings("deprecation")
public class FeedPickerActivity extends ActionBarActivity {

    private static final String TWITTER_CALLBACK = "flyne://twitter-callback";
    private static final String FEEDLY_AUTH_URL = "https://cloud.feedly.com/v3/auth/auth";
    private static final String FEEDLY_SCOPE = "https://cloud.feedly.com/subscriptions";
    /**
     * The same client id as FeedlyHelper's token request, which must match the one the code was
     * issued to.
     */
    private static final String FEEDLY_CLIENT_ID = "YOUR_FEEDLY_CLIENT_ID";

    /**
     * Kept from the request token step to the callback. Static, so an instance created by the
     * callback in the same process can still finish the exchange.
     */
    private static Twitter loginTwitter;
    private static RequestToken requestToken;

    private FeedPickerAdapter adapter;
    private ExpandableListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_picker);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.feed_picker_title);

        // The groups are expanded once, using the group count the adapter has at this point.
        listView = (ExpandableListView) findViewById(R.id.feedPickerList);
        // null: the adapter shows the cached popular lists, or a loading row
        adapter = new FeedPickerAdapter(this, null);
        listView.setAdapter(adapter);
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Rows keyed "0" in the Twitter group and "1" in the Feedly group start a sign-in
                // instead of toggling a selection.
                String key = adapter.getChild(groupPosition, childPosition).getKey();
                if (groupPosition == FeedPickerAdapter.TWITTER_GROUP && "0".equals(key)) {
                    startTwitterLogin();
                } else if (groupPosition == FeedPickerAdapter.FEEDLY_GROUP && "1".equals(key)) {
                    startFeedlyLogin();
                } else {
                    // The adapter tracks selections through the checkbox listener; loading rows
                    // have no visible checkbox.
                    CheckBox checkBox = ViewHolder.get(v, R.id.checkBox);
                    if (checkBox.getVisibility() == View.VISIBLE) {
                        checkBox.toggle();
                    }
                }
                // Returning true consumes the click for every row, including the sign-in rows.
                return true;
            }
        });

        // The callback may arrive after the user toggled rows; reloadAdapter writes those toggles
        // before rebuilding, so they survive.
        new ListPickerTask(this, new ListPickerTask.ListLoadedListener() {
            @Override
            public void onListLoaded(List<Map.Entry<String, String>> lists) {
                // initData caches the popular lists for the next start
                reloadAdapter(lists);
            }
        }).getListsInfo();

        // A new instance may be the one the sign-in callback starts; not again after a restore.
        if (savedInstanceState == null) {
            handleCallback(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls see the callback rather than the intent
        // that first started the activity.
        setIntent(intent);
        handleCallback(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up and Back both finish through this path, so the selection is written whichever way
            // the user leaves.
            finishWithResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    private void finishWithResult() {
        // writePrefs both saves the selection and reports whether it changed; the caller gets
        // RESULT_CANCELED when nothing changed.
        setResult(adapter.writePrefs() ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    /**
     * initData rebuilds the groups from prefs, so the toggles made so far are written first.
     */
    private void reloadAdapter(List<Map.Entry<String, String>> popularList) {
        adapter.writePrefs();
        adapter.initData(popularList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Gets a request token off the main thread, then opens Twitter's sign-in page in the browser.
     */
    private void startTwitterLogin() {
        // The request token needs a network call, so it runs off the main thread; the browser is
        // opened on the main thread in onPostExecute.
        new AsyncTask<Void, Void, RequestToken>() {
            @Override
            protected RequestToken doInBackground(Void... params) {
                try {
                    // The helper's client carries the stored (empty) access token; without one
                    // twitter4j hands out a request token.
                    Twitter twitter = TwitterHelper.initTwitterInstance(FeedPickerActivity.this);
                    twitter.setOAuthAccessToken(null);
                    RequestToken token = twitter.getOAuthRequestToken(TWITTER_CALLBACK);
                    // Stored from the background thread; requestToken is only set in
                    // onPostExecute, and handleCallback needs both to be non-null before it
                    // proceeds.
                    loginTwitter = twitter;
                    return token;
                } catch (Exception e) {
                    // Any failure, network or OAuth, becomes a null token and a sign-in error bar.
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(RequestToken token) {
                if (token == null) {
                    UndoBarController.show(FeedPickerActivity.this, getString(R.string.login_error));
                    return;
                }
                requestToken = token;
                if (Constants._debug) Log.v(Constants.TAG, "Twitter sign-in :: " + token.getAuthenticationURL());
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(token.getAuthenticationURL())));
            }
        }.execute();
    }

    private void startFeedlyLogin() {
        Uri authUri = Uri.parse(FEEDLY_AUTH_URL).buildUpon()
                .appendQueryParameter("client_id", FEEDLY_CLIENT_ID)
                .appendQueryParameter("redirect_uri", getString(R.string.feedly_callback))
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("scope", FEEDLY_SCOPE)
                .appendQueryParameter("state", "flyne")
                .build();
        if (Constants._debug) Log.v(Constants.TAG, "Feedly sign-in :: " + authUri);
        startActivity(new Intent(Intent.ACTION_VIEW, authUri));
    }

    /**
     * flyne://twitter-callback?oauth_token=..&oauth_verifier=.. or flyne://feedly-callback?code=..
     * A refused sign-in brings no verifier or code and is ignored.
     */
    private void handleCallback(Intent intent) {
        // Ordinary launches carry no VIEW action or no data and return here, so calling this from
        // onCreate is harmless.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
            return;
        }
        Uri uri = intent.getData();
        if (TWITTER_CALLBACK.equals(uri.getScheme() + "://" + uri.getHost())) {
            String verifier = uri.getQueryParameter("oauth_verifier");
            // Without the static client and token from startTwitterLogin there is nothing to
            // exchange, so the callback is dropped.
            if (verifier != null && requestToken != null && loginTwitter != null) {
                finishTwitterLogin(verifier);
            }
        } else if (getString(R.string.feedly_callback).equals(uri.getScheme() + "://" + uri.getHost())) {
            String code = uri.getQueryParameter("code");
            if (code != null) {
                new FeedlyHelper(this, new FeedlyHelper.FeedlyLoaderListener() {
                    @Override
                    public void onCredentialsStored() {
                        // Rebuilds the Feedly group now that credentials are stored; the popular
                        // lists are passed as null, as in the Twitter path.
                        reloadAdapter(null);
                    }

                    // Only the credential step matters here; streams and categories are loaded
                    // elsewhere.
                    @Override
                    public void onStreamsLoaded(int totalCount) {
                    }

                    @Override
                    public void onCategoriesLoaded(ArrayList<Map.Entry<String, String>> feeds) {
                    }
                }).storeFeedlyCredentials(code);
            }
        }
    }

    /**
     * Trades the request token and verifier for an access token off the main thread and stores it.
     */
    private void finishTwitterLogin(final String verifier) {
        final Twitter twitter = loginTwitter;
        final RequestToken token = requestToken;
        // The statics are cleared before the exchange starts, so a second delivery of the same
        // callback fails the null check in handleCallback and is ignored.
        requestToken = null;
        loginTwitter = null;
        new AsyncTask<Void, Void, AccessToken>() {
            @Override
            protected AccessToken doInBackground(Void... params) {
                try {
                    // Runs on a background thread with the locals captured above, so it does not
                    // depend on the statics that were just cleared.
                    return twitter.getOAuthAccessToken(token, verifier);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(AccessToken accessToken) {
                if (accessToken == null) {
                    UndoBarController.show(FeedPickerActivity.this, getString(R.string.login_error));
                    return;
                }
                // commit writes synchronously, so the token is in prefs before the helper client
                // is dropped and rebuilt.
                FlyneApplication.getPrefs().edit()
                        .putString(Constants.tokenPref, accessToken.getToken())
                        .putString(Constants.tokenSecretPref, accessToken.getTokenSecret())
                        .putString(Constants.userNamePref, accessToken.getScreenName())
                        .commit();
                // The cached client was built with the old (empty) tokens
                TwitterHelper.twitter = null;
                // The Twitter group now shows Timeline and loads the user's lists
                reloadAdapter(null);
            }
        }.execute();
    }
}
