package com.jv.flyne.util;

import android.graphics.Typeface;
import android.util.SparseArray;
import android.widget.TextView;

import com.jv.flyne.SettingsActivity;

/**
 * Light and bold fonts, created once and cached. The int argument picks the font family, numbered
 * like the fontPref setting: 0 condensed, 1 serif, 2 sans-serif, 3 sans-serif light (the default).
 * Callers pass 3 for titles and 1 for body text. The forms without it follow the user's fontPref.
 */
public class TypeFaces {

	private static final int FAMILY_CONDENSED = 0;
	private static final int FAMILY_SERIF = 1;
	private static final int FAMILY_SANS = 2;
	private static final int FAMILY_SANS_LIGHT = 3;

	private static final SparseArray<Typeface> lightCache = new SparseArray<Typeface>();
	private static final SparseArray<Typeface> boldCache = new SparseArray<Typeface>();

	private TypeFaces() {
	}

	public static void setLight(TextView view) {
		setLight(view, getFontPref(view));
	}

	public static void setLight(TextView view, int family) {
		view.setTypeface(get(lightCache, family, Typeface.NORMAL));
	}

	public static void setBold(TextView view) {
		setBold(view, getFontPref(view));
	}

	public static void setBold(TextView view, int family) {
		view.setTypeface(get(boldCache, family, Typeface.BOLD));
	}

	private static int getFontPref(TextView view) {
		return Integer.valueOf(SettingsActivity.getFontPref(view.getContext()));
	}

	private static synchronized Typeface get(SparseArray<Typeface> cache, int family, int style) {
		Typeface typeface = cache.get(family);
		if (typeface == null) {
			typeface = Typeface.create(familyName(family, style), style);
			cache.put(family, typeface);
		}
		return typeface;
	}

	/**
	 * The light family has no bold face of its own, so bold text uses sans-serif. Unknown numbers
	 * fall back to the default family.
	 */
	private static String familyName(int family, int style) {
		switch (family) {
			case FAMILY_CONDENSED:
				return "sans-serif-condensed";
			case FAMILY_SERIF:
				return "serif";
			case FAMILY_SANS:
				return "sans-serif";
			default:
				return style == Typeface.BOLD ? "sans-serif" : "sans-serif-light";
		}
	}
}
