/*
 * setLight and setBold both resolve the family through pick, then fetch or create the face in a
 * cache for their style, keyed by family number. Faces are never evicted, so at most one exists
 * per family and style. get is synchronized so that two threads cannot both create and store a
 * face for the same key.
 */
package com.jv.flyne.util;

import android.graphics.Typeface;
import android.util.SparseArray;
import android.widget.TextView;

import com.jv.flyne.SettingsActivity;

/**
 * Light and bold fonts, created once and cached. Families are numbered like the fontPref setting:
 * 0 condensed, 1 serif, 2 sans-serif, 3 sans-serif light (the default). The int argument is the
 * caller's family (3 for titles, 1 for body text), used while fontPref keeps its default; a font
 * that the user picked replaces it. The forms without it pass the default, so fontPref decides.
 */
public class TypeFaces {

	private static final int FAMILY_CONDENSED = 0;
	private static final int FAMILY_SERIF = 1;
	private static final int FAMILY_SANS = 2;
	private static final int FAMILY_SANS_LIGHT = 3;

	private static final SparseArray<Typeface> lightCache = new SparseArray<Typeface>();
	private static final SparseArray<Typeface> boldCache = new SparseArray<Typeface>();

	public static void setLight(TextView view) {
		setLight(view, FAMILY_SANS_LIGHT);
	}

	public static void setLight(TextView view, int family) {
		view.setTypeface(get(lightCache, pick(view, family), Typeface.NORMAL));
	}

	public static void setBold(TextView view) {
		setBold(view, FAMILY_SANS_LIGHT);
	}

	public static void setBold(TextView view, int family) {
		view.setTypeface(get(boldCache, pick(view, family), Typeface.BOLD));
	}

	private static int pick(TextView view, int family) {
		int fontPref = Integer.valueOf(SettingsActivity.getFontPref(view.getContext()));
		// For example fontPref 3 with family 1 picks serif, while fontPref 0 picks condensed
		// whatever family the caller asked for.
		return fontPref == FAMILY_SANS_LIGHT ? family : fontPref;
	}

	private static synchronized Typeface get(SparseArray<Typeface> cache, int family, int style) {
		Typeface typeface = cache.get(family);
		if (typeface == null) {
			// The key is the family alone, since each cache holds one style: normal in lightCache,
			// bold in boldCache.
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
