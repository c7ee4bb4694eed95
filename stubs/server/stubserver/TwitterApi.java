// Stand-in for Twitter's REST API 1.1 and OAuth sign-in (api.twitter.com) as twitter4j 3.0.6 calls them.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sign-in: POST /oauth/request_token issues a request token and keeps its oauth_callback; GET
 * /oauth/authorize (or /oauth/authenticate) signs the store's account in at once and redirects to
 * that callback with oauth_token and oauth_verifier; POST /oauth/access_token trades them for an
 * access token, answering the account's user_id and screen_name.
 * REST, for requests signed with an access token it issued: GET /1.1/lists/list.json
 * (screen_name), /1.1/lists/statuses.json (list_id, since_id, count, page) and
 * /1.1/statuses/home_timeline.json (since_id, count, page). Statuses come newest first; a link
 * becomes a t.co link in the text with a url entity, a picture a media entity on pbs.twimg.com.
 */
public class TwitterApi implements HttpHandler {

	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final Store store;

	public TwitterApi(Store store) {
		this.store = store;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = StubServer.path(ex);
		Map<String, String> q = StubServer.query(ex);
		Map<String, String> oauth = oauthParams(ex);
		if (path.startsWith("/oauth/") && ex.getRequestMethod().equals("POST")) {
			// twitter4j posts oauth_callback and oauth_verifier as form fields
			for (Map.Entry<String, String> e : StubServer.form(StubServer.body(ex)).entrySet()) {
				if (!oauth.containsKey(e.getKey())) {
					oauth.put(e.getKey(), e.getValue());
				}
			}
		}

		if (path.equals("/oauth/request_token")) {
			// Only the presence of oauth_consumer_key and oauth_callback is checked and
			// oauth_signature is never verified, unlike Twitter, which answers 401 to a request
			// whose signature does not match.
			if (oauth.get("oauth_consumer_key") == null || oauth.get("oauth_callback") == null) {
				error(ex, 401, 32, "Could not authenticate you.");
				return;
			}
			String token = Store.newToken();
			String secret = Store.newToken();
			synchronized (store) {
				store.requestTokens.put(token, new String[] { secret, oauth.get("oauth_callback"), null });
			}
			StubServer.send(ex, 200, "text/html; charset=utf-8", ("oauth_token=" + token + "&oauth_token_secret=" + secret
					+ "&oauth_callback_confirmed=true").getBytes("UTF-8"));
		} else if (path.equals("/oauth/authorize") || path.equals("/oauth/authenticate")) {
			String token = q.get("oauth_token");
			String[] request;
			synchronized (store) {
				request = token == null ? null : store.requestTokens.get(token);
				// No authorization page is shown: any known request token is approved for the
				// store's account at once and gets a fresh verifier, where Twitter first asks the
				// user to sign in and allow the app.
				if (request != null) {
					request[2] = Store.newToken();
				}
			}
			if (request == null) {
				StubServer.html(ex, 401, "<html><body><p>Invalid request token.</p></body></html>");
				return;
			}
			String callback = request[1];
			StubServer.redirect(ex, callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token
					+ "&oauth_verifier=" + request[2]);
		} else if (path.equals("/oauth/access_token")) {
			String token = oauth.get("oauth_token");
			String[] request;
			synchronized (store) {
				request = token == null ? null : store.requestTokens.get(token);
				if (request != null && request[2] != null && request[2].equals(oauth.get("oauth_verifier"))) {
					store.requestTokens.remove(token);
				} else {
					request = null;
				}
			}
			if (request == null) {
				error(ex, 401, 32, "Invalid request token or verifier.");
				return;
			}
			String access = store.users.get(store.account).id + "-" + Store.newToken();
			String secret = Store.newToken();
			synchronized (store) {
				store.accessTokens.put(access, secret);
			}
			Store.User me = store.users.get(store.account);
			StubServer.send(ex, 200, "text/html; charset=utf-8", ("oauth_token=" + access + "&oauth_token_secret=" + secret
					+ "&user_id=" + me.id + "&screen_name=" + me.screenName).getBytes("UTF-8"));
		} else if (path.startsWith("/1.1/")) {
			boolean signedIn;
			synchronized (store) {
				// A request counts as signed in whenever its oauth_token was issued here; the
				// signature and the token secret are ignored, unlike Twitter, which rejects a
				// badly signed request.
				signedIn = oauth.get("oauth_token") != null && store.accessTokens.containsKey(oauth.get("oauth_token"));
			}
			if (!signedIn) {
				error(ex, 401, 89, "Invalid or expired token.");
			} else if (path.equals("/1.1/lists/list.json")) {
				String screenName = q.get("screen_name");
				if (screenName == null || !store.users.containsKey(screenName)) {
					error(ex, 404, 34, "Sorry, that page does not exist.");
					return;
				}
				List<Object> result = new ArrayList<Object>();
				for (Store.TwList l : store.listsOf(screenName)) {
					result.add(StubServer.obj("id", l.id, "name", l.name));
				}
				StubServer.json(ex, 200, result);
			} else if (path.equals("/1.1/lists/statuses.json")) {
				Store.TwList list = q.get("list_id") == null ? null : store.list(Integer.parseInt(q.get("list_id")));
				if (list == null) {
					error(ex, 404, 34, "Sorry, that page does not exist.");
					return;
				}
				StubServer.json(ex, 200, page(store.statusesBy(list.members, num(q, "since_id", 0)), q));
			} else if (path.equals("/1.1/statuses/home_timeline.json")) {
				// the signed-in account's timeline: the people it follows
				Store.User me = store.users.get(store.account);
				StubServer.json(ex, 200, page(store.statusesBy(me.following, num(q, "since_id", 0)), q));
			} else {
				error(ex, 404, 34, "Sorry, that page does not exist.");
			}
		} else {
			error(ex, 404, 34, "Sorry, that page does not exist.");
		}
	}

