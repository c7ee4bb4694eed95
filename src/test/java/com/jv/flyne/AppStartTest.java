/*
 * Robolectric tests of MainActivity's first launch. With nothing saved, the activity starts
 * FeedPickerActivity for a result. With a saved list and a fresh refresh date, it shows that
 * list's stored stories. The helper writes prefs and database rows directly before the activity is
 * built, so the activity finds them on its first read.
 */
package com.jv.flyne;

import android.content.ContentValues;
import android.os.Looper;
import android.widget.ListView;

import com.jv.flyne.application.FlyneApplication;
import com.jv.flyne.data.db.DBProvider;
import com.jv.flyne.data.model.TwitterNews;
import com.jv.flyne.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void withNothingSavedTheFeedPickerOpensForAResult() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FeedPickerActivity.class.getName(), started.intent.getComponent().getClassName());
		// The test pins the request code the activity uses for the picker.
		assertEquals(77, started.requestCode);
	}

	@Test
	public void withASavedListTheListShowsItsStories() throws Exception {
		saveTechListWithTwoStories();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.grid_view);
		// Stories load asynchronously. The loop idles the main looper and sleeps 50 ms, up to 200
		// times (about 10 s), until at least two items appear. There is no timeout assertion here,
		// so a slow load shows up as the final assertion failing.
		for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		Set<String> shown = new HashSet<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Adapter items of other types are ignored.
			if (item instanceof TwitterNews) {
				shown.add(((TwitterNews) item).getTweet());
			}
		}
		// Compared as sets, so the assertion doesn't depend on display order.
		assertEquals(new HashSet<String>(java.util.Arrays.asList("Story 1", "Story 2")), shown);
	}

	/** Saves the list Tech and two unread stories of it, one and two minutes old; no refresh is due. */
	static void saveTechListWithTwoStories() {
		// Names and ids are parallel SEPARATOR-terminated lists, so "Tech" pairs with id "2".
		// commit() writes synchronously, before the activity reads.
		FlyneApplication.getPrefs().edit().putString(Constants.savedListsPref, "Tech" + Constants.SEPARATOR)
				.putString(Constants.savedListsIdsPref, "2" + Constants.SEPARATOR)
				.putLong(Constants.lastRefreshDatePref, System.currentTimeMillis()).commit();
		for (int i = 1; i <= 2; i++) {
			ContentValues row = new ContentValues();
			row.put("tweetid", "t" + i);
			row.put("tweet", "Story " + i);
			row.put("list", "Tech");
			row.put("listId", "2");
			row.put("source", "techweekly");
			row.put("sourceRealName", "Tech Weekly");
			row.put("read", 0);
			row.put("article", "<p>Body " + i + "</p>");
			// Story 1 is the newer row, so it comes first when sorted newest first.
			row.put("pubdate", System.currentTimeMillis() - i * 60000);
			RuntimeEnvironment.getApplication().getContentResolver().insert(DBProvider.CONTENT_URI_ALL, row);
		}
	}
}
