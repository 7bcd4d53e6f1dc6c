/*
 * Replacement server for the community (frienger) server: a small working stand-in, not the real service.
 * JDK HttpServer on 127.0.0.1 and a free port, all state in memory (apps, users, categories, threads,
 * posts, notifications, uploaded images). It serves the settings file ({"api": base}), the API under
 * /api/v1/apps/{app}/..., the static pages under /statics/ and the uploaded images under /media/.
 * Every API call but login checks the h= token (see authorized) and each answer is computed from the
 * request and the stored state. A few users, categories, threads and posts are seeded so screens have
 * content. Start it with start(); the app finds it through the settings-file URL settingsUrl().
 */
package jp.welvivo.friengerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommunityServer {

	/** The seeded app: what the game passes to FriengerPlugin.init as app id and secret. */
	public static final String APP_ID = "1";
	public static final String APP_SECRET = "frienger-secret";

	static final int THREAD_PAGE = 20;
	static final int POST_PAGE = 10;
	static final int USER_PAGE = 20;
	static final int REPLY_LIMIT = 100;

	private static CommunityServer running;

	private final HttpServer http;
	private final String base;
	private final Map<String, String> apps = new HashMap<String, String>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Category> categories = new LinkedHashMap<String, Category>();
	private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	private final Map<String, Post> posts = new LinkedHashMap<String, Post>();
	private final List<Note> notes = new ArrayList<Note>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final List<String> reports = new ArrayList<String>();
	private int nextId = 1;
	private int clock = (int) (System.currentTimeMillis() / 1000) - 86400;

	/** Starts the server once (later calls return the same one) and returns its base URL. */
	public static synchronized String start() throws IOException {
		if (running == null) {
			running = new CommunityServer();
		}
		return running.base;
	}

	/** The settings file's URL, to pass to FriengerPlugin.init as its config file. */
	public static String settingsUrl() throws IOException {
		return start() + "/settings.json";
	}

	/** The server started by start(), or null. */
	public static CommunityServer get() {
		return running;
	}

	public synchronized void addApp(String appId, String secret) {
		apps.put(appId, secret);
	}

	CommunityServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		apps.put(APP_ID, APP_SECRET);
		seed();
		http.createContext("/", this::handle);
		http.start();
	}

	// ---- model ----

	static final class User {
		String oid, app, gameId, deviceId = "", os = "", language = "en", name, introduce = "", avatar = "", cover = "";
		boolean tutorial;
		final Map<String, String> gameInfo = new LinkedHashMap<String, String>();
		final Map<String, Integer> settings = new LinkedHashMap<String, Integer>();
		final Set<String> following = new LinkedHashSet<String>();
		final Set<String> followers = new LinkedHashSet<String>();
		final Set<String> reportedBy = new LinkedHashSet<String>();
		User() {
			for (String k : SETTING_KEYS) {
				settings.put(k, 1);
			}
		}
	}

	static final String[] SETTING_KEYS = { "friend_follow", "reply", "retweet", "likes", "thread_update", "invitation_to_group" };

	static final class Category {
		String oid, name, parent;
	}

	static final class Group {
		String oid, title, description, type = "1", category, avatar = "", cover = "", author;
		int created, updated, visited;
		boolean deleted;
		final Set<String> members = new LinkedHashSet<String>();
		final Set<String> likers = new LinkedHashSet<String>();
		final Set<String> dislikers = new LinkedHashSet<String>();
	}

	static final class Post {
		String oid, group, author, text, image = "", parent = "";
		int order, type, updated, replies, retweets;
		boolean deleted;
		final Set<String> likers = new LinkedHashSet<String>();
		final Set<String> dislikers = new LinkedHashSet<String>();
	}

	static final class Note {
		String oid, to, from, message, obj, groupTitle = "";
		int type, created, viewed;
	}

	static final class Reply {
		final int status;
		final byte[] body;
		final String type;
		Reply(int status, String body) {
			this(status, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
		}
		Reply(int status, byte[] body, String type) {
			this.status = status;
			this.body = body;
			this.type = type;
		}
	}

	/** One request: path parts, query and form fields, uploaded files. */
	static final class Req {
		String method, path;
		final Map<String, String> query = new HashMap<String, String>();
		String rawH;
		final Map<String, String> form = new HashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		String q(String k) {
			return query.get(k);
		}
		String f(String k) {
			return form.get(k);
		}
		int index() {
			try {
				return Math.max(0, Integer.parseInt(query.get("index")));
			} catch (Exception e) {
				return 0;
			}
		}
	}

	private String id(String prefix) {
		return prefix + (nextId++);
	}

	private int now() {
		int t = (int) (System.currentTimeMillis() / 1000);
		clock = Math.max(clock + 1, t);
		return clock;
	}

	// ---- seed ----

	private void seed() {
		User admin = newUser(APP_ID, "seed-admin", "Frienger");
		User aki = newUser(APP_ID, "seed-aki", "Aki");
		User ben = newUser(APP_ID, "seed-ben", "Ben");
		User chika = newUser(APP_ID, "seed-chika", "Chika");
		aki.introduce = "Tower builder";
		follow(aki, ben);
		follow(ben, aki);
		follow(chika, aki);
		Category games = category("Games", null);
		category("Strategy", games.oid);
		category("Puzzle", games.oid);
		Category chat = category("Chat", null);
		Category video = category("Video", null);
		Group news = group(admin, "News", "Notices from the team", chat.oid);
		Group tips = group(aki, "Tower tips", "Share your best defence layouts", games.oid);
		Group hello = group(ben, "Say hello", "Introduce yourself", chat.oid);
		Group clips = group(chika, "Play videos", "Post your runs", video.oid);
		clips.type = "2";
		join(ben, tips);
		join(chika, tips);
		join(aki, hello);
		post(admin, news, "Welcome to the community!", "");
		Post p = post(aki, tips, "Put the cannons at the corners.", "");
		post(ben, tips, "Archers first, then cannons.", "");
		Post r = post(chika, tips, "@" + p.order + " Works for me", "");
		r.parent = p.oid;
		r.type = 2;
		p.replies++;
		post(ben, hello, "Hi, I am Ben.", "");
		post(chika, clips, "My first clear", "");
		p.likers.add(ben.oid);
		tips.likers.add(chika.oid);
	}

	private User newUser(String app, String gameId, String name) {
		User u = new User();
		u.oid = id("u");
		u.app = app;
		u.gameId = gameId;
		u.name = name;
		users.put(u.oid, u);
		return u;
	}

	private Category category(String name, String parent) {
		Category c = new Category();
		c.oid = id("c");
		c.name = name;
		c.parent = parent;
		categories.put(c.oid, c);
		return c;
	}

	private Group group(User author, String title, String description, String category) {
		Group g = new Group();
		g.oid = id("g");
		g.title = title;
		g.description = description;
		g.category = category;
		g.author = author.oid;
		g.created = g.updated = now();
		g.members.add(author.oid);
		groups.put(g.oid, g);
		return g;
	}

	private Post post(User author, Group g, String text, String image) {
		Post p = new Post();
		p.oid = id("p");
		p.group = g.oid;
		p.author = author.oid;
		p.text = text;
		p.image = image;
		p.type = 1;
		p.order = 1;
		for (Post o : posts.values()) {
			if (o.group.equals(g.oid)) {
				p.order = Math.max(p.order, o.order + 1);
			}
		}
		p.updated = g.updated = now();
		posts.put(p.oid, p);
		return p;
	}

	private void join(User u, Group g) {
		g.members.add(u.oid);
	}

	private void follow(User from, User to) {
		from.following.add(to.oid);
		to.followers.add(from.oid);
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Req req = read(ex);
			synchronized (this) {
				reply = route(req);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, "{\"error\":\"" + e + "\"}");
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	private static Req read(HttpExchange ex) throws IOException {
		Req req = new Req();
		req.method = ex.getRequestMethod();
		req.path = ex.getRequestURI().getRawPath();
		String rawQuery = ex.getRequestURI().getRawQuery();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				if (k.equals("h")) {
					req.rawH = v;
				}
				req.query.put(k, decode(v, StandardCharsets.UTF_8));
			}
		}
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/")) {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
			if (m.find()) {
				multipart(body, m.group(1), req);
			}
		} else if (body.length > 0) {
			java.nio.charset.Charset cs = StandardCharsets.UTF_8;
			Matcher m = Pattern.compile("charset=([^;]+)").matcher(type == null ? "" : type);
			if (m.find()) {
				cs = java.nio.charset.Charset.forName(m.group(1).trim());
			}
			for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					req.form.put(decode(pair.substring(0, eq), cs), decode(pair.substring(eq + 1), cs));
				}
			}
		}
		return req;
	}

	private static String decode(String s, java.nio.charset.Charset cs) {
		try {
			return URLDecoder.decode(s, cs.name());
		} catch (Exception e) {
			return s;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** Splits a multipart body into text fields (UTF-8) and files (parts with a filename). */
	static void multipart(byte[] body, String boundary, Req req) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delim, start);
			if (headEnd < 0 || next < 0) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int end = next - 2;
			byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (name.find()) {
				if (head.contains("filename=")) {
					req.files.put(name.group(1), data);
				} else {
					req.form.put(name.group(1), new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static Reply json(Object o) {
		return new Reply(200, o.toString());
	}

	private static Reply json(int status, Object o) {
		return new Reply(status, o.toString());
	}

	private static Reply code(int status, int resultCode) throws JSONException {
		return new Reply(status, new JSONObject().put("result_code", resultCode).toString());
	}

	private static Reply data(Object value) throws JSONException {
		return json(new JSONObject().put("data", value));
	}

	private static final Pattern API = Pattern.compile("/api/v1/apps/([^/]+)/user/(.*)");

	Reply route(Req req) throws Exception {
		String path = req.path.replaceAll("/+$", "");
		if (path.equals("/settings.json")) {
			return json(new JSONObject().put("api", base));
		}
		if (path.startsWith("/statics/")) {
			return page(path.substring("/statics/".length()), req);
		}
		if (path.startsWith("/media/")) {
			byte[] img = images.get(path.substring("/media/".length()));
			return img == null ? new Reply(404, "{}") : new Reply(200, img, "image/jpeg");
		}
		Matcher m = API.matcher(path);
		if (!m.matches()) {
			return new Reply(404, "{}");
		}
		String app = m.group(1);
		String rest = m.group(2);
		if (rest.equals("login")) {
			return login(app, req);
		}
		int slash = rest.indexOf('/');
		User me = users.get(slash < 0 ? rest : rest.substring(0, slash));
		if (!authorized(app, req.rawH) || me == null || !me.app.equals(app)) {
			return json(401, new JSONObject().put("error", "unauthorized"));
		}
		return api(me, slash < 0 ? "" : rest.substring(slash + 1), req);
	}

	/**
	 * The h= token as GlobalData.getAuthentication makes it: Base64 (URL-safe or standard, padding
	 * optional) of "appId:time:md5(secret + time)", where the md5 is MCrypt.MD5Encrypt's lowercase hex.
	 */
	boolean authorized(String app, String rawH) {
		String secret = apps.get(app);
		if (secret == null || rawH == null) {
			return false;
		}
		try {
			String h = URLDecoder.decode(rawH.replace("+", "%2B"), "UTF-8").replaceAll("\\s", "")
					.replace('-', '+').replace('_', '/').replace("=", "");
			while (h.length() % 4 != 0) {
				h += "=";
			}
			String[] parts = new String(Base64.getDecoder().decode(h), StandardCharsets.UTF_8).split(":");
			return parts.length == 3 && parts[0].equals(app) && parts[2].equals(md5(secret + parts[1]));
		} catch (Exception e) {
			return false;
		}
	}

	static String md5(String text) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes());
		String s = new java.math.BigInteger(1, d).toString(16);
		while (s.length() < 32) {
			s = "0" + s;
		}
		return s;
	}

	/** A token the client would send, for tests that call the server alone. */
	public static String token(String appId, String secret) throws Exception {
		String ts = String.valueOf(System.currentTimeMillis() / 1000);
		return Base64.getUrlEncoder().withoutPadding().encodeToString((appId + ":" + ts + ":" + md5(secret + ts)).getBytes(StandardCharsets.UTF_8));
	}

	private Reply login(String app, Req req) throws Exception {
		String gameId = req.f("user_game_id");
		if (!apps.containsKey(app) || !"POST".equals(req.method) || gameId == null || gameId.isEmpty()) {
			return json(400, new JSONObject().put("error", "bad login"));
		}
		User u = null;
		for (User o : users.values()) {
			if (o.app.equals(app) && o.gameId.equals(gameId)) {
				u = o;
			}
		}
		if (u == null) {
			String name = req.f("name");
			u = newUser(app, gameId, name == null || name.isEmpty() ? "Player" : name);
		}
		if (req.f("os") != null) {
			u.os = req.f("os");
		}
		if (req.f("uuid") != null) {
			u.deviceId = req.f("uuid");
		}
		if ("ja".equals(req.f("language")) || "en".equals(req.f("language"))) {
			u.language = req.f("language");
		}
		return json(new JSONObject().put("oid", u.oid).put("name", u.name).put("avatar", u.avatar));
	}

	private Reply api(User me, String p, Req req) throws Exception {
		Matcher m;
		if (p.equals("register")) {
			for (int i = 1; req.f("key" + i) != null; i++) {
				me.gameInfo.put(req.f("key" + i), req.f("value" + i));
			}
			return json(new JSONObject().put("data", true).put("game_info", new JSONObject(me.gameInfo)));
		}
		if (p.equals("notifications")) {
			int n = 0;
			for (Note note : notes) {
				if (note.to.equals(me.oid) && note.viewed == 0) {
					n++;
				}
			}
			return json(new JSONObject().put("number_notification", n));
		}
		if (p.equals("tutorial")) {
			me.tutorial = true;
			return data(true);
		}
		if (p.equals("group/home")) {
			return home(me);
		}
		if (p.equals("group/hot_threads")) {
			return json(threads(me, page(hot(), req.index(), THREAD_PAGE)));
		}
		if (p.equals("group/newest_threads")) {
			return json(threads(me, newest(req.q("max"), req.q("min"))));
		}
		if ((m = match("group/([^/]+)/my_threads", p)) != null) {
			User u = users.get(m.group(1));
			return u == null ? json(new JSONArray()) : json(threads(me, page(joined(u), req.index(), THREAD_PAGE)));
		}
		return more(me, p, req);
	}

	/** The routes past bootstrap and home. */
	Reply more(User me, String p, Req req) throws Exception {
		return new Reply(404, "{}");
	}

	static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	static <T> List<T> page(List<T> all, int offset, int size) {
		return new ArrayList<T>(all.subList(Math.min(offset, all.size()), Math.min(offset + size, all.size())));
	}

	// ---- thread lists ----

	private Reply home(User me) throws Exception {
		if (me.reportedBy.size() >= 3) {
			return json(new JSONObject().put("result_code", 1008));
		}
		List<Group> friends = new ArrayList<Group>();
		List<Group> video = new ArrayList<Group>();
		List<Group> admin = new ArrayList<Group>();
		for (Group g : byUpdated()) {
			for (String f : me.following) {
				if (g.members.contains(f) && !friends.contains(g)) {
					friends.add(g);
				}
			}
			if ("2".equals(g.type)) {
				video.add(g);
			}
			if (users.get(g.author).gameId.equals("seed-admin")) {
				admin.add(g);
			}
		}
		return json(new JSONObject().put("hot_threads", threads(me, page(hot(), 0, THREAD_PAGE)))
				.put("newest_threads", threads(me, newest(null, null)))
				.put("my_threads", threads(me, page(joined(me), 0, THREAD_PAGE)))
				.put("friend_threads", threads(me, page(friends, 0, THREAD_PAGE)))
				.put("video_threads", threads(me, page(video, 0, THREAD_PAGE)))
				.put("admin_thread", threads(me, admin)));
	}

	List<Group> live() {
		List<Group> all = new ArrayList<Group>();
		for (Group g : groups.values()) {
			if (!g.deleted) {
				all.add(g);
			}
		}
		return all;
	}

	List<Group> byUpdated() {
		List<Group> all = live();
		Collections.sort(all, new Comparator<Group>() {
			public int compare(Group a, Group b) {
				return b.updated - a.updated;
			}
		});
		return all;
	}

	/** Most active first: members, posts and likes together. */
	List<Group> hot() {
		List<Group> all = byUpdated();
		Collections.sort(all, new Comparator<Group>() {
			public int compare(Group a, Group b) {
				return score(b) - score(a);
			}
		});
		return all;
	}

	int score(Group g) {
		return g.members.size() + postCount(g) + g.likers.size() - g.dislikers.size();
	}

	/** Newest first; max = only those newer than that thread, min = the page older than it. */
	List<Group> newest(String max, String min) {
		List<Group> all = live();
		Collections.sort(all, new Comparator<Group>() {
			public int compare(Group a, Group b) {
				return a.created != b.created ? b.created - a.created : num(b.oid) - num(a.oid);
			}
		});
		int cut = -1;
		String mark = max != null ? max : min;
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i).oid.equals(mark)) {
				cut = i;
			}
		}
		if (max != null) {
			return cut < 0 ? page(all, 0, THREAD_PAGE) : page(all, 0, cut);
		}
		if (min != null) {
			return cut < 0 ? new ArrayList<Group>() : page(all, cut + 1, THREAD_PAGE);
		}
		return page(all, 0, THREAD_PAGE);
	}

	static int num(String oid) {
		return Integer.parseInt(oid.substring(1));
	}

	List<Group> joined(User u) {
		List<Group> mine = new ArrayList<Group>();
		for (Group g : byUpdated()) {
			if (g.members.contains(u.oid)) {
				mine.add(g);
			}
		}
		return mine;
	}

	int postCount(Group g) {
		int n = 0;
		for (Post p : posts.values()) {
			if (p.group.equals(g.oid) && !p.deleted) {
				n++;
			}
		}
		return n;
	}

	// ---- JSON views ----

	JSONObject author(String oid) throws JSONException {
		User u = users.get(oid);
		return new JSONObject().put("oid", u.oid).put("name", u.name).put("avatar", u.avatar);
	}

	JSONObject thread(User me, Group g) throws JSONException {
		return new JSONObject().put("oid", g.oid).put("title", g.title).put("description", g.description)
				.put("avatar", g.avatar).put("cover", g.cover).put("number_members", g.members.size())
				.put("number_posts", postCount(g)).put("total_likes", g.likers.size())
				.put("total_dislikes", g.dislikers.size()).put("created_at", g.created).put("updated_at", g.updated)
				.put("is_joined", g.members.contains(me.oid)).put("is_liked", g.likers.contains(me.oid))
				.put("is_disliked", g.dislikers.contains(me.oid)).put("visited", g.visited)
				.put("category", g.category).put("type", g.type).put("author", author(g.author));
	}

	JSONArray threads(User me, List<Group> list) throws JSONException {
		JSONArray a = new JSONArray();
		for (Group g : list) {
			a.put(thread(me, g));
		}
		return a;
	}

	// ---- static pages ----

	private Reply page(String name, Req req) {
		String title;
		String text;
		if (name.equals("privacy")) {
			title = "Privacy policy";
			text = "We keep your name, posts and images to show them in the community.";
		} else if (name.equals("terms")) {
			title = "Terms of use";
			text = "Be kind. Posts that harm others are removed.";
		} else if (name.equals("help")) {
			title = "Help";
			text = "Join threads, post, reply and follow other players.";
		} else if (name.startsWith("tutorial/")) {
			title = "Tutorial " + name.substring("tutorial/".length());
			text = "Step " + name.substring("tutorial/".length()) + " of the community tutorial.";
		} else {
			return new Reply(404, "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
		}
		String html = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
		return new Reply(200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}
}
