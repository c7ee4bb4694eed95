/*
 * Runs LoadingService's refresh against the stub servers and checks what reaches the database and
 * the event bus. Each test stores list preferences, calls onHandleIntent directly and waits for a
 * bus subscriber to record the new-article count of an UpdateUIEvent. That count is what refresh
 * returns. Network state is set through the ConnectivityManager shadow. The sign-ins read codes
 * from redirect locations without following them.
 */
package com.jv.flyne.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.jv.flyne.StubServers;
import com.jv.flyne.application.FlyneApplication;
import com.jv.flyne.data.FeedlyHelper;
import com.jv.flyne.data.TwitterHelper;
import com.jv.flyne.data.db.DBProvider;
import com.jv.flyne.event.Event;
import com.jv.flyne.util.Constants;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

	/**
	 * List names and ids are stored as one string, with this separator after every entry, the last
	 * included.
	 */
	private static final String S = Constants.SEPARATOR;
	/**
	 * Filled from the bus subscriber, which locks on the list while adding.
	 */
	private final List<Integer> events = new ArrayList<Integer>();
	private Context app;

	/**
	 * Records the new-article count of each UpdateUIEvent in the list it was given.
	 */
	public static class Catcher {
		final List<Integer> events;
		Catcher(List<Integer> events) { this.events = events; }
		@Subscribe public void on(Event.UpdateUIEvent e) { synchronized (events) { events.add(e.getNewArticleCount()); } }
	}

	@BeforeClass
	public static void servers() {
		StubServers.start();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Clears the static Twitter instance, so a sign-in from an earlier test is not carried
		// over.
		TwitterHelper.twitter = null;
		FlyneApplication.getBus().register(new Catcher(events));
		// Every test starts on a connected wifi network.
		network(ConnectivityManager.TYPE_WIFI);
	}

	@Test
	public void savedPopularListsLoadFromTheAppServerAndASecondRefreshAddsOnlyTheNewStory() throws Exception {
		StubServers.reset();
		lists(Constants.savedListsPref, "World News" + S + "Tech" + S, Constants.savedListsIdsPref, "1" + S + "2" + S);
		// A forced refresh of the two server lists reports 9 new stories, and all 9 rows are
		// popularProvider rows.
		assertEquals(9, refresh(true));
		assertEquals(9, count("popularProvider"));
		Cursor c = app.getContentResolver().query(DBProvider.CONTENT_URI_ALL, null, null, null, null);
		while (c.moveToNext()) {
			for (String col : new String[] { "tweet", "sourceRealName", "profilePicUrl" }) {
				// Every row must have a non-empty tweet, source name and profile picture, plus a
				// positive pubdate.
				assertFalse(col, c.getString(c.getColumnIndex(col)).isEmpty());
			}
			assertTrue(c.getLong(c.getColumnIndex("pubdate")) > 0);
		}
		c.close();
		// After one status is added to list 1 on the server, the next refresh must report just 1,
		// bringing the total to 10.
		StubServers.addStory(1, "Ferry timetable changes from Monday", "http://www.citynews.example/2026/river-cleanup.html");
		assertEquals(1, refresh(true));
		assertEquals(10, count("popularProvider"));
		// The key is unreadCountPref followed by the list id, here "1".
		assertEquals(5, FlyneApplication.getPrefs().getInt(Constants.unreadCountPref + 1, 0));
	}

	@Test
	public void signedInTwitterAndFeedlyStoriesLoadAndTheirArticlesArePreloaded() throws Exception {
		StubServers.reset();
		signInToTwitter();
		signInToFeedly();
		lists(Constants.savedListsPref, "Timeline" + S + "Reading list" + S, Constants.savedListsIdsPref, "123" + S + "4" + S);
		lists(Constants.feedly_savedListsPref, "City News" + S + "Garden Notes" + S, Constants.feedly_savedListsIdsPref,
				"feed/http://www.citynews.example/rss.xml" + S + "feed/http://garden-notes.example/feed/" + S);
		// 17 new stories: 12 stored from Twitter and 5 from Feedly.
		assertEquals(17, refresh(true));
		assertEquals(12, count("twitterProvider"));
		assertEquals(5, count("feedlyProvider"));
		// Preloading continues after the event, so the test waits until no non-media Twitter story
		// is left without article text.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return count("provider = ? AND isMedia = 0 AND (article IS NULL OR article = '')", new String[] { "twitterProvider" }) == 0;
			}
		});
		assertTrue(count("provider = ? AND article <> ''", new String[] { "twitterProvider" }) > 0);
	}

	@Test
	public void aListTheServerLacksAndARefusedFeedlyStreamStillEndTheRefresh() throws Exception {
		StubServers.reset();
		// List 99 is one the server lacks, and the Feedly tokens are not accepted; the refresh
		// must still post its event, reporting 4.
		lists(Constants.savedListsPref, "World News" + S + "Gone" + S, Constants.savedListsIdsPref, "1" + S + "99" + S);
		FlyneApplication.getPrefs().edit().putString(Constants.feedly_accessTokenPref, "unknown")
				.putString(Constants.feedly_refreshTokenPref, "unknown").commit();
		lists(Constants.feedly_savedListsPref, "City News" + S, Constants.feedly_savedListsIdsPref, "feed/http://www.citynews.example/rss.xml" + S);
		assertEquals(4, refresh(true));
	}

	@Test
	public void signedInToFeedlyWithNoFeedPickedTheServerStoriesStillReachTheList() throws Exception {
		signInToFeedly();
		lists(Constants.savedListsPref, "Science" + S, Constants.savedListsIdsPref, "3" + S);
		int added = refresh(true);
		assertTrue(added > 0);
		// The reported count must equal every stored row.
		assertEquals(added, count(null));
	}

	@Test
	public void wifiOnlyLoadsNothingOnMobileUnlessForcedAndNothingWithoutAConnection() throws Exception {
		lists(Constants.savedListsPref, "Science" + S, Constants.savedListsIdsPref, "3" + S);
		network(ConnectivityManager.TYPE_MOBILE);
		// On mobile without force nothing is loaded, and with force but no active network nothing
		// is loaded either.
		start(false);
		network(-1);
		start(true);
		// Thirty passes (about 1.5 s) give any background work time to store rows before the empty
		// check.
		for (int i = 0; i < 30; i++) {
			idle();
		}
		assertEquals(0, count(null));
		network(ConnectivityManager.TYPE_MOBILE);
		int added = refresh(true);
		assertTrue(added > 0);
		assertEquals(added, count(null));
		// Only one event arrived, so neither skipped run posted an UpdateUIEvent.
		assertEquals(1, events.size());
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type leaves no active network.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private void lists(String namesKey, String names, String idsKey, String ids) {
		FlyneApplication.getPrefs().edit().putString(namesKey, names).putString(idsKey, ids).commit();
	}

	private void start(boolean force) {
		// Builds the IntentService and calls onHandleIntent on this thread. The extra names must
		// match the ones the service reads.
		LoadingService service = Robolectric.buildIntentService(LoadingService.class).create().get();
		service.onHandleIntent(new Intent(app, LoadingService.class)
				.putExtra("com.jv.flyne.extra.LoadArticles", true).putExtra("com.jv.flyne.extra.forceRefresh", force));
	}

	/** Runs the service and returns the count of the UpdateUIEvent it posts. */
	private int refresh(boolean force) throws Exception {
		// The size is taken before starting, so the returned count comes from this run's event and
		// not an earlier one.
		final int before = events.size();
		start(force);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return events.size() > before;
			}
		});
		return events.get(before);
	}

	private int count(String provider) {
		// A null provider selects every row, using "1" as the where clause.
		return count(provider == null ? "1" : "provider = ?", provider == null ? null : new String[] { provider });
	}

	private int count(String where, String[] args) {
		Cursor c = app.getContentResolver().query(DBProvider.CONTENT_URI_ALL, null, where, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(50);
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Up to 400 passes of about 50 ms each, then fails with "timed out".
		for (int i = 0; i < 400 && !done.call(); i++) {
			idle();
		}
		assertTrue("timed out", done.call());
	}

	private static String location(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the Location header of the first answer can be read.
		connection.setInstanceFollowRedirects(false);
		connection.getResponseCode();
		return connection.getHeaderField("Location");
	}

	/**
	 * Runs the OAuth 1 handshake through twitter4j. It clears any access token and asks for a
	 * request token with the app's callback. It reads oauth_verifier from the authentication URL's
	 * redirect and exchanges it for an access token. Finally it stores the token, secret and
	 * screen name in the preferences.
	 */
	private void signInToTwitter() throws Exception {
		Twitter twitter = TwitterHelper.initTwitterInstance(app);
		twitter.setOAuthAccessToken(null);
		RequestToken request = twitter.getOAuthRequestToken("flyne://twitter-callback");
		String verifier = android.net.Uri.parse(location(request.getAuthenticationURL())).getQueryParameter("oauth_verifier");
		AccessToken token = twitter.getOAuthAccessToken(request, verifier);
		FlyneApplication.getPrefs().edit().putString(Constants.tokenPref, token.getToken())
				.putString(Constants.tokenSecretPref, token.getTokenSecret()).putString(Constants.userNamePref, token.getScreenName()).commit();
	}

	private void signInToFeedly() throws Exception {
		// Reads the authorization code from the auth redirect and passes it to FeedlyHelper to
		// store. It then waits until isConnectedUser reports true, since the stored sign-in may
		// appear only after the call returns.
		String code = android.net.Uri.parse(location("https://cloud.feedly.com/v3/auth/auth?redirect_uri=flyne://feedly-callback"))
				.getQueryParameter("code");
		new FeedlyHelper(app, null).storeFeedlyCredentials(code);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return FeedlyHelper.isConnectedUser(app);
			}
		});
	}
}
