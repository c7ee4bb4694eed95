// Stand-in servers for tests and runs: one process that answers, on 127.0.0.1 ports 80 and 443, for every outside
// host the app calls (its own API, the article services, Feedly, Twitter, and the web pages and pictures they link to).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the stand-ins. Arguments: data dir (default stubs/server/data), keystore (PKCS12, its
 * certificate names every host; default the stubs.keystore property), keystore password (default
 * stubpass). Each request goes to the stand-in of its Host header; any other host is served from
 * the files under data/web/&lt;host&gt;. Host names must point to 127.0.0.1 (a hosts file), and
 * this process must trust the certificate too, since the article services fetch pages over HTTPS.
 */
public class StubServer {

	private static final Gson GSON = new GsonBuilder().serializeNulls().create();

	public static void main(String[] args) throws Exception {
		File data = new File(args.length > 0 ? args[0] : "stubs/server/data");
		String keystore = args.length > 1 ? args[1] : System.getProperty("stubs.keystore");
		char[] password = (args.length > 2 ? args[2] : "stubpass").toCharArray();

		Store store = new Store(new File(data, "store.json"));
		WebFiles web = new WebFiles(new File(data, "web"));
		Articles articles = new Articles();
		AppApi app = new AppApi(store);
		final Map<String, HttpHandler> hosts = new HashMap<String, HttpHandler>();
		hosts.put("flyne-api.example", app);
		hosts.put("tweets.example", app);
		hosts.put("snack-service.example", articles);
		hosts.put("www.instapaper.com", articles);
		hosts.put("www.readability.com", articles);
		hosts.put("cloud.feedly.com", new FeedlyApi(store));
		hosts.put("api.twitter.com", new TwitterApi(store));
		final HttpHandler files = web;

		HttpHandler dispatch = new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					HttpHandler h = hosts.get(host(ex));
					(h != null ? h : files).handle(ex);
				} catch (Exception e) {
					e.printStackTrace();
					text(ex, 500, "stand-in error: " + e);
				} finally {
					ex.close();
				}
			}
		};

		InetAddress local = InetAddress.getByName("127.0.0.1");
		HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore, password)));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", dispatch);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.out.println("stand-ins listening on 127.0.0.1:80 and :443, data " + data.getAbsolutePath());
	}

	private static SSLContext sslContext(String keystore, char[] password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keystore);
		try {
			ks.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/* Helpers shared by the stand-ins */

	private static final Pattern SIGNATURE = Pattern.compile("Flyne \\d+:[0-9a-f]{64}");

	/** Whether the request carries the app's signature, "Flyne seconds:64 hex digits" (its form only). */
	static boolean signed(HttpExchange ex) {
		String signature = ex.getRequestHeaders().getFirst("Authorization");
		return signature != null && SIGNATURE.matcher(signature).matches();
	}

	static String host(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null) {
			return "";
		}
		int colon = host.indexOf(':');
		return (colon >= 0 ? host.substring(0, colon) : host).toLowerCase();
	}

	static String path(HttpExchange ex) {
		return ex.getRequestURI().getPath();
	}

	/** The query's parameters, decoded; the first of repeated names wins. */
	static Map<String, String> query(HttpExchange ex) {
		return form(ex.getRequestURI().getRawQuery());
	}

	static Map<String, String> form(String raw) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (raw == null || raw.isEmpty()) {
			return params;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = decode(eq >= 0 ? pair.substring(0, eq) : pair);
			if (!params.containsKey(name)) {
				params.put(name, eq >= 0 ? decode(pair.substring(eq + 1)) : "");
			}
		}
		return params;
	}

	/**
	 * The raw rest of the query after "name=". The app sends page URLs encoded, and they are
	 * decoded; an unencoded page URL with its own query stays whole.
	 */
	static String urlParam(HttpExchange ex, String name) {
		String raw = ex.getRequestURI().getRawQuery();
		if (raw == null) {
			return null;
		}
		String prefix = name + "=";
		int at = 0;
		if (!raw.startsWith(prefix)) {
			at = raw.indexOf("&" + prefix) + 1;
			if (at == 0) {
				return null;
			}
		}
		String value = raw.substring(at + prefix.length());
		return value.startsWith("http://") || value.startsWith("https://") ? value : decode(value);
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		System.out.println(ex.getRequestMethod() + " " + host(ex) + ex.getRequestURI() + " -> " + status);
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/** JSON objects are read into Maps, in key order, arrays into Lists and numbers into Doubles. */
	static Object parse(String text) {
		return GSON.fromJson(text, Object.class);
	}

	/** A new ordered object from key, value pairs. */
	static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	static void json(HttpExchange ex, int status, Object value) throws IOException {
		send(ex, status, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
	}

	static void text(HttpExchange ex, int status, String text) throws IOException {
		send(ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static void html(HttpExchange ex, int status, String html) throws IOException {
		send(ex, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		send(ex, 302, null, new byte[0]);
	}
}
