/*
 * Launches the stub servers at most once per JVM and reaches them through admin POST requests.
 * start runs a separate Java process on the test class path with the needed system properties and
 * appends its output to a log. It registers a shutdown hook to stop that process, then polls ports
 * 443 and 80 until both accept. reset and addStory go through post, which needs the servers up, so
 * callers run start first.
 */
package com.jv.flyne;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * Test helper for the stand-in servers (stubs/server, main class stubserver.StubServer): starts
 * them once per test JVM as their own process and calls their admin endpoints. It needs the
 * argLine's properties: jdk.net.hosts.file, javax.net.ssl.trustStore(Password), stubs.keystore
 * and stubs.data. The server's output goes to server.log next to the keystore.
 */
public class StubServers {

	/**
	 * Set by the first launch; once non-null, later start calls return at once. Access is guarded
	 * by the synchronized start.
	 */
	private static Process process;

	/**
	 * Starts the stand-ins unless something already answers on 127.0.0.1:443 and :80 (a server
	 * started by hand, or by this class in another class loader), and waits until they accept.
	 */
	public static synchronized void start() {
		// When both ports already accept, no process is launched and this field stays null, so the
		// hook never stops a server this class did not start.
		if (process != null || (accepts(443) && accepts(80))) {
			return;
		}
		String keystore = System.getProperty("stubs.keystore");
		// The surefire property is preferred when present; otherwise the JVM's own class path is
		// used.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// stubs.keystore must be set: a null path makes new File throw.
		File log = new File(new File(keystore).getParentFile(), "server.log");
		ProcessBuilder builder = new ProcessBuilder(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", classPath,
				"-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
				"-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
				"-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
				"stubserver.StubServer", System.getProperty("stubs.data"), keystore, "stubpass"));
		// Appending keeps the output of earlier runs in the same log.
		builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log));
		try {
			process = builder.start();
			final Process started = process;
			// Destroys the child process when the test JVM exits, so it does not outlive the run.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					started.destroy();
				}
			});
			// Waits at most 30 s. A child that exits early fails at once rather than at the
			// deadline, and the message points to the log.
			long deadline = System.currentTimeMillis() + 30000;
			while (!(accepts(443) && accepts(80))) {
				if (!started.isAlive() || System.currentTimeMillis() > deadline) {
					throw new IllegalStateException("stand-in servers did not start, see " + log);
				}
				Thread.sleep(100);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Puts the stand-ins back to their data files: added stories, marks and tokens are forgotten. */
	public static void reset() {
		post("/stub/reset");
	}

	/**
	 * Adds one status, created now, by the first member of the list, with the text and a link to
	 * url. Returns its id.
	 */
	public static long addStory(int listId, String text, String url) {
		try {
			// The text and url are URL-encoded as UTF-8 for the query. The server's reply body is
			// parsed as the new id, so a non-numeric reply throws NumberFormatException.
			return Long.parseLong(post("/stub/add?list_id=" + listId + "&text=" + URLEncoder.encode(text, "UTF-8")
					+ "&url=" + URLEncoder.encode(url, "UTF-8")));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sends an empty POST to the admin host and returns the body as a UTF-8 string. Any status
	 * other than 200, or any I/O failure, becomes an IllegalStateException.
	 */
	private static String post(String pathAndQuery) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://flyne-api.example" + pathAndQuery).openConnection();
			connection.setRequestMethod("POST");
			if (connection.getResponseCode() != 200) {
				throw new IllegalStateException(pathAndQuery + " answered " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// Copies the body in 1 KB chunks until read reports the end of the stream.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True if a TCP connection to the local port opens within 500 ms. The socket is closed either
	 * way, and a failure to close is ignored because only reachability matters.
	 */
	private static boolean accepts(int port) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}
}
