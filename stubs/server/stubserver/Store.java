// Stand-in servers for tests and runs: the one store behind the app's own server, the Twitter stand-in and the Feedly stand-in.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Users, lists and statuses (Twitter), categories, feeds and entries (Feedly), read from
 * store.json, plus what the stand-ins learn while running: added statuses, read and saved marks,
 * issued codes and tokens. Times in the file are minutes before the moment the store is loaded,
 * so the data is always recent. reset() loads the file again and forgets everything else.
 */
public class Store {

	public static class User {
		long id;
		String screenName;
		String name;
		String picture;
		String banner;
		List<String> following = new ArrayList<String>();
	}

	public static class TwList {
		int id;
		String name;
		String owner;
		boolean popular;
		List<String> members = new ArrayList<String>();
		List<String> subscribers = new ArrayList<String>();
	}

	public static class Status {
		long id;
		User user;
		long createdAt;
		String text;
		String url;
		String media;
		int retweets;
		int favorites;
		Status retweetOf;
	}

	public static class Feed {
		String id;
		String title;
		String website;
		List<String> categories = new ArrayList<String>();
	}

	public static class Entry {
		String id;
		Feed feed;
		String title;
		long published;
		String url;
		String content;
		String summary;
		/** When the user marked it read, 0 while unread. */
		long readAt;
		Set<String> tags = new HashSet<String>();
	}

	private final File file;

	String account;
	Map<String, User> users;
	List<TwList> lists;
	/** Newest first. */
	List<Status> statuses;

	String feedlyUserId;
	/** Category id to label, in file order. */
	Map<String, String> categories;
	List<Feed> feeds;
	/** Newest first. */
	List<Entry> entries;

	/** Twitter request token to {secret, callback, verifier}. */
	Map<String, String[]> requestTokens;
	/** Twitter access token to its secret. */
	Map<String, String> accessTokens;
	Set<String> feedlyCodes;
	Set<String> feedlyRefreshTokens;
	/** Feedly access token to the time it expires. */
	Map<String, Long> feedlyTokens;

	public Store(File file) throws IOException {
		this.file = file;
		reset();
	}

