/*
 * Robolectric scenario tests of browsing in MainActivity. start() inserts 30 stories split between
 * two lists, saves both lists and a fresh refresh date, and waits for the list fragment. The
 * helpers read the shown tweet ids, page with the load-more row, count unread rows in the
 * provider, and render the drawer's group titles and counts. Each test then clicks drawer groups,
 * sources and menu items, polling with waitFor until the asynchronous loads show the expected ids
 * or counts.
 */
package com.jv.flyne;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.jv.flyne.adapter.ArticleMainAdapter;
import com.jv.flyne.adapter.MenuAdapter;
import com.jv.flyne.application.FlyneApplication;
import com.jv.flyne.data.db.DBProvider;
import com.jv.flyne.fragment.SuperListFragment;
import com.jv.flyne.fragment.SuperPagerFragment;
import com.jv.flyne.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/**
	 * One timestamp serves both the rows and the refresh date, so pubdates fall exactly on minute
	 * steps.
	 */
	private static final long NOW = System.currentTimeMillis();
	private MainActivity activity;

	private void start() throws Exception {
		String sep = Constants.SEPARATOR;
		for (int i = 0; i < 30; i++) {
			ContentValues v = new ContentValues();
			v.put("tweetid", "t" + i);
			v.put("tweet", "Story " + i);
			// Even rows go to Tech (id 101) and odd rows to News (id 202), 15 each.
			v.put("list", i % 2 == 0 ? "Tech" : "News");
			v.put("listId", i % 2 == 0 ? "101" : "202");
			// News has one source. Tech has two, split by i % 4: rows 0, 4, 8... get one name and
			// rows 2, 6, 10... the other. Only row 5 is saved.
			v.put("sourceRealName", i % 2 == 1 ? "carol" : i % 4 == 0 ? "alice" : "bob");
			// Row 0 is the newest and row 29 the oldest.
			v.put("pubdate", NOW - i * 60000L);
			v.put("article", "<p>Body " + i + "</p>");
			v.put("shortText", "Short " + i);
			v.put("provider", "twitterProvider");
			v.put("read", 0);
			v.put("saved", i == 5 ? 1 : 0);
			RuntimeEnvironment.getApplication().getContentResolver().insert(DBProvider.CONTENT_URI_ALL, v);
		}
		FlyneApplication.getPrefs().edit().putString(Constants.savedListsPref, "Tech" + sep + "News" + sep)
				.putString(Constants.savedListsIdsPref, "101" + sep + "202" + sep)
				.putLong(Constants.lastRefreshDatePref, NOW).commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> list() != null);
	}

	/**
	 * Polls for up to 20 s, idling the main looper so posted results are delivered. The last idle
	 * runs work posted by the step that met the condition.
	 */
	private void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView listView() {
		Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		// Returns null while the container holds any other fragment, which list() and start() rely
		// on.
		return f instanceof SuperListFragment ? (ListView) f.getView().findViewById(R.id.grid_view) : null;
	}

	private ArticleMainAdapter list() {
		return listView() == null ? null : (ArticleMainAdapter) listView().getAdapter();
	}

	private String ids() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list().getData().size(); i++) b.append(list().getItem(i).getTweetId()).append(' ');
		return b.toString().trim();
	}

	private String seq(int from, int to) {
		StringBuilder b = new StringBuilder();
		// Both ends are inclusive, and the sequence counts down when from > to. For example,
		// seq(2, 0) gives "t2 t1 t0".
		for (int i = from; from <= to ? i <= to : i >= to; i += from <= to ? 1 : -1) b.append('t').append(i).append(' ');
		return b.toString().trim();
	}

	private void loadMore() throws Exception {
		final int before = list().getData().size();
		// The view at position size, one past the data, is the load-more row. With 20 stories
		// shown, getView(20) is clicked.
		list().getView(before, null, listView()).performClick();
		waitFor(() -> list().getData().size() > before);
	}

	private int unread(String where) {
		// Asks for up to 1000 rows, so the count covers all 30 stories.
		Cursor c = activity.getContentResolver().query(DBProvider.CONTENT_URI_ALL.buildUpon().appendQueryParameter("limit", "1000").build(),
				null, "read = 0" + where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private String drawer(ExpandableListView drawer) {
		MenuAdapter menu = (MenuAdapter) drawer.getExpandableListAdapter();
		StringBuilder b = new StringBuilder();
		for (int g = 0; g < menu.getGroupCount(); g++) {
			// Builds each group view fresh and reads its title and unread count as "title=count".
			View row = menu.getGroupView(g, false, null, drawer);
			b.append(((TextView) row.findViewById(R.id.title)).getText()).append('=')
					.append(((TextView) row.findViewById(R.id.unreadCount)).getText()).append(' ');
		}
		return b.toString().trim();
	}

	/** A new user with 30 stories in two lists: paging, drawer counts, group and source taps, mark all as read, feed pick. */
	@Test
	public void browseListsAndDrawer() throws Exception {
		start();
		final ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.left_drawer);
		final MenuAdapter menu = (MenuAdapter) drawer.getExpandableListAdapter();
		// The first page holds the 20 newest stories.
		assertEquals(seq(0, 19), ids());
		loadMore();
		assertEquals(seq(0, 29), ids());
		// Groups in order: All unread, Saved (only t5), Tech and News.
		waitFor(() -> drawer(drawer).equals("All unread=30 Saved=1 Tech=15 News=15"));

		drawer.expandGroup(2);
		waitFor(() -> menu.getChildrenCount(2) == 2);
		assertEquals("bob", menu.getChild(2, 1).getSourceName());
		// Clicks the second source of Tech. Its rows are those with i % 4 == 2: t2, t6 ... t26,
		// seven in all.
		drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 1)), 0);
		waitFor(() -> ids().equals("t2 t6 t10 t14 t18 t22 t26"));

		menu.getGroupView(1, false, null, drawer).performClick();
		waitFor(() -> ids().equals("t5"));
		// Group 3 is News, the odd rows.
		menu.getGroupView(3, false, null, drawer).performClick();
		waitFor(() -> ids().equals("t1 t3 t5 t7 t9 t11 t13 t15 t17 t19 t21 t23 t25 t27 t29"));
		shadowOf(activity).clickMenuItem(R.id.menu_mark_as_read);
		// Mark all as read applies only to the News list shown, so the 15 Tech rows stay unread.
		waitFor(() -> unread(" AND listId = '202'") == 0);
		assertEquals(15, unread(""));

		menu.getGroupView(0, false, null, drawer).performClick();
		// The All view still lists the read News rows, so t1 sits at position 1 of a 20-row page.
		waitFor(() -> list().getData().size() == 20 && list().getItem(1).getTweetId().equals("t1"));
		shadowOf(activity).clickMenuItem(R.id.menu_mark_as_read);
		waitFor(() -> unread("") == 0);
		// Counts are reloaded explicitly before the drawer is checked.
		menu.reloadCounts();
		waitFor(() -> drawer(drawer).equals("All unread=0 Saved=0 Tech=0 News=0"));
		FlyneApplication.getPrefs().edit().putString(Constants.feedly_savedListsPref, "Sports" + Constants.SEPARATOR)
				.putString(Constants.feedly_savedListsIdsPref, "feed/3" + Constants.SEPARATOR).commit();
		// Saved feed picks plus an OK result from the picker add a Sports group to the drawer.
		activity.onActivityResult(MainActivity.RESULT_FEED_PICKER, android.app.Activity.RESULT_OK, null);
		waitFor(() -> drawer(drawer).equals("All unread=0 Saved=0 Tech=0 News=0 Sports=0"));
	}

	/** Opening a story marks it and the rows above read; 'Unread only' then hides them. */
	@Test
	public void openMarksReadAndUnreadOnly() throws Exception {
		start();
		ArticleMainAdapter opened = list();
		// Position 2 is t2. Opening it also marks t0 and t1 read, leaving 27 unread.
		listView().performItemClick(null, 2, 0);
		waitFor(() -> unread("") == 27);
		assertEquals(0, unread(" AND tweetid IN ('t0','t1','t2')"));
		// The adapter captured before opening shows that its items were updated in place.
		assertTrue(opened.getItem(2).isRead() && !opened.getItem(3).isRead());
		activity.onBackPressed();
		waitFor(() -> list() != null);
		shadowOf(activity).clickMenuItem(R.id.menu_toggle_unread);
		// With unread only, t0 to t2 are hidden, so t3 comes first.
		waitFor(() -> list().getItem(0).getTweetId().equals("t3"));
		assertTrue(FlyneApplication.getPrefs().getBoolean(Constants.unread_only_pref, false));
	}

	/** On a source view, 'Unread only' keeps that source's unread stories, and mark all as read stores them read. */
	@Test
	public void unreadOnlyAndMarkAllAsReadOnASource() throws Exception {
		start();
		ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.left_drawer);
		drawer.expandGroup(2);
		waitFor(() -> ((MenuAdapter) drawer.getExpandableListAdapter()).getChildrenCount(2) == 2);
		drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 1)), 0);
		waitFor(() -> ids().equals("t2 t6 t10 t14 t18 t22 t26"));
		ContentValues read = new ContentValues();
		read.put("read", 1);
		// Two of the source's seven rows are marked read directly in the provider, leaving five
		// unread.
		activity.getContentResolver().update(DBProvider.CONTENT_URI_ALL, read, "tweetid IN ('t2', 't6')", null);

		shadowOf(activity).clickMenuItem(R.id.menu_toggle_unread);
		waitFor(() -> ids().equals("t10 t14 t18 t22 t26"));
		shadowOf(activity).clickMenuItem(R.id.menu_mark_as_read);
		waitFor(() -> unread(" AND sourceRealName = 'bob'") == 0);
		// 30 rows minus that source's 7 leaves 23 unread.
		assertEquals(23, unread(""));
	}

	/** Two panes on a large landscape screen, oldest first: load more gives the next newer page; after a feed pick only the first menu reload clears the story pane. */
	@Test
	@Config(qualifiers = "sw600dp-land")
	public void twoPaneOldestFirst() throws Exception {
		// The order setting lives in the default shared preferences, not the app's prefs.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("oldestFirstPref", true).commit();
		start();
		// Oldest first: the first page is t29 down to t10, and load more adds t9 to t0.
		assertEquals(seq(29, 10), ids());
		loadMore();
		assertEquals(seq(29, 0), ids());
		assertTrue(activity.isTwoPaneInLandscape());
		listView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// In two panes, the opened story goes to listContainer while the list stays in container.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.listContainer) instanceof SuperPagerFragment);
		assertNotNull(list());
		activity.onActivityResult(MainActivity.RESULT_FEED_PICKER, android.app.Activity.RESULT_OK, null);
		activity.reloadMenu();
		listView().performItemClick(null, 0, 0);
		activity.reloadMenu();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.listContainer) instanceof SuperPagerFragment);
	}
}
