/*
 * Keeps three list settings as ints in the default SharedPreferences. onCreate loads the XML
 * screen first, because findPreference finds nothing before that, then copies each stored int into
 * its list so the summary shows it. onPreferenceChange writes the picked value back: for the
 * refresh list the entry's position, for the others the entry value parsed as an int.
 */
package com.jv.flyne.fragment;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.jv.flyne.R;

/**
 * Settings screen, hosted by SettingsActivity through the framework fragment manager. It edits the
 * default SharedPreferences read by SettingsActivity's getters.
 *
 * refreshScrollPref, textSizePref and diskSizePref are read with getInt, so their ListPreferences
 * are not persistent: the change listener stores the int itself. Every list shows its current entry
 * through the "%s" summary.
 */
@SuppressWarnings("deprecation")
public class PrefsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    private static final String REFRESH_KEY = "refreshScrollPref";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // refreshScrollPref stores the index into refresh_rate_values, not the value
        ListPreference refresh = (ListPreference) findPreference(REFRESH_KEY);
        // Index 6 is used when nothing was stored; an index past the last entry value leaves the
        // list unset instead of making setValueIndex throw.
        int refreshIndex = getPreferenceManager().getSharedPreferences().getInt(REFRESH_KEY, 6);
        if (refreshIndex < refresh.getEntryValues().length) {
            refresh.setValueIndex(refreshIndex);
        }
        refresh.setOnPreferenceChangeListener(this);

        initIntPref("textSizePref", 18);
        initIntPref("diskSizePref", 50);
    }

    /**
     * Shows the stored int of a non-persistent ListPreference and listens for changes.
     */
    private void initIntPref(String key, int defaultValue) {
        ListPreference pref = (ListPreference) findPreference(key);
        // The stored int, or 18 or 50 by default, is set as text, so the summary shows an entry
        // only if one has exactly that value.
        pref.setValue(String.valueOf(getPreferenceManager().getSharedPreferences().getInt(key, defaultValue)));
        pref.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference pref = (ListPreference) preference;
        // For example picking the third refresh entry stores 2, while picking "18" for text size
        // stores 18; an entry value that is not a number makes Integer.valueOf throw.
        int value = REFRESH_KEY.equals(pref.getKey())
                ? pref.findIndexOfValue((String) newValue)
                : Integer.valueOf((String) newValue);
        getPreferenceManager().getSharedPreferences().edit().putInt(pref.getKey(), value).apply();
        // true lets the preference take the new value, which updates its "%s" summary
        return true;
    }
}
