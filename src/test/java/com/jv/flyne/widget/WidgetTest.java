/*
 * Robolectric test of the scroll widget's list: it stores three stories through the content
 * provider, places one widget and takes the list factory from ScrollWidgetService, then sends the
 * provider's update broadcast and checks the rows the factory serves. Host replaces
 * AppWidgetManager for this test, so a data-changed notice for the list calls the factory's
 * onDataSetChanged at once and each partial update adds to a count. Host.factory and Host.resets
 * are static state shared by the setup, the shadow and the tests. The setup must fill the factory
 * before any broadcast reaches the shadow, and it zeroes the count last.
 */
package com.jv.flyne.widget;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.jv.flyne.R;
import com.jv.flyne.data.db.DBProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.Host.class)
public class WidgetTest {

	/** Stand-in for the launcher's widget host: it refreshes the bound factory when notified and counts scroll resets. */
	@Implements(AppWidgetManager.class)
	public static class Host extends ShadowAppWidgetManager {
		/**
		 * Static because Robolectric creates the shadow instance itself, so the test hands the
		 * factory in through this field; a notice that arrives before placeWidget sets it would
		 * throw NullPointerException.
		 */
		static RemoteViewsService.RemoteViewsFactory factory;
		static int resets;

		@Implementation
		protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
			// An empty id array or any view other than widget_list leaves the factory untouched.
			if (appWidgetIds.length > 0 && viewId == R.id.widget_list) {
				factory.onDataSetChanged();
			}
		}

		@Implementation
		protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
			// Adds one for each widget id in a call, so with the single widget placed in setup,
			// one partial update makes the count 1.
			resets += appWidgetIds.length;
		}
	}

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void placeWidget() {
		// Two unread rows from 3 and 1 minutes ago and one read row from just now; the first test
		// expects the read row to be left out and the 1-minute row to come first.
		story("old", "Old story", 3, 0);
		story("new", "New story", 1, 0);
		story("seen", "Read story", 0, 1);
		shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(ScrollWidgetProvider.class, R.layout.widget_scroll);
		Host.factory = Robolectric.setupService(ScrollWidgetService.class).onGetViewFactory(new Intent());
		// Called by hand, since nothing in this setup calls onCreate on the factory.
		Host.factory.onCreate();
		// Zeroed after the widget is placed, so each test counts only the partial updates its own
		// broadcast causes.
		Host.resets = 0;
	}

	@Test
	public void anUpdateBringsTheNewestUnreadStoriesAndScrollsToTheTop() {
		// Expects no rows before the broadcast even though three are stored, so rows are loaded
		// only on a data-changed notice.
		assertEquals(0, Host.factory.getCount());
		ctx.sendBroadcast(new Intent(ctx, ScrollWidgetProvider.class).setAction("com.jv.flyne.widget.scroll.update"));
		// Runs the queued broadcast on the main looper; without this the receiver would not have
		// run before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		// Each row gives its title and then its source, and every stored row has the source Tech
		// Weekly.
		assertEquals(Arrays.asList("New story", "Tech Weekly", "Old story", "Tech Weekly"), rows());
		assertEquals(1, Host.resets);
	}

	@Test
	public void theLoadingServiceUpdateKeepsTheScrollPosition() {
		// With this extra the test expects the two unread rows to load but no partial update to be
		// made.
		ctx.sendBroadcast(new Intent(ctx, ScrollWidgetProvider.class).setAction("com.jv.flyne.widget.scroll.update")
				.putExtra("com.jv.flynewidget.no.reset.position", true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, Host.factory.getCount());
		assertEquals(0, Host.resets);
	}

	private void story(String id, String text, int minutesAgo, int read) {
		ContentValues row = new ContentValues();
		row.put("tweetid", id);
		row.put("tweet", text);
		row.put("sourceRealName", "Tech Weekly");
		row.put("read", read);
		// Long arithmetic on the offset: 3 minutes gives a pubdate 180000 ms before now.
		row.put("pubdate", System.currentTimeMillis() - minutesAgo * 60000L);
		ctx.getContentResolver().insert(DBProvider.CONTENT_URI_ALL, row);
	}

	private List<String> rows() {
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < Host.factory.getCount(); i++) {
			// A fresh parent for each row keeps findViewById inside that row's own views.
			FrameLayout parent = new FrameLayout(ctx);
			parent.addView(Host.factory.getViewAt(i).apply(ctx, parent));
			shown.add(((TextView) parent.findViewById(R.id.title)).getText().toString());
			shown.add(((TextView) parent.findViewById(R.id.source)).getText().toString());
		}
		return shown;
	}
}
