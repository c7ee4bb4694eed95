/*
 * Exercises the story reader end to end under Robolectric against the stub servers. Each test
 * writes rows straight into the content provider and stores the saved-list preferences. It then
 * opens MainActivity, shows a pager over all stored stories and finds a story's page by its tweet
 * text. Pages load asynchronously, so checks go through until, which idles the looper in roughly
 * 50 ms steps for up to about a minute. parts reduces a page's article body to strings, and col
 * reads single database columns.
 */
package com.jv.flyne.fragment;

import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.*;
import android.os.*;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import com.jv.flyne.*;
import com.jv.flyne.adapter.ArticleMainAdapter;
import com.jv.flyne.application.FlyneApplication;
import com.jv.flyne.data.TwitterHelper;
import com.jv.flyne.data.db.DBProvider;
import com.jv.flyne.tasks.LoadListsTask;
import com.jv.flyne.util.Constants;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

	/**
	 * Base of the story and media URLs the stub server serves for this site; the zoom check
	 * compares against the file at the same path under stubs.data.
	 */
	private static final String SD = "https://science-desk.example/";
	/**
	 * Set by open and read by page, menu and the share check, so each test calls open first.
	 */
	private MainActivity main;

	@BeforeClass
	public static void servers() {
		StubServers.start();
	}

	// An unstored story: fetched and stored, tinted, saved (and under Saved), shared, zoomed, swiped, closed by a double tap.
	@Test
	public void readStory() throws Exception {
		String tweet = "Researchers record the low hum of a melting glacier", url = SD + "stories/glacier-sounds.html";
		// Story 1 has no stored article, so opening it must fetch one, while story 2 already holds
		// text. insert sets pubdate to the id in minutes before now.
		insert("1", tweet, url, null);
		insert("2", "Octopuses may dream", SD + "stories/octopus-sleep.html", "<p>Stored octopus text.</p>");
		View page = open(tweet);
		// Five parts plus a stored article show the fetched text was both rendered and saved; the
		// last part is the link to the original page.
		until(() -> parts(page).size() == 5 && col("1", "article") != null);
		assertTrue(parts(page).get(0).startsWith("Underwater microphones placed"));
		assertEquals("View original page", parts(page).get(4));
		assertTrue(col("1", "article").contains("millions of tiny air bubbles"));
		// The fetched page's picture URL is saved in imgUrl.
		assertEquals(SD + "media/glacier.jpg", col("1", "imgUrl"));
		TextView source = (TextView) page.findViewById(R.id.tweetSource);
		// The page background is expected to become a plain colour equal to the source label's
		// text colour.
		until(() -> page.getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) page.getBackground()).getColor() == source.getCurrentTextColor());

		// Saving sets the saved column to "1" and flips the menu item to its remove title.
		menu().performIdentifierAction(R.id.menu_save, 0);
		until(() -> "1".equals(col("1", "saved")) && "Remove from saved".equals(menu().findItem(R.id.menu_save).getTitle()));
		// The share text lives in the support library's ActivityChooserModel for
		// share_history.xml. Its non-public get and getIntent are reached through reflection to
		// read the intent being shared.
		Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
		Method get = model.getDeclaredMethod("get", Context.class, String.class), intent = model.getDeclaredMethod("getIntent");
		get.setAccessible(true);
		intent.setAccessible(true);
		Intent share = (Intent) intent.invoke(get.invoke(null, main, "share_history.xml"));
		// The shared text is the tweet, " - ", the url, then the source handle and the app handle.
		assertEquals(tweet + " - " + url + " by @science_desk via @flyneapp", share.getStringExtra(Intent.EXTRA_TEXT));

		// Tapping the picture starts ImageZoomActivity, which is built here from the recorded
		// intent.
		page.findViewById(R.id.picture).performClick();
		ImageZoomActivity zoom = Robolectric.buildActivity(ImageZoomActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ImageView image = (ImageView) zoom.findViewById(R.id.zoomImage);
		until(() -> image.getDrawable() instanceof BitmapDrawable);
		byte[] jpg = Files.readAllBytes(Paths.get(System.getProperty("stubs.data"), "web/science-desk.example/media/glacier.jpg"));
		// sameAs compares pixels with the JPEG decoded from the file the stub server serves, so
		// the zoom must show the picture at full size.
		assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeByteArray(jpg, 0, jpg.length)));
		// One tap on the zoomed image finishes the activity.
		image.performClick();
		assertTrue(zoom.isFinishing());

		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
		// Paging to position 1 must mark story 2 as read.
		until(() -> "1".equals(col("2", "read")) && page("Octopuses may dream") != null);
		View scroll = page("Octopuses may dream").findViewById(R.id.scrollView);
		// The loop sends down at t, up at t+60, down at t+120 and up at t+180. That is two 60 ms
		// taps 120 ms apart, a double tap on the octopus page.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 4; i++) {
			scroll.dispatchTouchEvent(MotionEvent.obtain(t + i / 2 * 120, t + i * 60, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 10, 10, 0));
		}
		// After the double tap, the container again holds a SuperListFragment.
		idle();
		Fragment list = main.getSupportFragmentManager().findFragmentById(R.id.container);
		assertTrue(list instanceof SuperListFragment);
		((SuperListFragment) list).loadList(LoadListsTask.SAVED, LoadListsTask.SAVED, false);
		ListView rows = (ListView) main.findViewById(R.id.grid_view);
		until(() -> rows.getAdapter() != null && ((ArticleMainAdapter) rows.getAdapter()).getData().size() == 1
				&& tweet.equals(((ArticleMainAdapter) rows.getAdapter()).getData().get(0).getTweet()));
	}

	// A stored Feedly article laid out in parts; "load full article" fetches and stores it, and Yes adds the source to preload.
	// A picture asked for at one side only is sampled by that side.
	@Test
	public void sampleSizeFromTheOnlyRequestedSide() {
		// wide is 2000 by 1000 and is asked for 500 wide and 0 high; tall mirrors it. Both give 4,
		// which is 2000 / 500, so the side asked as 0 does not change the sample size.
		BitmapFactory.Options wide = new BitmapFactory.Options(), tall = new BitmapFactory.Options();
		wide.outWidth = tall.outHeight = 2000;
		wide.outHeight = tall.outWidth = 1000;
		assertEquals(4, com.jv.flyne.util.image.ImageLoader.calculateInSampleSize(wide, 500, 0));
		assertEquals(4, com.jv.flyne.util.image.ImageLoader.calculateInSampleSize(tall, 0, 500));
	}

	@Test
	public void storedArticleInParts() throws Exception {
		String herbs = "http://garden-notes.example/images/herbs.jpg", compost = "http://garden-notes.example/images/compost.jpg";
		// The article has an embedded video, two paragraphs and two images. The extra pairs come
		// after the defaults, so ContentValues keeps them for provider, imgUrl and sourceRealName.
		insert("1", "Five herbs", "http://garden-notes.example/posts/winter-herbs/", "<iframe src=\"http://www.youtube.com/embed/flyneDemo01\">"
				+ "</iframe><p>Before the picture.</p><img src=\"" + compost + "\"><img src=\"" + herbs + "\"><p>After the picture.</p>",
				"provider", "feedlyProvider", "imgUrl", compost, "sourceRealName", "Garden Notes");
		View page = open("Five herbs");
		until(() -> parts(page).size() == 5);
		// The compost image, which is also the row's imgUrl, does not appear among the parts; the
		// herbs image does, followed by the "Load full article" button.
		assertEquals(Arrays.asList("video", "Before the picture.", "img " + herbs, "After the picture.", "Load full article"), parts(page));
		((ViewGroup) ((ViewGroup) page.findViewById(R.id.contentContainer)).getChildAt(0)).getChildAt(4).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Clicking the fifth part opens a dialog, and its positive button stores the source in the
		// preload list as the hash of its real name followed by SEPARATOR.
		idle();
		assertEquals("Garden Notes".hashCode() + Constants.SEPARATOR, FlyneApplication.getPrefs().getString(Constants.feedly_preloadSourcesList, ""));
		// The full article must then be shown with the original-page link and stored in the row.
		until(() -> parts(page).contains("View original page") && col("1", "article").contains("Parsley, thyme and sage"));
	}

	// Every article service fails: spinners stop and nothing is stored; a YouTube story's picture opens the video.
	@Test
	public void failedFetchAndVideo() throws Exception {
		// Fetching this page fails, so story 1 gets no article.
		insert("1", "A page that is gone", SD + "stories/gone.html", null);
		insert("2", "Watch a bridge span", "http://www.youtube.com/watch?v=flyneDemo01", "<p>Stored video text.</p>",
				"isVideo", "1", "videoId", "flyneDemo01", "imgUrl", "http://img.youtube.com/vi/flyneDemo01/0.jpg");
		View page = open("A page that is gone");
		// The text spinner going to GONE marks that loading has ended; the video story's page is
		// awaited as well.
		until(() -> page.findViewById(R.id.textProgress).getVisibility() == View.GONE && page("Watch a bridge span") != null);
		assertTrue(parts(page).isEmpty());
		// After the failed fetch the article column is still null.
		assertNull(col("1", "article"));
		// A video story's picture starts a VIEW intent for its url.
		page("Watch a bridge span").findViewById(R.id.picture).performClick();
		Intent video = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://www.youtube.com/watch?v=flyneDemo01", video.getDataString());
	}

	/**
	 * Inserts one row through the provider. The default pairs place it in list "Science" with id
	 * 3, from the science desk, as a twitter story. more is appended after them, so its pairs
	 * replace same-named defaults; it must hold an even number of items. id must be numeric
	 * because pubdate is id minutes before now.
	 */
	private static void insert(String id, String tweet, String url, String article, String... more) {
		List<String> kv = new ArrayList<>(Arrays.asList("tweetid", id, "list", "Science", "listId", "3", "tweet", tweet, "url", url,
				"article", article, "source", "science_desk", "sourceRealName", "The Science Desk", "provider", "twitterProvider"));
		kv.addAll(Arrays.asList(more));
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.size(); i += 2) {
			v.put(kv.get(i), kv.get(i + 1));
		}
		v.put("pubdate", System.currentTimeMillis() - Long.parseLong(id) * 60000);
		RuntimeEnvironment.getApplication().getContentResolver().insert(DBProvider.CONTENT_URI_ALL, v);
	}

	/**
	 * Stores Science as the only saved list and the last refresh as now, committing before
	 * MainActivity is built. It then converts every stored row to TwitterNews, shows the pager at
	 * position 0 and waits for the wanted story's page.
	 */
	private View open(String tweet) throws Exception {
		FlyneApplication.getPrefs().edit().putString(Constants.savedListsPref, "Science" + Constants.SEPARATOR)
				.putString(Constants.savedListsIdsPref, "3" + Constants.SEPARATOR)
				.putLong(Constants.lastRefreshDatePref, System.currentTimeMillis()).commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Cursor c = main.getContentResolver().query(DBProvider.CONTENT_URI_ALL, null, null, null, null);
		main.showNewsPager(TwitterHelper.convertToTwitterNews(c), 0);
		c.close();
		until(() -> page(tweet) != null);
		return page(tweet);
	}

	/**
	 * Searches the live TwitterNewsFragments for the one whose tweetText matches. It returns null
	 * while pages are still being created, which until relies on.
	 */
	private View page(String tweet) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof TwitterNewsFragment && f.getView() != null
					&& tweet.equals(((TextView) f.getView().findViewById(R.id.tweetText)).getText().toString())) {
				return f.getView();
			}
		}
		return null;
	}

	/**
	 * Describes each child of the first view inside contentContainer: a TextView by its trimmed
	 * text, a view with a pic child as "img " plus its tag, anything else as "video". If that
	 * first view is not a LinearLayout, the result is empty.
	 */
	private static List<String> parts(View page) {
		List<String> out = new ArrayList<>();
		View all = ((ViewGroup) page.findViewById(R.id.contentContainer)).getChildAt(0);
		for (int i = 0; all instanceof LinearLayout && i < ((ViewGroup) all).getChildCount(); i++) {
			View v = ((ViewGroup) all).getChildAt(i), pic = v.findViewById(R.id.pic);
			out.add(v instanceof TextView ? ((TextView) v).getText().toString().trim() : pic != null ? "img " + pic.getTag() : "video");
		}
		return out;
	}

	/**
	 * The reader's menu sits on the toolbar with id action_bar.
	 */
	private Menu menu() {
		return ((Toolbar) main.findViewById(R.id.action_bar)).getMenu();
	}

	/**
	 * Reads one column of the row with the given tweetid; the row must exist, because
	 * moveToFirst's result is not checked.
	 */
	private static String col(String id, String column) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DBProvider.CONTENT_URI_ALL,
				new String[] { column }, "tweetid = ?", new String[] { id }, null);
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
	}

	/**
	 * idleFor moves the looper clock forward 50 ms so delayed posts run, and the sleep gives
	 * background threads real time.
	 */
	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Thread.sleep(50);
	}

	/**
	 * Tries up to 600 times; the final assertTrue checks once more, so a condition still false
	 * fails the test.
	 */
	private static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 600 && !condition.call(); i++) {
			idle();
		}
		assertTrue(condition.call());
	}
}
