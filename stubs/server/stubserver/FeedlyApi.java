// Stand-in for the Feedly cloud API v3 (cloud.feedly.com) as the app calls it, with a plain sign-in page.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * GET /v3/auth/auth signs the store's user in at once and redirects to redirect_uri with a code
 * (and the state). POST /v3/auth/token trades a code it issued (authorization_code) or a refresh
 * token it issued (refresh_token) for an access token. Every other call wants, in the
 * Authorization header, an access token it issued that has not expired: GET /v3/categories,
 * /v3/subscriptions, /v3/streams/contents (streamId: a feed, a category or
 * global.uncategorized; count; newerThan; unreadOnly), POST /v3/markers (markAsRead of entries),
 * GET /v3/markers/reads (newerThan), PUT /v3/tags/{tag id} (entryIds).
 */
public class FeedlyApi implements HttpHandler {

	/** A week, in seconds. */
	private static final int EXPIRES_IN = 604800;

	private final Store store;

	public FeedlyApi(Store store) {
		this.store = store;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void handle(HttpExchange ex) throws IOException {
		String path = StubServer.path(ex);
		Map<String, String> q = StubServer.query(ex);

		if (path.equals("/v3/auth/auth")) {
			String redirect = q.get("redirect_uri");
			if (redirect == null) {
				error(ex, 400, "missing redirect_uri");
				return;
			}
			// client_id, response_type and scope are never read here, so every client is let in,
			// whereas Feedly checks the client before it shows its sign-in page.
			String code = Store.newToken();
			synchronized (store) {
				store.feedlyCodes.add(code);
			}
			String state = q.get("state");
			StubServer.redirect(ex, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
					+ (state != null ? "&state=" + state : ""));
			return;
		}
		if (path.equals("/v3/auth/token")) {
			String body = StubServer.body(ex);
			Map<String, Object> params = body.trim().startsWith("{")
					? (Map<String, Object>) StubServer.parse(body) : (Map<String, Object>) (Map<String, ?>) StubServer.form(body);
			token(ex, params);
			return;
		}

		String token = ex.getRequestHeaders().getFirst("Authorization");
		boolean valid;
		synchronized (store) {
			Long expiry = token == null ? null : store.feedlyTokens.get(token);
			valid = expiry != null && expiry > System.currentTimeMillis();
		}
		if (!valid) {
			error(ex, 401, "token expired or unknown");
			return;
		}

		String method = ex.getRequestMethod();
		if (path.equals("/v3/categories")) {
			List<Object> result = new ArrayList<Object>();
			synchronized (store) {
				for (Map.Entry<String, String> c : store.categories.entrySet()) {
					result.add(StubServer.obj("id", c.getKey(), "label", c.getValue()));
				}
			}
			StubServer.json(ex, 200, result);
		} else if (path.equals("/v3/subscriptions")) {
			List<Object> result = new ArrayList<Object>();
			synchronized (store) {
				for (Store.Feed f : store.feeds) {
					// Gives only id and title, whereas Feedly's subscriptions also carry fields
					// such as categories and website.
					result.add(StubServer.obj("id", f.id, "title", f.title));
				}
			}
			StubServer.json(ex, 200, result);
		} else if (path.equals("/v3/streams/contents")) {
			String streamId = q.get("streamId");
			if (streamId == null) {
				error(ex, 400, "missing streamId");
				return;
			}
			List<Object> items = new ArrayList<Object>();
			for (Store.Entry e : store.stream(streamId, num(q, "newerThan", 0), "true".equals(q.get("unreadOnly")),
					(int) num(q, "count", 20))) {
				items.add(item(e));
			}
			// No continuation is ever given, so a client cannot page past count entries, unlike
			// Feedly's stream contents.
			StubServer.json(ex, 200, StubServer.obj("items", items));
		} else if (path.equals("/v3/markers") && method.equals("POST")) {
			Map<String, Object> marker = (Map<String, Object>) StubServer.parse(StubServer.body(ex));
			// Any other marker is refused here, whereas Feedly also accepts actions such as
			// keepUnread and markers on whole feeds or categories.
			if (!"markAsRead".equals(marker.get("action")) || !"entries".equals(marker.get("type"))) {
				error(ex, 400, "unsupported marker");
				return;
			}
			store.markRead((List<String>) marker.get("entryIds"));
			StubServer.send(ex, 200, null, new byte[0]);
		} else if (path.equals("/v3/markers/reads")) {
			// only entry markers are ever made here, so no feed is read as a whole
			StubServer.json(ex, 200, StubServer.obj("entries", store.readSince(num(q, "newerThan", 0)),
					"feeds", new ArrayList<Object>()));
		} else if (path.startsWith("/v3/tags/") && method.equals("PUT")) {
			// The rest of the path is taken as one tag id, whereas Feedly reads a comma-separated
			// list of tag ids here.
			String tagId = path.substring("/v3/tags/".length());
			if (!tagId.startsWith("user/" + store.feedlyUserId + "/tag/")) {
				error(ex, 403, "not your tag");
				return;
			}
			Map<String, Object> body = (Map<String, Object>) StubServer.parse(StubServer.body(ex));
			// Only entryIds is read, whereas Feedly also accepts a single entryId.
			store.tag(tagId, (List<String>) body.get("entryIds"));
			StubServer.send(ex, 200, null, new byte[0]);
		} else {
			error(ex, 404, "not found");
		}
	}

	private void token(HttpExchange ex, Map<String, Object> params) throws IOException {
		String grant = (String) params.get("grant_type");
		String access = Store.newToken();
		synchronized (store) {
			// client_id and client_secret are never checked here, whereas Feedly's token call
			// requires them.
			if ("authorization_code".equals(grant) && store.feedlyCodes.remove(params.get("code"))) {
				String refresh = Store.newToken();
				store.feedlyRefreshTokens.add(refresh);
				store.feedlyTokens.put(access, System.currentTimeMillis() + EXPIRES_IN * 1000L);
				StubServer.json(ex, 200, StubServer.obj("id", store.feedlyUserId, "refresh_token", refresh,
						"access_token", access, "expires_in", EXPIRES_IN));
			} else if ("refresh_token".equals(grant) && store.feedlyRefreshTokens.contains(params.get("refresh_token"))) {
				store.feedlyTokens.put(access, System.currentTimeMillis() + EXPIRES_IN * 1000L);
				StubServer.json(ex, 200, StubServer.obj("id", store.feedlyUserId, "access_token", access,
						"expires_in", EXPIRES_IN));
			} else {
				error(ex, 400, "invalid grant");
			}
		}
	}

	/** A stream entry with the fields the app reads. */
	private static Map<String, Object> item(Store.Entry e) {
		Map<String, Object> item = StubServer.obj(
				"id", e.id,
				"title", e.title,
				"published", e.published,
				"origin", StubServer.obj("streamId", e.feed.id, "title", e.feed.title, "htmlUrl", e.feed.website),
				"alternate", Arrays.asList((Object) StubServer.obj("href", e.url)));
		if (e.content != null) {
			item.put("content", StubServer.obj("content", e.content));
		}
		if (e.summary != null) {
			item.put("summary", StubServer.obj("content", e.summary));
		}
		return item;
	}

	private static long num(Map<String, String> q, String name, long def) {
		return q.containsKey(name) ? Long.parseLong(q.get(name)) : def;
	}

	private static void error(HttpExchange ex, int status, String message) throws IOException {
		StubServer.json(ex, status, StubServer.obj("errorCode", status, "errorMessage", message));
	}
}
