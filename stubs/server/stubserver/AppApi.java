// Stand-in for the app's own server (flyne-api.example: popular lists; tweets.example: a list's statuses), plus the
// stand-ins' admin calls for tests (flyne-api.example/stub/add and /stub/reset).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * GET https://flyne-api.example/twitter_lists: the popular lists, [{id, name}].
 * GET https://tweets.example/twitter_status?list_id=&amp;last_id=: the statuses of a popular list
 * newer than last_id, newest first, as Twitter status JSON. Both want the app's signature in the
 * Authorization header ("Flyne &lt;seconds&gt;:&lt;64 hex digits&gt;"); only its form is checked.
 * POST http://flyne-api.example/stub/add?list_id=&amp;text=&amp;url=: a new status by the list's
 * first member, answering its id. POST .../stub/reset: back to the data file.
 */
public class AppApi implements HttpHandler {

	private final Store store;

	public AppApi(Store store) {
		this.store = store;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String host = StubServer.host(ex);
		String path = StubServer.path(ex);
		Map<String, String> q = StubServer.query(ex);

		if (host.equals("flyne-api.example") && path.equals("/stub/reset")) {
			store.reset();
			StubServer.text(ex, 200, "reset");
			return;
		}
		if (host.equals("flyne-api.example") && path.equals("/stub/add")) {
			Store.TwList list = store.list(Integer.parseInt(q.get("list_id")));
			if (list == null) {
				StubServer.text(ex, 404, "no list " + q.get("list_id"));
				return;
			}
			StubServer.text(ex, 200, String.valueOf(store.addStatus(list, q.get("text"), q.get("url"))));
			return;
		}

		if (!StubServer.signed(ex)) {
			StubServer.json(ex, 401, StubServer.obj("error", "missing or malformed signature"));
			return;
		}

		if (host.equals("flyne-api.example") && path.equals("/twitter_lists")) {
			List<Object> result = new ArrayList<Object>();
			for (Store.TwList l : store.popularLists()) {
				result.add(StubServer.obj("id", l.id, "name", l.name));
			}
			StubServer.json(ex, 200, result);
		} else if (host.equals("tweets.example") && path.equals("/twitter_status")) {
			Store.TwList list = store.list(Integer.parseInt(q.get("list_id")));
			if (list == null || !list.popular) {
				StubServer.json(ex, 404, StubServer.obj("error", "no popular list " + q.get("list_id")));
				return;
			}
			long lastId = q.containsKey("last_id") ? Long.parseLong(q.get("last_id")) : 0;
			List<Object> result = new ArrayList<Object>();
			for (Store.Status s : store.statusesBy(list.members, lastId)) {
				result.add(TwitterApi.statusJson(s));
			}
			StubServer.json(ex, 200, result);
		} else {
			StubServer.json(ex, 404, StubServer.obj("error", "not found"));
		}
	}
}
