/*
 * getSignature keeps no state: each call makes a new Mac, keys it and signs the current epoch
 * second, so calls from different threads share nothing.
 */
package com.jv.flyne.util;

import android.content.Context;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the requests sent to the app's own servers (lists, statuses, article service).
 */
public class Security {

	private static final String SCHEME = "Flyne";
	private static final String SALT = ":flyne-api-v1";
	private static final String ALGORITHM = "HmacSHA256";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Value of the Authorization header: "Flyne &lt;epoch seconds&gt;:&lt;hex HMAC-SHA256 of those
	 * seconds&gt;", keyed with the package name plus a fixed salt. It changes every second, so it is
	 * built for each request.
	 */
	public static String getSignature(Context ctx) {
		// Whole seconds, so two requests within one second carry the same header.
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec((ctx.getPackageName() + SALT).getBytes(UTF8), ALGORITHM));
			byte[] digest = mac.doFinal(timestamp.getBytes(UTF8));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// b & 0xff gives an int from 0 to 255, so each byte prints as exactly two hex
				// digits, for example 10 as "0a" and -1 as "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return SCHEME + " " + timestamp + ":" + hex;
		} catch (GeneralSecurityException e) {
			// HmacSHA256 is always present on Android
			throw new IllegalStateException(e);
		}
	}
}
