// Stand-in for Fabric, a crash-report service that no registry serves: it only keeps the kits that it is given.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	private static Object[] kits = new Object[0];

	/**
	 * Returns void and starts no kit, whereas Fabric.with initializes the kits it is given and
	 * returns the Fabric instance.
	 */
	public static void with(Context context, Object... kits) {
		Fabric.kits = kits;
	}
}
