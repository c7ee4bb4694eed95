/*
 * getActionbarHeight turns the theme's dimension into pixels for the current display density.
 */
package com.jv.flyne.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * View measurements read from the theme.
 */
public class ViewUtils {

	/**
	 * Height of the action bar in px, from the theme's actionBarSize (the AppCompat attribute, or
	 * the platform one). 0 when the theme defines neither.
	 */
	public static int getActionbarHeight(Context ctx) {
		TypedValue tv = new TypedValue();
		if (ctx.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.actionBarSize, tv, true)
				|| ctx.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			// For example 56dp at density 2.0 gives 112 px.
			return TypedValue.complexToDimensionPixelSize(tv.data, ctx.getResources().getDisplayMetrics());
		}
		return 0;
	}
}