	@SuppressWarnings("unchecked")
	public synchronized void reset() throws IOException {
		Map<String, Object> root = (Map<String, Object>) StubServer.parse(
				new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		long now = System.currentTimeMillis();

		Map<String, Object> tw = (Map<String, Object>) root.get("twitter");
		account = (String) tw.get("account");
		users = new HashMap<String, User>();
		for (Object o : (List<Object>) tw.get("users")) {
			Map<String, Object> m = (Map<String, Object>) o;
			User u = new User();
			u.id = num(m.get("id"));
			u.screenName = (String) m.get("screen_name");
			u.name = (String) m.get("name");
			u.picture = (String) m.get("picture");
			u.banner = (String) m.get("banner");
			if (m.get("following") != null) {
				u.following.addAll((List<String>) m.get("following"));
			}
			users.put(u.screenName, u);
		}
		lists = new ArrayList<TwList>();
		for (Object o : (List<Object>) tw.get("lists")) {
			Map<String, Object> m = (Map<String, Object>) o;
			TwList l = new TwList();
			l.id = (int) num(m.get("id"));
			l.name = (String) m.get("name");
			l.owner = (String) m.get("owner");
			l.popular = Boolean.TRUE.equals(m.get("popular"));
			l.members.addAll((List<String>) m.get("members"));
			if (m.get("subscribers") != null) {
				l.subscribers.addAll((List<String>) m.get("subscribers"));
			}
			lists.add(l);
		}
		Map<Long, Status> byId = new HashMap<Long, Status>();
		statuses = new ArrayList<Status>();
		for (Object o : (List<Object>) tw.get("statuses")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Status s = new Status();
			s.id = num(m.get("id"));
			s.user = users.get(m.get("user"));
			s.createdAt = now - num(m.get("minutes_ago")) * 60000L;
			s.text = (String) m.get("text");
			s.url = (String) m.get("url");
			s.media = (String) m.get("media");
			s.retweets = (int) num(m.get("retweets"));
			s.favorites = (int) num(m.get("favorites"));
			if (m.get("retweet_of") != null) {
				s.retweetOf = byId.get(num(m.get("retweet_of")));
			}
			byId.put(s.id, s);
			statuses.add(s);
		}
		Collections.sort(statuses, new Comparator<Status>() {
			public int compare(Status a, Status b) {
				return Long.compare(b.id, a.id);
			}
		});

		Map<String, Object> fe = (Map<String, Object>) root.get("feedly");
		feedlyUserId = (String) fe.get("user_id");
		categories = new LinkedHashMap<String, String>();
		for (Object o : (List<Object>) fe.get("categories")) {
			Map<String, Object> m = (Map<String, Object>) o;
			categories.put(categoryId((String) m.get("key")), (String) m.get("label"));
		}
		feeds = new ArrayList<Feed>();
		Map<String, Feed> feedById = new HashMap<String, Feed>();
		for (Object o : (List<Object>) fe.get("subscriptions")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Feed f = new Feed();
			f.id = (String) m.get("id");
			f.title = (String) m.get("title");
			f.website = (String) m.get("website");
			for (Object key : (List<Object>) m.get("categories")) {
				f.categories.add(categoryId((String) key));
			}
			feeds.add(f);
			feedById.put(f.id, f);
		}
		entries = new ArrayList<Entry>();
		for (Object o : (List<Object>) fe.get("entries")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Entry e = new Entry();
			e.id = (String) m.get("id");
			e.feed = feedById.get(m.get("feed"));
			e.title = (String) m.get("title");
			e.published = now - num(m.get("minutes_ago")) * 60000L;
			e.url = (String) m.get("url");
			e.content = (String) m.get("content");
			e.summary = (String) m.get("summary");
			entries.add(e);
		}
		Collections.sort(entries, new Comparator<Entry>() {
			public int compare(Entry a, Entry b) {
				return Long.compare(b.published, a.published);
			}
		});

		requestTokens = new HashMap<String, String[]>();
		accessTokens = new HashMap<String, String>();
		feedlyCodes = new HashSet<String>();
		feedlyRefreshTokens = new HashSet<String>();
		feedlyTokens = new HashMap<String, Long>();
	}

	private static long num(Object o) {
		return o == null ? 0 : ((Number) o).longValue();
	}

	String categoryId(String key) {
		return "user/" + feedlyUserId + "/category/" + key;
	}

	static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/* Twitter */

	synchronized TwList list(int id) {
		for (TwList l : lists) {
			if (l.id == id) {
				return l;
			}
		}
		return null;
	}

	/** Lists a user owns or follows, as Twitter's lists/list answers. */
	synchronized List<TwList> listsOf(String screenName) {
		List<TwList> result = new ArrayList<TwList>();
		for (TwList l : lists) {
			if (screenName.equalsIgnoreCase(l.owner) || l.subscribers.contains(screenName)) {
				result.add(l);
			}
		}
		return result;
	}

	synchronized List<TwList> popularLists() {
		List<TwList> result = new ArrayList<TwList>();
		for (TwList l : lists) {
			if (l.popular) {
				result.add(l);
			}
		}
		return result;
	}

	/** Statuses by the given authors newer than sinceId, newest first. */
	synchronized List<Status> statusesBy(List<String> authors, long sinceId) {
		List<Status> result = new ArrayList<Status>();
		for (Status s : statuses) {
			if (s.id > sinceId && authors.contains(s.user.screenName)) {
				result.add(s);
			}
		}
		return result;
	}

	/** A new status by the list's first member, created now. Returns its id. */
	synchronized long addStatus(TwList list, String text, String url) {
		Status s = new Status();
		// Ids count up from the newest stored id, so a newest status of 105 gives 106, not one of
		// Twitter's time-based ids.
		s.id = statuses.isEmpty() ? 1 : statuses.get(0).id + 1;
		s.user = users.get(list.members.get(0));
		s.createdAt = System.currentTimeMillis();
		s.text = text;
		s.url = url;
		statuses.add(0, s);
		return s.id;
	}

	/* Feedly */

	/** The entries of a feed or category stream, newest first. */
	synchronized List<Entry> stream(String streamId, long newerThan, boolean unreadOnly, int count) {
		List<Entry> result = new ArrayList<Entry>();
		String uncategorized = categoryId("global.uncategorized");
		for (Entry e : entries) {
			Feed f = e.feed;
			// Only a feed id, a category id or the uncategorized category matches, so global.all
			// and tag streams such as global.saved give no entries here, whereas Feedly serves
			// them.
			boolean inStream = f.id.equals(streamId) || f.categories.contains(streamId)
					|| (streamId.equals(uncategorized) && f.categories.isEmpty());
			if (inStream && e.published > newerThan && !(unreadOnly && e.readAt > 0) && result.size() < count) {
				result.add(e);
			}
		}
		return result;
	}

	synchronized void markRead(List<String> ids) {
		long now = System.currentTimeMillis();
		for (Entry e : entries) {
			if (ids.contains(e.id) && e.readAt == 0) {
				e.readAt = now;
			}
		}
	}

	/** Ids of the entries marked read after the given time. */
	synchronized List<String> readSince(long newerThan) {
		List<String> result = new ArrayList<String>();
		for (Entry e : entries) {
			if (e.readAt > 0 && e.readAt > newerThan) {
				result.add(e.id);
			}
		}
		return result;
	}

	synchronized void tag(String tagId, List<String> ids) {
		for (Entry e : entries) {
			if (ids.contains(e.id)) {
				e.tags.add(tagId);
			}
		}
	}
}
