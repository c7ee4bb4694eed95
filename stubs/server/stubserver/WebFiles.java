// Stand-in for the web: the article pages and pictures that statuses and feed entries link to, Twitter's picture host
// (pbs.twimg.com), YouTube previews (img.youtube.com) and Google's favicon service, all as files under data/web.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * http(s)://host/path is the file web/host/path; a path ending in "/" is its index.html, and a
 * query names a file in the folder of the path (watch?v=x is web/host/watch/v=x). Twitter's
 * picture host serves one file for every size: "name.jpg:large" is name.jpg, "name_bigger.png"
 * is name.png, and a banner's ".../web" is the banner's .jpg. The favicon service answers the
 * site's own favicon.png, or its default icon for a site without one.
 */
public class WebFiles implements HttpHandler {

	private final File root;

	public WebFiles(File root) {
		this.root = root;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String host = StubServer.host(ex);
		String path = StubServer.path(ex);
		String query = ex.getRequestURI().getRawQuery();
		File file;

		if (host.equals("www.google.com") && path.equals("/s2/favicons")) {
			String domain = StubServer.query(ex).get("domain");
			file = new File(root, (domain == null ? "" : domain.toLowerCase()) + "/favicon.png");
			if (!file.isFile()) {
				file = new File(root, "www.google.com/s2/favicons/default.png");
			}
		} else {
			if (host.equals("pbs.twimg.com")) {
				path = path.replaceFirst(":(large|medium|small|thumb|orig)$", "")
						.replaceFirst("^(/profile_images/.+)_(normal|bigger|mini)(\\.\\w+)$", "$1$3")
						.replaceFirst("^(/profile_banners/[^/]+/[^/]+)/\\w+$", "$1.jpg");
			}
			if (path.endsWith("/")) {
				path += "index.html";
			}
			if (query != null) {
				path += "/" + StubServer.decode(query);
			}
			file = new File(root, host + path);
		}

		if (host.isEmpty() || !file.isFile()) {
			StubServer.html(ex, 404, "<html><body><h1>Not Found</h1></body></html>");
			return;
		}
		// Every found file is answered 200 with a type guessed from its first bytes, so a file
		// that is neither PNG nor JPEG goes out as HTML whatever the real site would send.
		byte[] bytes = Files.readAllBytes(file.toPath());
		StubServer.send(ex, 200, type(bytes), bytes);
	}

	/** The type of a file by its first bytes: PNG, JPEG, else an HTML page. */
	private static String type(byte[] b) {
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
			return "image/png";
		}
		if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
			return "image/jpeg";
		}
		return "text/html; charset=utf-8";
	}
}