	private static Map<String, String> oauthParams(HttpExchange ex) {
		Map<String, String> params = new HashMap<String, String>();
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			Matcher m = OAUTH_PARAM.matcher(header);
			while (m.find()) {
				params.put(m.group(1), StubServer.decode(m.group(2)));
			}
		}
		return params;
	}

	private static long num(Map<String, String> q, String name, long def) {
		return q.containsKey(name) ? Long.parseLong(q.get(name)) : def;
	}

	/** One page of statuses (count, default 20; page, from 1), as JSON. */
	private static List<Object> page(List<Store.Status> statuses, Map<String, String> q) {
		int count = (int) num(q, "count", 20);
		int from = ((int) num(q, "page", 1) - 1) * count;
		List<Object> result = new ArrayList<Object>();
		for (int i = from; i < statuses.size() && i < from + count; i++) {
			result.add(statusJson(statuses.get(i)));
		}
		return result;
	}

	private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
		StubServer.json(ex, status, StubServer.obj("errors", Arrays.asList((Object) StubServer.obj("message", message, "code", code))));
	}

	/** A status as Twitter sends it; a retweet carries the original as retweeted_status. */
	static Map<String, Object> statusJson(Store.Status s) {
		if (s.retweetOf == null) {
			return tweet(s, s, "");
		}
		Map<String, Object> json = tweet(s, s.retweetOf, "RT @" + s.retweetOf.user.screenName + ": ");
		json.put("retweeted_status", tweet(s.retweetOf, s.retweetOf, ""));
		return json;
	}

	/** The status s with the text, links and picture of content, its text after prefix. */
	private static Map<String, Object> tweet(Store.Status s, Store.Status content, String prefix) {
		StringBuilder text = new StringBuilder(prefix).append(content.text);
		List<Object> urls = new ArrayList<Object>();
		Map<String, Object> entities = StubServer.obj("urls", urls);
		if (content.url != null) {
			String link = tco(content.id + content.url);
			int start = text.length() + 1;
			text.append(' ').append(link);
			urls.add(StubServer.obj("url", link, "expanded_url", content.url,
					"indices", Arrays.asList((Object) start, start + link.length())));
		}
		if (content.media != null) {
			String link = tco(content.id + content.media);
			int start = text.length() + 1;
			text.append(' ').append(link);
			entities.put("media", Arrays.asList((Object) StubServer.obj(
					"id", content.id * 10 + 1,
					"url", link,
					"media_url", "http://pbs.twimg.com/media/" + content.media,
					"media_url_https", "https://pbs.twimg.com/media/" + content.media,
					"expanded_url", "https://twitter.com/" + content.user.screenName + "/status/" + content.id + "/photo/1",
					"display_url", "pic.twitter.com/" + link.substring(link.lastIndexOf('/') + 1),
					"sizes", StubServer.obj(),
					"indices", Arrays.asList((Object) start, start + link.length()))));
		}
		Map<String, Object> user = StubServer.obj("id", s.user.id, "name", s.user.name, "screen_name", s.user.screenName,
				"profile_image_url", s.user.picture);
		if (s.user.banner != null) {
			user.put("profile_banner_url", s.user.banner);
		}
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return StubServer.obj(
				"id", s.id,
				"created_at", format.format(new Date(s.createdAt)),
				"text", text.toString(),
				"retweet_count", content.retweets,
				"favorite_count", s == content ? content.favorites : 0,
				"user", user,
				"entities", entities);
	}

	/** The t.co short link Twitter puts in the text for a long one. */
	private static String tco(String seed) {
		// The short link is made here from the seed's hash instead of being issued by t.co, so the
		// same status id and URL always give the same link.
		String code = Long.toString(Math.abs((long) seed.hashCode() * 7919L), 36);
		return "http://t.co/" + (code + "q8x2k4m7z1").substring(0, 10);
	}
}
