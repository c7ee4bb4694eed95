/*
 * Sets up each widget instance with a list fed by ScrollWidgetService and a tap template that
 * opens MainActivity. On ACTION_UPDATE it tells every instance that its list data changed, which
 * makes the factory reload its rows. It then scrolls the list to the top with a partial update,
 * unless the intent's extra says not to.
 */
package com.jv.flyne.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.jv.flyne.MainActivity;
import com.jv.flyne.R;
import com.jv.flyne.util.Constants;

/**
 * Home screen widget: a scrolling list of the newest unread stories, filled by ScrollWidgetService.
 *
 * TwitterHelper and LoadingService send ACTION_UPDATE after new rows are stored; the list then
 * reloads and, unless EXTRA_NO_RESET_POSITION is true, scrolls back to the top.
 */
public class ScrollWidgetProvider extends AppWidgetProvider {

	private static final String ACTION_UPDATE = "com.jv.flyne.widget.scroll.update";
	/**
	 * A boolean extra. When it is absent it reads as false, so the list is reset to the top.
	 */
	private static final String EXTRA_NO_RESET_POSITION = "com.jv.flynewidget.no.reset.position";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Tapping a row opens the app; rows fill in an empty intent (ScrollWidgetService).
		PendingIntent openApp = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);

		for (int appWidgetId : appWidgetIds) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_scroll);
			// The system binds ScrollWidgetService through this intent to get the row views.
			views.setRemoteAdapter(R.id.widget_list, new Intent(context, ScrollWidgetService.class));
			// widget_empty is shown in place of the list whenever the factory's count is 0.
			views.setEmptyView(R.id.widget_list, R.id.widget_empty);
			views.setPendingIntentTemplate(R.id.widget_list, openApp);
			// A full update replaces every view setting of this instance.
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The super call runs first, so standard widget broadcasts still reach onUpdate.
		super.onReceive(context, intent);
		if (ACTION_UPDATE.equals(intent.getAction())) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			// Covers every placed instance of this provider, not only ids from the intent. With
			// none placed, the array is empty.
			int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, ScrollWidgetProvider.class));
			if (Constants._debug) Log.v(Constants.TAG, "Widget update for " + appWidgetIds.length + " widget(s)");
			// This makes each instance's factory run onDataSetChanged again.
			manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list);

			if (!intent.getBooleanExtra(EXTRA_NO_RESET_POSITION, false)) {
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_scroll);
				// A partial update changes only the scroll position and keeps the adapter and
				// template set in onUpdate. A full update with this bare RemoteViews would drop
				// them.
				views.setScrollPosition(R.id.widget_list, 0);
				manager.partiallyUpdateAppWidget(appWidgetIds, views);
			}
		}
	}
}
