/*
 * Each check asks ConnectivityManager for the active network afresh, so nothing is cached; a
 * missing service or no active network makes all three return false.
 */
package com.jv.flyne.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks on the active network. They need the ACCESS_NETWORK_STATE permission.
 */
@SuppressWarnings("deprecation")
public class NetworkUtils {

	private static NetworkInfo getActiveNetwork(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isConnectedToInternet(Context ctx) {
		NetworkInfo info = getActiveNetwork(ctx);
		return info != null && info.isConnected();
	}

	public static boolean isConnectedOnWifi(Context ctx) {
		NetworkInfo info = getActiveNetwork(ctx);
		// A connected network of another type, such as Ethernet, is neither Wi-Fi nor mobile, so
		// both type checks give false for it.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * True on mobile data (3G, 4G and the like).
	 */
	public static boolean isConnectedOn3G(Context ctx) {
		NetworkInfo info = getActiveNetwork(ctx);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
