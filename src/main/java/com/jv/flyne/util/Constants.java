/*
 * Holds only static final values, read by name across the app. The pref keys address one "prefs"
 * SharedPreferences file, so changing a key's string stops the app from reading what was stored
 * under the old one. SEPARATOR and PARAGRAPH_SEPARATOR must never appear inside the text they
 * join, or a split yields extra pieces.
 */
package com.jv.flyne.util;

/**
 * App wide constants: the debug flag and log tag, the separators used to join stored strings,
 * and the keys of the "prefs" SharedPreferences file.
 */
public class Constants {

	/**
	 * Turns the guarded Log calls on.
	 */
	public static final boolean _debug = false;
	/**
	 * Tag passed to android.util.Log; FlingHelper logs under it only while _debug is true.
	 */
	public static final String TAG = "Flyne";

	/**
	 * Joins list names, ids and hash codes in one pref string, with a trailing separator after
	 * each entry. It is passed to String.split, so it holds no regex metacharacters.
	 */
	public static final String SEPARATOR = "~;~";
	/**
	 * Separates the paragraphs of a content part (see HtmlUtils.separateContent); also passed
	 * to String.split.
	 */
	public static final String PARAGRAPH_SEPARATOR = "~~p~~";

	/**
	 * One day in milliseconds.
	 */
	public static final long oneDay = 86400000L;

	// Twitter lists picked by the user, names and ids
	public static final String savedListsPref = "savedListsPref";
	public static final String savedListsIdsPref = "savedListsIdsPref";
	// Feedly feeds picked by the user, names and ids
	public static final String feedly_savedListsPref = "feedly_savedListsPref";
	public static final String feedly_savedListsIdsPref = "feedly_savedListsIdsPref";
	public static final String popularListIds = "popularListIds";
	public static final String popularListNames = "popularListNames";

	// Used alone and as a prefix (+ list id, list name or feed id)
	public static final String lastRefreshDatePref = "lastRefreshDatePref";
	public static final String lastReadTweetIdPref = "lastReadTweetIdPref";
	public static final String unreadCountPref = "unreadCountPref";

	public static final String unread_only_pref = "unread_only_pref";
	public static final String firstLoadPref = "firstLoadPref";
	public static final String doubleTapNotifCount = "doubleTapNotifCount";
	public static final String feedly_preloadSourcesList = "feedly_preloadSourcesList";

	// Twitter credentials
	public static final String tokenPref = "tokenPref";
	public static final String tokenSecretPref = "tokenSecretPref";
	public static final String userNamePref = "userNamePref";
	public static final String app_consumer_key_pref = "app_consumer_key_pref";
	public static final String app_consumer_secret_pref = "app_consumer_secret_pref";

	// Feedly credentials and sync dates
	public static final String feedly_userIdPref = "feedly_userIdPref";
	public static final String feedly_refreshTokenPref = "feedly_refreshTokenPref";
	public static final String feedly_accessTokenPref = "feedly_accessTokenPref";
	public static final String feedly_nextTokenRefreshTime = "feedly_nextTokenRefreshTime";
	public static final String feedly_lastMarkAsReadDate = "feedly_lastMarkAsReadDate";
	public static final String feedly_lastSyncReadItemsDate = "feedly_lastSyncReadItemsDate";

}
