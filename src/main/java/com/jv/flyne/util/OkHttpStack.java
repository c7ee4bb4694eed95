/*
 * Volley calls createConnection for each request; the override has the one OkHttpClient open it,
 * while HurlStack still writes the request and reads the response through that connection.
 */
package com.jv.flyne.util;

import com.android.volley.toolbox.HurlStack;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Volley stack whose connections are opened by OkHttp. One instance serves the whole app.
 */
public class OkHttpStack extends HurlStack {

	private static OkHttpStack instance;
	private final OkHttpClient client = new OkHttpClient();

	public static OkHttpStack getInstance() {
		if (instance == null) {
			instance = new OkHttpStack();
		}
		return instance;
	}

	@Override
	protected HttpURLConnection createConnection(URL url) throws IOException {
		return client.open(url);
	}
}
