/*
 * Sets up process-wide objects once in onCreate: crash reporting, a Volley request queue over
 * OkHttpStack, the "prefs" SharedPreferences and an event bus. All of them are kept in static
 * fields, which stay null until onCreate has run.
 */
package com.jv.flyne.application;

import android.app.Application;
import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.jv.flyne.util.OkHttpStack;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import io.fabric.sdk.android.Fabric;

public class FlyneApplication extends Application {

	private static SharedPreferences preferences;
	private static Bus bus;


	public static RequestQueue volleyRequestQueue;


	@Override
	public void onCreate() {
		super.onCreate();

		Fabric.with(this, new Crashlytics());

		volleyRequestQueue = Volley.newRequestQueue(this, OkHttpStack.getInstance(), 10);
		
		preferences = getSharedPreferences("prefs", MODE_PRIVATE);
		// ThreadEnforcer.ANY lets events be posted and handlers registered from any thread, not
		// only the main one.
		bus = new Bus(ThreadEnforcer.ANY);
	}


	public static void clearCache() {
		// Any exception while clearing, including a queue not yet created, is caught and printed.
		try {
			volleyRequestQueue.getCache().clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public static Bus getBus() {
		return bus;
	}

	public static SharedPreferences getPrefs() {
		return preferences;
	}

}
