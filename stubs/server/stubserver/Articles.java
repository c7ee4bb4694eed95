// Stand-in for the article services the downloader calls: the app's snack service (snack-service.example), Instapaper's
// mobilizer (www.instapaper.com/m) and Readability's parser API (www.readability.com). Each fetches the page and extracts its article.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;

/**
 * GET http://snack-service.example/snack?url= (signed like the app's server): JSON cleansedHtml
 * and imageUrl. GET http://www.instapaper.com/m?u=: a page with the article in div#story. GET
 * https://www.readability.com/api/content/v1/parser?token=&amp;url=: JSON content and
 * lead_image_url. The article is the element whose own paragraphs hold the most text, cleaned to
 * plain markup with absolute links; the lead picture is the page's og:image, else the article's
 * first picture. A page that cannot be fetched or has no paragraphs gives 502.
 */
public class Articles implements HttpHandler {

	private static final Whitelist MARKUP = Whitelist.basicWithImages()
			.addTags("h1", "h2", "h3", "h4", "figure", "figcaption", "iframe")
			.addAttributes("iframe", "src", "width", "height");

	static class Article {
		String title;
		String html;
		String image;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String host = StubServer.host(ex);
		String path = StubServer.path(ex);

		if (host.equals("snack-service.example") && path.equals("/snack")) {
			if (!StubServer.signed(ex)) {
				StubServer.json(ex, 401, StubServer.obj("error", "missing or malformed signature"));
				return;
			}
			Article a = extract(ex, StubServer.urlParam(ex, "url"));
			if (a != null) {
				Map<String, Object> json = StubServer.obj("cleansedHtml", a.html);
				if (!a.image.isEmpty()) {
					json.put("imageUrl", a.image);
				}
				StubServer.json(ex, 200, json);
			}
		} else if (host.equals("www.instapaper.com") && path.equals("/m")) {
			Article a = extract(ex, StubServer.urlParam(ex, "u"));
			if (a != null) {
				Document page = Document.createShell("http://www.instapaper.com/");
				page.title(a.title);
				page.body().appendElement("div").attr("id", "titlebar").appendElement("h1").text(a.title);
				page.body().appendElement("div").attr("id", "story").html(a.html);
				StubServer.html(ex, 200, page.outerHtml());
			}
		} else if (host.equals("www.readability.com") && path.equals("/api/content/v1/parser")) {
			String token = StubServer.query(ex).get("token");
			if (token == null || token.isEmpty()) {
				StubServer.json(ex, 401, StubServer.obj("error", true, "messages", "a token is required"));
				return;
			}
			Article a = extract(ex, StubServer.urlParam(ex, "url"));
			if (a != null) {
				// Only content and lead_image_url are answered here, whereas Readability's parser
				// also answered fields such as title.
				StubServer.json(ex, 200, StubServer.obj("content", a.html, "lead_image_url", a.image.isEmpty() ? null : a.image));
			}
		} else {
			StubServer.text(ex, 404, "not found");
		}
	}

	/** The article at url, or null after answering 400 or 502 itself. */
	private static Article extract(HttpExchange ex, String url) throws IOException {
		if (url == null || url.isEmpty()) {
			StubServer.text(ex, 400, "no url");
			return null;
		}
		try {
			return extract(url);
		} catch (IOException e) {
			StubServer.text(ex, 502, "could not read " + url + ": " + e);
			return null;
		}
	}

	static Article extract(String url) throws IOException {
		Document doc = Jsoup.connect(url).timeout(10000).get();
		Element best = null;
		int bestScore = 0;
		for (Element el : doc.body().getAllElements()) {
			int score = 0;
			for (Element child : el.children()) {
				if (child.tagName().equals("p")) {
					score += child.text().length();
				}
			}
			if (score > bestScore) {
				best = el;
				bestScore = score;
			}
		}
		if (best == null) {
			throw new IOException("no article text");
		}
		Article a = new Article();
		a.html = Jsoup.clean(best.html(), doc.location(), MARKUP);
		a.image = doc.select("meta[property=og:image]").attr("abs:content");
		if (a.image.isEmpty()) {
			a.image = best.select("img[src]").attr("abs:src");
		}
		a.title = doc.select("meta[property=og:title]").attr("content");
		if (a.title.isEmpty()) {
			a.title = doc.title();
		}
		return a;
	}
}
