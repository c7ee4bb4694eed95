/*
 * Robolectric tests of FeedPickerActivity against StubServers, which are started once for the
 * class. They cover loading popular lists from the server or the cache, saving or canceling picks
 * on back and up, the Twitter and Feedly sign-in flows, and denied callbacks. followSignIn plays
 * the browser: it fetches the sign-in URL the activity started and delivers the redirect back as a
 * new intent. The static TwitterHelper.twitter client is cleared after each test.
 */
package com.jv.flyne;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.jv.flyne.adapter.FeedPickerAdapter;
import com.jv.flyne.data.TwitterHelper;
import com.jv.flyne.util.Constants;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedPickerTest {

	private static final String SEP = Constants.SEPARATOR;

	private ActivityController<FeedPickerActivity> controller;
	private FeedPickerActivity activity;
	private ExpandableListView list;

	@BeforeClass
	public static void servers() {
		StubServers.start();
	}

	@After
	public void dropTwitterClient() {
		// The client is static, so clearing it keeps one test's sign-in state out of the next.
		TwitterHelper.twitter = null;
	}

	@Test
	public void picksPopularListFromServerAndSavesItOnBack() throws Exception {
		open();
		waitFor(() -> rowOf(0, "World News") >= 0);
		// Group 0 holds the popular lists from the server, in name order.
		assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("Science", name(0, 0));
		click(0, rowOf(0, "Tech"));
		// the checked row's view, reused for another row, leaves its pick as it was
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Passes the Tech row's view as the recycled view for Science. The assertions below show
		// that reuse doesn't change which list is picked.
		adapter.getChildView(0, rowOf(0, "Science"), false, adapter.getChildView(0, rowOf(0, "Tech"), false, null, list), list);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Picks are saved as parallel SEPARATOR-terminated name and id lists, and the popular
		// names are cached too.
		assertEquals("Tech" + SEP, prefs().getString(Constants.savedListsPref, null));
		assertEquals("2" + SEP, prefs().getString(Constants.savedListsIdsPref, null));
		assertEquals("Science" + SEP + "Tech" + SEP + "World News" + SEP, prefs().getString(Constants.popularListNames, null));
	}

	@Test
	public void cachedListsShowSavedPickUnchangedIsCanceledUncheckIsSaved() throws Exception {
		prefs().edit().putString(Constants.popularListIds, "1" + SEP + "2" + SEP).putString(Constants.popularListNames, "World News" + SEP + "Tech" + SEP)
				.putString(Constants.savedListsPref, "Tech" + SEP).putString(Constants.savedListsIdsPref, "2" + SEP).commit();
		// Built only up to create: the cached names already show in cached order, and the saved
		// pick is checked.
		controller = Robolectric.buildActivity(FeedPickerActivity.class).create();
		activity = controller.get();
		list = (ExpandableListView) activity.findViewById(R.id.feedPickerList);
		assertEquals("World News", name(0, 0));
		assertTrue(checkBox(0, 1).isChecked());
		activity.onBackPressed();
		// Leaving with the picks unchanged gives RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		open();
		// A fresh activity replaces the cached order with the server's, so Science comes first.
		waitFor(() -> "Science".equals(name(0, 0)));
		assertTrue(checkBox(0, rowOf(0, "Tech")).isChecked());
		click(0, rowOf(0, "Tech"));
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Unchecking the only pick and leaving through home saves an empty id list with RESULT_OK.
		assertEquals(Arrays.asList(), saved(Constants.savedListsIdsPref));
	}

	@Test
	public void twitterSignInStoresTokensAndShowsTimelineAndLists() throws Exception {
		// The client is set before open, so the Twitter group uses it for sign-in.
		TwitterHelper.twitter = TwitterHelper.initTwitterInstance(RuntimeEnvironment.getApplication());
		open();
		assertTrue(name(FeedPickerAdapter.TWITTER_GROUP, 0).startsWith("Log into Twitter"));
		click(FeedPickerAdapter.TWITTER_GROUP, 0);
		followSignIn();
		waitFor(() -> rowOf(FeedPickerAdapter.TWITTER_GROUP, "Reading list") >= 0);
		assertEquals("Timeline", name(FeedPickerAdapter.TWITTER_GROUP, 0));
		// The token is checked only by the prefix the stub server issues.
		assertTrue(prefs().getString(Constants.tokenPref, "").startsWith("1001-"));
		assertFalse(prefs().getString(Constants.tokenSecretPref, "").isEmpty());
		assertEquals("flyne_reader", prefs().getString(Constants.userNamePref, null));
	}

	@Test
	public void feedlySignInStoresTokensAndShowsCategories() throws Exception {
		open();
		assertTrue(name(FeedPickerAdapter.FEEDLY_GROUP, 0).startsWith("Log into Feedly"));
		click(FeedPickerAdapter.FEEDLY_GROUP, 0);
		followSignIn();
		waitFor(() -> rowOf(FeedPickerAdapter.FEEDLY_GROUP, "News") >= 0);
		assertEquals("Tech", name(FeedPickerAdapter.FEEDLY_GROUP, 1));
		assertFalse(prefs().getString(Constants.feedly_accessTokenPref, "").isEmpty());
		assertFalse(prefs().getString(Constants.feedly_refreshTokenPref, "").isEmpty());
	}

	@Test
	public void refusedSignInsAreIgnored() throws Exception {
		open();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("flyne://twitter-callback?denied=x")));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("flyne://feedly-callback?error=access_denied")));
		// Runs the looper for a second so any handling of the denied callbacks would have
		// completed.
		idle(1000);
		assertTrue(name(FeedPickerAdapter.TWITTER_GROUP, 0).startsWith("Log into Twitter"));
		assertTrue(name(FeedPickerAdapter.FEEDLY_GROUP, 0).startsWith("Log into Feedly"));
		assertFalse(prefs().contains(Constants.tokenPref) || prefs().contains(Constants.feedly_accessTokenPref));
	}

	private void open() {
		controller = Robolectric.buildActivity(FeedPickerActivity.class).setup();
		activity = controller.get();
		list = (ExpandableListView) activity.findViewById(R.id.feedPickerList);
	}

	/** The browser's part: opens the sign-in page the activity started and hands its redirect back. */
	private void followSignIn() throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Redirects are not followed, so the 302 response's Location header, the app's callback
		// URI, can be read and delivered.
		HttpURLConnection connection = (HttpURLConnection) new URL(view.getDataString()).openConnection();
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location"))));
	}

	private void click(int group, int child) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		View row = adapter.getChildView(group, child, false, null, list);
		// The flat position accounts for the groups and expanded children above the row.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(row, flat, adapter.getChildId(group, child));
	}

	private CheckBox checkBox(int group, int child) {
		// A fresh child view, so the checkbox reflects the adapter's current state.
		return (CheckBox) list.getExpandableListAdapter().getChildView(group, child, false, null, list).findViewById(R.id.checkBox);
	}

	@SuppressWarnings("unchecked")
	private String name(int group, int child) {
		// Children are map entries whose value is the displayed name.
		return ((Map.Entry<String, String>) list.getExpandableListAdapter().getChild(group, child)).getValue();
	}

	private int rowOf(int group, String name) {
		for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(group); i++) {
			if (name.equals(name(group, i))) {
				return i;
			}
		}
		// -1 means the row is absent, so waitFor(rowOf(...) >= 0) waits for it to load.
		return -1;
	}

	private static List<String> saved(String key) {
		// Splitting an empty or SEPARATOR-terminated value can leave empty strings, which are
		// removed, so an empty pref gives an empty list.
		List<String> entries = new ArrayList<String>(Arrays.asList(prefs().getString(key, "").split(SEP)));
		entries.removeAll(Collections.singleton(""));
		return entries;
	}

	private static SharedPreferences prefs() {
		// Reads the SharedPreferences file named "prefs" in private mode.
		return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
	}

	private static void idle(long millis) throws Exception {
		// Keeps the looper running for a fixed time in 50 ms steps, for checks that nothing
		// changes.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Polls for up to 20 s, idling the looper and failing with "timed out" once the time has
	 * passed.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
