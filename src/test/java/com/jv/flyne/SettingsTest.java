/*
 * Drives the settings screen under Robolectric and checks that each choice reaches the app: the
 * refresh alarm, the story list's order and title styling, and the values the SettingsActivity
 * getters return. Most tests open settings from a running MainActivity through its menu, hand the
 * result back by hand and idle the main looper. The persistence test instead builds
 * SettingsActivity on its own and reopens it. pick finds a preference's row in the fragment's list
 * and clicks it; for list preferences it then chooses a dialog entry by index. The settings field
 * links openSettings to leaveSettings, so each leaveSettings must follow the openSettings it
 * closes.
 */
package com.jv.flyne;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View.MeasureSpec;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jv.flyne.application.FlyneApplication;
import com.jv.flyne.data.model.TwitterNews;
import com.jv.flyne.fragment.PrefsFragment;
import com.jv.flyne.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Robolectric's application context; the static getters and the alarm shadow both read through
	 * it.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Activity built by the latest openSettings; leaveSettings finishes it and reads its result
	 * code and intent.
	 */
	private Activity settings;

	@Test
	public void newRateAndSortOrderReachTheAlarmAndTheList() throws Exception {
		MainActivity main = startMain();
		ListView list = (ListView) main.findViewById(R.id.grid_view);
		assertEquals(Arrays.asList("Story 1", "Story 2"), waitForTitles(list, "Story 1"));
		// 7200000 ms is two hours, which matches the "2 hours" summary the refresh setting shows
		// by default.
		assertEquals(7200000L, alarms().peekNextScheduledAlarm().getIntervalMs());

		PrefsFragment prefs = openSettings(main);
		pick(prefs, "refreshScrollPref", 0);
		// The index is ignored for a checkbox, because clicking its row is what toggles it.
		pick(prefs, "oldestFirstPref", -1);
		leaveSettings(main);

		// A single alarm after the change shows that the new rate replaced the old schedule rather
		// than adding a second one.
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(900000L, alarms().peekNextScheduledAlarm().getIntervalMs());
		// The list reloads asynchronously after the result arrives, so the test polls until "Story
		// 2" comes first.
		assertEquals(Arrays.asList("Story 2", "Story 1"), waitForTitles(list, "Story 2"));
	}

	@Test
	public void eachSettingShowsItsValueAndKeepsAPickWithItsGettersType() {
		PrefsFragment prefs = open();
		// These are the summaries before anything is picked.
		assertEquals(Arrays.asList("2 hours", "Normal", "Sans serif light", "50 MB"), summaries(prefs));
		assertTrue(((CheckBoxPreference) prefs.findPreference("wifiOnlyPref")).isChecked());
		// Index 11 of the refresh list later shows as "Off", and the rate getter then returns -1.
		pick(prefs, "refreshScrollPref", 11);
		pick(prefs, "textSizePref", 4);
		pick(prefs, "fontPref", 0);
		pick(prefs, "diskSizePref", 3);
		pick(prefs, "wifiOnlyPref", -1);
		// Finishing this activity and building a fresh one shows the picks were stored, not just
		// held by the open fragment.
		prefs.getActivity().finish();

		prefs = open();
		assertEquals(Arrays.asList("Off", "Huge", "Condensed", "200 MB"), summaries(prefs));
		assertFalse(((CheckBoxPreference) prefs.findPreference("wifiOnlyPref")).isChecked());
		// Each getter returns its own type: a long rate, an int size (22 for "Huge"), the font as
		// the String "0" for "Condensed", an int 200 for "200 MB", and a boolean.
		assertEquals(-1L, SettingsActivity.getRefreshRate(ctx));
		assertEquals(22, SettingsActivity.getTextSizePref(ctx));
		assertEquals("0", SettingsActivity.getFontPref(ctx));
		assertEquals(200, SettingsActivity.getDiskSizePref(ctx));
		assertFalse(SettingsActivity.getRefreshOnWifiOnlyPref(ctx));
	}

	@Test
	public void theListFollowsTextSizeFontAndCompactModeAndOffCancelsTheAlarm() throws Exception {
		MainActivity main = startMain();
		ListView list = (ListView) main.findViewById(R.id.grid_view);
		waitForTitles(list, "Story 1");
		// The default title size is asserted as 18 plus 4; after "Huge" the same offset is checked
		// on 22.
		assertEquals(18 + 4, title(list).getTextSize(), 0.01);

		PrefsFragment prefs = openSettings(main);
		pick(prefs, "textSizePref", 4);
		pick(prefs, "refreshScrollPref", 11);
		leaveSettings(main);
		// With "Off" chosen, no alarm is left scheduled.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals(22 + 4, title(list).getTextSize(), 0.01);

		pick(openSettings(main), "fontPref", 1);
		leaveSettings(main);
		// Font index 1 is expected to render as bold serif.
		assertEquals(Typeface.create("serif", Typeface.BOLD), title(list).getTypeface());

		// Compact mode installs a new adapter, so the loop waits for the adapter object to change
		// instead of for titles. If no change comes within 200 passes, the size assertion decides.
		ListAdapter before = list.getAdapter();
		pick(openSettings(main), "compactModePref", -1);
		leaveSettings(main);
		for (int t = 0; t < 200 && list.getAdapter() == before; t++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// In compact mode the title is 22 plus 1 instead of 22 plus 4.
		assertEquals(22 + 1, title(list).getTextSize(), 0.01);
	}

	/**
	 * Seeds two stories with AppStartTest's helper, then takes MainActivity through its full setup
	 * lifecycle.
	 */
	private MainActivity startMain() {
		AppStartTest.saveTechListWithTwoStories();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Selects the settings menu item and checks that MainActivity started SettingsActivity for a
	 * result with request code 78. It builds that activity from the same intent, so any extras
	 * carry over, and returns the fragment held in R.id.containr.
	 */
	private PrefsFragment openSettings(MainActivity main) {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
		assertEquals(78, started.requestCode);
		assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
		settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
		return (PrefsFragment) settings.getFragmentManager().findFragmentById(R.id.containr);
	}

	/**
	 * The home button must finish the settings activity. The shadow does not deliver the result on
	 * its own, so receiveResult passes the code and intent to MainActivity, and the looper then
	 * runs whatever that scheduled.
	 */
	private void leaveSettings(MainActivity main) {
		settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(settings.isFinishing());
		// getNextStartedActivityForResult takes off the entry that openSettings only peeked at, so
		// the next openSettings sees its own intent.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
				shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds SettingsActivity with no caller, for checks that only read stored values.
	 */
	private PrefsFragment open() {
		Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		return (PrefsFragment) a.getFragmentManager().findFragmentById(R.id.containr);
	}

	/**
	 * Finds the preference's row by identity and clicks every row that matches, so a preference
	 * listed once gets exactly one click. Only a ListPreference opens a dialog: index then picks
	 * its entry, and the dialog must have closed afterwards.
	 */
	private static void pick(PrefsFragment prefs, String key, int index) {
		ListView rows = (ListView) prefs.getView().findViewById(android.R.id.list);
		Preference pref = prefs.findPreference(key);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (rows.getAdapter().getItem(i) == pref) {
				rows.performItemClick(null, i, i);
			}
		}
		// Lets the click's dialog appear before getLatestAlertDialog looks it up.
		shadowOf(Looper.getMainLooper()).idle();
		if (pref instanceof ListPreference) {
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		}
	}

	/**
	 * Returns the summaries in a fixed key order; String.valueOf turns a missing summary into
	 * "null", so lists can still be compared.
	 */
	private static List<String> summaries(PrefsFragment prefs) {
		List<String> shown = new ArrayList<String>();
		for (String key : new String[] { "refreshScrollPref", "textSizePref", "fontPref", "diskSizePref" }) {
			shown.add(String.valueOf(prefs.findPreference(key).getSummary()));
		}
		return shown;
	}

	/**
	 * Shadow of the app's AlarmManager, which records the alarms the app schedules.
	 */
	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Polls up to 200 times, 50 ms apart (about 10 s), until at least two stories are listed and
	 * the first has the expected text. It returns the last titles it saw, so a timeout surfaces as
	 * a failed equality in the caller. Items that are not TwitterNews are skipped.
	 */
	private static List<String> waitForTitles(ListView list, String first) throws InterruptedException {
		List<String> titles = new ArrayList<String>();
		for (int t = 0; t < 200 && (titles.size() < 2 || !titles.get(0).equals(first)); t++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			titles.clear();
			// The adapter can be null while the list loads, so it is checked on every pass.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				if (list.getAdapter().getItem(i) instanceof TwitterNews) {
					titles.add(((TwitterNews) list.getAdapter().getItem(i)).getTweet());
				}
			}
		}
		return titles;
	}

	/**
	 * Measuring at 480 by 1600 and laying out creates the first row, so its title view exists to
	 * be read.
	 */
	private static TextView title(ListView list) {
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return (TextView) list.getChildAt(0).findViewById(R.id.title);
	}
}
