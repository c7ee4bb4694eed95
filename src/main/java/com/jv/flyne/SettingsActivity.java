/*
 * Shows the preference screen under a red action bar with a version line that contains a link, and
 * marks its result as RESULT_OK at creation, so MainActivity treats every return as a possible
 * settings change. Its static getters read the default shared preferences with fixed fallbacks
 * when a key is unset. MainActivity reads several of them to choose the alarm rate, sort order,
 * compact mode, text size and font, and it flips compact mode directly through the setter.
 */
package com.jv.flyne;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.jv.flyne.fragment.PrefsFragment;
import com.jv.flyne.util.Constants;
import com.jv.flyne.util.HtmlUtils;
import com.jv.flyne.util.TypeFaces;

@SuppressWarnings("deprecation")
public class SettingsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // getSupportActionBar is used without a null check here, so the theme must provide an
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red)));
        // Uses the platform fragment manager, not the support one that MainActivity uses.
        getFragmentManager().beginTransaction().replace(R.id.containr, new PrefsFragment()).commit();

        TextView settingsText = (TextView) findViewById(R.id.settingsText);
        try {
            // Reads this app's own version name; if the lookup throws, the stack trace is printed
            // and the text view keeps its content from the layout.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pinfo.versionName;

            TypeFaces.setLight(settingsText);
            settingsText.setLinkTextColor(getResources().getColor(R.color.red));
            // Html.fromHtml turns the anchor into a link span, and the movement method set below
            // makes it respond to taps.
            HtmlUtils.stripUnderlines(
                    settingsText,
                    Html.fromHtml("Flyne v" + versionName + " - Created by <a href=\"https://twitter.com/sample_author\">@sample_author</a>"));
            settingsText.setMovementMethod(LinkMovementMethod.getInstance());

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Set before the user changes anything, so the result is RESULT_OK whether the screen is
        // left through finish or Back.
        setResult(RESULT_OK);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishes with the RESULT_OK already set in onCreate.
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public static long getRefreshRate(Context context) {
        // The stored value is an index into refresh_rate_values, 6 by default; an index at or past
        // the array length keeps the 7200000 ms fallback. For example, with five entries, index 6
        // returns 7200000. Long.valueOf throws NumberFormatException for a non-numeric entry.
        int refreshIndex = PreferenceManager.getDefaultSharedPreferences(context).getInt("refreshScrollPref", 6);

        String refreshRate = "7200000"; // 2 hours
        String[] refreshRatesArray = context.getResources().getStringArray(R.array.refresh_rate_values);
        if (refreshIndex < refreshRatesArray.length) {
            refreshRate = refreshRatesArray[refreshIndex];
        }

        if (Constants._debug) {
            Log.v(Constants.TAG, "--- getRefreshRate :: " + refreshRate);
        }

        return Long.valueOf(refreshRate);
    }

    /**
     * Defaults to true when never set.
     */
    public static boolean getRefreshOnWifiOnlyPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wifiOnlyPref", true);
    }

    public static boolean getNightModePref(Context context) {
        return false;
    }

    public static boolean getCompactModePref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("compactModePref", false);
    }

    public static void setCompactModePref(Context context, boolean value) {
        // commit writes synchronously, so the next getCompactModePref call already sees the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("compactModePref", value).commit();
    }

    /**
     * Defaults to 18 when unset; MainActivity compares it as an int.
     */
    public static int getTextSizePref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("textSizePref", 18);
    }

    public static int getDiskSizePref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("diskSizePref", 50);
    }

    /**
     * Stored as a string with default "3"; MainActivity parses it with Integer.valueOf.
     */
    public static String getFontPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("fontPref", "3");
    }

    /**
     * Defaults to false when unset.
     */
    public static boolean getOldestFirstPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("oldestFirstPref", false);
    }
}
