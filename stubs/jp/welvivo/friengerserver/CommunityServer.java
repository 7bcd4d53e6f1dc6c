/*
 * Replacement server for the community (frienger) server: a small working stand-in, not the real service.
 * JDK HttpServer on 127.0.0.1 and a free port, all state in memory (apps, users, categories, threads,
 * posts, notifications, uploaded images). It serves the settings file ({"api": base}), the API under
 * /api/v1/apps/{app}/..., the static pages under /statics/ and the uploaded images under /media/.
 * Every API call but login checks the h= token (see authorized) and each answer is computed from the
 * request and the stored state. A few users, categories, threads and posts are seeded so screens have
 * content. Start it with start(); the app finds it through the settings-file URL settingsUrl() given to
 * FriengerPlugin.init, and before that through GlobalData.BASE_URL's system property frienger.base_url.
 * While maintenance is set, every API call answers {"result_code":9999} (GlobalData.checkMaintainceMode).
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

	/** While true, the API answers the maintenance code. */
	public volatile boolean maintenance;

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
		if (maintenance) {
			return code(200, 9999);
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

	/** A like or dislike by who (either undoes the other); given again, it is taken back: false. */
	private static boolean toggle(Set<String> likers, Set<String> dislikers, boolean like, String who) {
		Set<String> on = like ? likers : dislikers;
		if (on.remove(who)) {
			return false;
		}
		on.add(who);
		(like ? dislikers : likers).remove(who);
		return true;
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
		Matcher m;
		if (p.equals("group/categories")) {
			JSONArray a = new JSONArray();
			String parent = req.q("cid") == null || req.q("cid").isEmpty() ? null : req.q("cid");
			for (Category c : categories.values()) {
				if (parent == null ? c.parent == null : parent.equals(c.parent)) {
					a.put(new JSONObject().put("oid", c.oid).put("name", c.name).put("has_sub_category", !children(c.oid).isEmpty()));
				}
			}
			return json(a);
		}
		if (p.equals("search")) {
			return json(threads(me, search(req.q("kw"), req.q("c"), req.q("index"))));
		}
		if (p.equals("group/creates")) {
			return createThread(me, req);
		}
		if ((m = match("group/([^/]+)/(join|exit|delete|like|dislike|users_liked|users_disliked|list_users|edit)", p)) != null) {
			return threadAction(me, groups.get(m.group(1)), m.group(2), req);
		}
		if ((m = match("report/(thread|post|to_user)/([^/]+)", p)) != null) {
			Object target = m.group(1).equals("thread") ? groups.get(m.group(2)) : m.group(1).equals("post") ? posts.get(m.group(2)) : users.get(m.group(2));
			if (target == null) {
				return data(false);
			}
			reports.add(me.oid + " " + m.group(1) + " " + m.group(2));
			if (target instanceof User && target != me) {
				((User) target).reportedBy.add(me.oid);
			}
			return data(true);
		}
		if ((m = match("friend/group/([^/]+)/invite", p)) != null) {
			return invite(me, groups.get(m.group(1)), req);
		}
		if ((m = match("list_(follow|follower)/([^/]+)", p)) != null) {
			User u = users.get(m.group(2));
			if (u == null) {
				return json(new JSONArray());
			}
			return json(people(me, page(ids(m.group(1).equals("follow") ? u.following : u.followers), req.index(), USER_PAGE)));
		}
		if ((m = match("follow/([^/]+)", p)) != null) {
			User u = users.get(m.group(1));
			if (u == null || u == me) {
				return data(0);
			}
			if (me.following.contains(u.oid)) {
				me.following.remove(u.oid);
				u.followers.remove(me.oid);
				return data(2);
			}
			follow(me, u);
			notify(u, me, 10, "friend_follow", me.oid, null);
			return data(1);
		}
		if (p.equals("friend/suggest")) {
			List<User> list = new ArrayList<User>();
			for (User u : users.values()) {
				if (u != me && u.app.equals(me.app) && !me.following.contains(u.oid)) {
					list.add(u);
				}
			}
			return json(people(me, page(list, req.index(), USER_PAGE)));
		}
		if (p.equals("search/user")) {
			String kw = req.q("kw") == null ? "" : req.q("kw").trim().toLowerCase();
			List<User> list = new ArrayList<User>();
			for (User u : users.values()) {
				if (u != me && u.app.equals(me.app) && u.name.toLowerCase().contains(kw)) {
					list.add(u);
				}
			}
			return json(people(me, page(list, req.index(), USER_PAGE)));
		}
		if (p.equals("get_setting")) {
			return json(new JSONObject(me.settings));
		}
		if (p.equals("edit")) {
			return editUser(me, req);
		}
		if (p.equals("notifications/all")) {
			List<Note> mine = new ArrayList<Note>();
			for (int i = notes.size() - 1; i >= 0; i--) {
				if (notes.get(i).to.equals(me.oid)) {
					mine.add(notes.get(i));
				}
			}
			JSONArray a = new JSONArray();
			for (Note n : page(mine, req.index(), USER_PAGE)) {
				User from = users.get(n.from);
				a.put(new JSONObject().put("oid", n.oid).put("created", n.created)
						.put("from_user", new JSONObject().put("oid", from.oid).put("name", from.name).put("avatar", from.avatar))
						.put("message", n.message).put("obj_event", n.obj).put("type", n.type).put("viewed", n.viewed)
						.put("group_title", n.groupTitle));
			}
			return json(a);
		}
		if ((m = match("notifications/([^/]+)/view", p)) != null) {
			for (Note n : notes) {
				if (n.oid.equals(m.group(1)) && n.to.equals(me.oid)) {
					n.viewed = 1;
					return data(true);
				}
			}
			return data(false);
		}
		if ((m = match("post/([^/]+)/(timeline|create|reply|retweet|detail|relation|delete|like|dislike|users_liked|users_disliked|user_timeline|user_post)", p)) != null) {
			return postRoute(me, m.group(1), m.group(2), req);
		}
		return new Reply(404, "{}");
	}

	List<String> children(String cid) {
		List<String> list = new ArrayList<String>();
		for (Category c : categories.values()) {
			if (cid.equals(c.parent)) {
				list.add(c.oid);
			}
		}
		return list;
	}

	/** Threads whose title or description holds kw, in category c or its subcategories, after the thread index. */
	List<Group> search(String kw, String c, String after) {
		Set<String> cats = new LinkedHashSet<String>();
		if (c != null && !c.isEmpty()) {
			List<String> todo = new ArrayList<String>(Collections.singletonList(c));
			while (!todo.isEmpty()) {
				String one = todo.remove(0);
				if (cats.add(one)) {
					todo.addAll(children(one));
				}
			}
		}
		String word = kw == null ? "" : kw.trim().toLowerCase();
		List<Group> found = new ArrayList<Group>();
		for (Group g : byUpdated()) {
			if ((cats.isEmpty() || cats.contains(g.category))
					&& (g.title.toLowerCase().contains(word) || g.description.toLowerCase().contains(word))) {
				found.add(g);
			}
		}
		int from = 0;
		for (int i = 0; after != null && i < found.size(); i++) {
			if (found.get(i).oid.equals(after)) {
				from = i + 1;
			}
		}
		return page(found, from, THREAD_PAGE);
	}

	boolean titleTaken(String title, Group except) {
		for (Group g : live()) {
			if (g != except && g.title.equalsIgnoreCase(title.trim())) {
				return true;
			}
		}
		return false;
	}

	private Reply createThread(User me, Req req) throws Exception {
		String title = req.f("title") == null ? "" : req.f("title").trim();
		if (title.isEmpty()) {
			return code(400, 2004);
		}
		if (titleTaken(title, null)) {
			return code(400, 2012);
		}
		String cat = req.f("category");
		Group g = group(me, title, req.f("description") == null ? "" : req.f("description"), categories.containsKey(cat) ? cat : null);
		if (req.f("type") != null) {
			g.type = req.f("type");
		}
		return json(201, thread(me, g));
	}

	private Reply threadAction(User me, Group g, String action, Req req) throws Exception {
		if (g == null || g.deleted) {
			return action.equals("edit") ? code(404, 2001) : action.startsWith("users") || action.equals("list_users") ? json(new JSONArray()) : json(new JSONObject().put("data", false).put("result_code", 2001));
		}
		if (action.equals("join")) {
			if (g.members.add(me.oid) && !g.author.equals(me.oid)) {
				notify(users.get(g.author), me, 5, "thread_update", g.oid, g);
			}
			return json(new JSONObject().put("data", true).put("number_members", g.members.size()));
		}
		if (action.equals("exit")) {
			return data(!g.author.equals(me.oid) && g.members.remove(me.oid));
		}
		if (action.equals("delete")) {
			if (!g.author.equals(me.oid)) {
				return data(false);
			}
			g.deleted = true;
			return data(true);
		}
		if (action.equals("like") || action.equals("dislike")) {
			boolean like = action.equals("like");
			if (!toggle(g.likers, g.dislikers, like, me.oid)) {
				return data(0);
			}
			if (like && !g.author.equals(me.oid)) {
				notify(users.get(g.author), me, 4, "likes", g.oid, g);
			}
			return data(1);
		}
		if (action.startsWith("users_") || action.equals("list_users")) {
			Set<String> set = action.equals("users_liked") ? g.likers : action.equals("users_disliked") ? g.dislikers : g.members;
			return json(people(me, page(ids(set), req.index(), USER_PAGE)));
		}
		// edit: title and description, or one image part (background = cover, avatar)
		if (!g.author.equals(me.oid) && !g.members.contains(me.oid)) {
			return code(403, 2003);
		}
		if (req.files.containsKey("background")) {
			g.cover = store(req.files.get("background"));
		} else if (req.files.containsKey("avatar")) {
			g.avatar = store(req.files.get("avatar"));
		} else {
			String title = req.f("title") == null ? g.title : req.f("title").trim();
			if (title.isEmpty()) {
				return code(400, 2004);
			}
			if (titleTaken(title, g)) {
				return code(400, 2012);
			}
			g.title = title;
			if (req.f("description") != null) {
				g.description = req.f("description");
			}
		}
		g.updated = now();
		for (String member : g.members) {
			if (!member.equals(me.oid)) {
				notify(users.get(member), me, 3, "thread_update", g.oid, g);
			}
		}
		return json(thread(me, g));
	}

	/** The invited user ids: "user_ids" (comma-separated) or repeated "user_id"/"user_ids[]" fields. */
	private Reply invite(User me, Group g, Req req) throws Exception {
		if (g == null || g.deleted) {
			return data(false);
		}
		List<String> invited = new ArrayList<String>();
		for (Map.Entry<String, String> e : req.form.entrySet()) {
			if (e.getKey().startsWith("user_id")) {
				for (String one : e.getValue().split(",")) {
					if (users.containsKey(one.trim())) {
						invited.add(one.trim());
					}
				}
			}
		}
		for (String one : invited) {
			notify(users.get(one), me, 1, "invitation_to_group", g.oid, g);
		}
		return data(!invited.isEmpty());
	}

	private Reply editUser(User me, Req req) throws Exception {
		if (req.files.containsKey("avatar")) {
			me.avatar = store(req.files.get("avatar"));
		}
		if (req.files.containsKey("cover")) {
			me.cover = store(req.files.get("cover"));
		}
		if (req.f("name") != null && !req.f("name").trim().isEmpty()) {
			me.name = req.f("name").trim();
		}
		if (req.f("introduce") != null) {
			me.introduce = req.f("introduce");
		}
		if ("ja".equals(req.f("language")) || "en".equals(req.f("language"))) {
			me.language = req.f("language");
		}
		for (String k : SETTING_KEYS) {
			if (req.f(k) != null) {
				me.settings.put(k, "1".equals(req.f(k).trim()) ? 1 : 0);
			}
		}
		return json(new JSONObject().put("oid", me.oid).put("name", me.name).put("introduce", me.introduce)
				.put("avatar", me.avatar).put("cover", me.cover).put("language", me.language)
				.put("setting_notification", new JSONObject(me.settings)));
	}

	String store(byte[] jpeg) {
		String name = id("i") + ".jpg";
		images.put(name, jpeg);
		return base + "/media/" + name;
	}

	List<User> ids(Set<String> set) {
		List<User> list = new ArrayList<User>();
		for (String oid : set) {
			list.add(users.get(oid));
		}
		return list;
	}

	JSONArray people(User me, List<User> list) throws JSONException {
		JSONArray a = new JSONArray();
		for (User u : list) {
			a.put(new JSONObject().put("oid", u.oid).put("name", u.name).put("avatar", u.avatar)
					.put("is_follow", me.following.contains(u.oid)).put("introduce", u.introduce));
		}
		return a;
	}

	/** A notification to u from what from did, unless u turned that kind off; its text in u's language. */
	void notify(User u, User from, int type, String setting, String obj, Group g) {
		if (u == null || u == from || u.settings.get(setting) == 0) {
			return;
		}
		boolean ja = "ja".equals(u.language);
		String title = g == null ? "" : g.title;
		String msg;
		switch (type) {
		case 1: msg = ja ? "さんが" + title + "に招待しました" : " invited you to " + title; break;
		case 2: msg = ja ? "さんがあなたの投稿に返信しました" : " replied to your post"; break;
		case 3: msg = ja ? "さんが" + title + "を更新しました" : " updated " + title; break;
		case 4: msg = ja ? "さんが" + title + "にいいねしました" : " liked " + title; break;
		case 5: msg = ja ? "さんが" + title + "に参加しました" : " joined " + title; break;
		case 6: msg = ja ? "さんがあなたの投稿をリツイートしました" : " retweeted your post"; break;
		case 7: msg = ja ? "さんがあなたの投稿にいいねしました" : " liked your post"; break;
		default: msg = ja ? "さんがあなたをフォローしました" : " followed you"; break;
		}
		Note n = new Note();
		n.oid = id("n");
		n.to = u.oid;
		n.from = from.oid;
		n.type = type;
		n.message = msg;
		n.obj = obj;
		n.groupTitle = g == null ? "" : g.title;
		n.created = now();
		notes.add(n);
	}

	// ---- posts ----

	JSONObject post(User me, Post p) throws JSONException {
		JSONObject o = new JSONObject().put("oid", p.oid).put("order", p.order).put("author", author(p.author))
				.put("content", new JSONObject().put("text", p.text).put("image", p.image))
				.put("number_like", p.likers.size()).put("number_dislike", p.dislikers.size())
				.put("total_reply", p.replies).put("total_retweet", p.retweets).put("updated_at", p.updated)
				.put("is_liked", p.likers.contains(me.oid)).put("is_dislike", p.dislikers.contains(me.oid))
				.put("parent_retweet", p.parent).put("type", p.type);
		Post parent = posts.get(p.parent);
		if (parent != null) {
			o.put("parent", post(me, parent).put("deleted", parent.deleted));
		}
		return o;
	}

	/** A post with its thread (user timelines, post detail). */
	JSONObject postWithGroup(User me, Post p) throws JSONException {
		JSONObject o = post(me, p).put("group", thread(me, groups.get(p.group)));
		if (!o.has("parent")) {
			o.put("parent", new JSONObject());
		}
		return o;
	}

	List<Post> timeline(Group g) {
		List<Post> list = new ArrayList<Post>();
		for (Post p : posts.values()) {
			if (p.group.equals(g.oid) && !p.deleted) {
				list.add(p);
			}
		}
		Collections.sort(list, new Comparator<Post>() {
			public int compare(Post a, Post b) {
				return a.order - b.order;
			}
		});
		return list;
	}

	static int indexOfPost(List<Post> list, String oid) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).oid.equals(oid)) {
				return i;
			}
		}
		return -1;
	}

	JSONArray postArray(User me, List<Post> list) throws JSONException {
		JSONArray a = new JSONArray();
		for (Post p : list) {
			a.put(post(me, p));
		}
		return a;
	}

	private Reply postRoute(User me, String id, String action, Req req) throws Exception {
		if (action.equals("user_timeline") || action.equals("user_post")) {
			User u = users.get(id);
			if (u == null) {
				return json(404, new JSONObject().put("result_code", 1001));
			}
			List<Post> mine = new ArrayList<Post>();
			for (Post p : posts.values()) {
				if (p.author.equals(u.oid) && !p.deleted && !groups.get(p.group).deleted) {
					mine.add(0, p);
				}
			}
			if (action.equals("user_post")) {
				int from = req.q("since") == null ? 0 : indexOfPost(mine, req.q("since")) + 1;
				JSONArray a = new JSONArray();
				for (Post p : page(mine, from, POST_PAGE)) {
					a.put(postWithGroup(me, p));
				}
				return json(a);
			}
			return json(new JSONObject().put("my_info", new JSONObject().put("oid", u.oid).put("avatar", u.avatar)
					.put("cover", u.cover).put("name", u.name).put("introduce", u.introduce).put("number_posts", mine.size())
					.put("number_follow", u.following.size()).put("number_followers", u.followers.size()))
					.put("joined_thread", threads(me, joined(u))).put("is_follow", me.following.contains(u.oid))
					.put("is_followed", u.following.contains(me.oid)));
		}
		if (action.equals("timeline") || action.equals("create")) {
			Group g = groups.get(id);
			if (g == null || g.deleted) {
				return code(action.equals("create") ? 404 : 200, 2001);
			}
			if (action.equals("create")) {
				Reply bad = newPost(me, g, null, 1, req);
				return bad != null ? bad : json(201, postArray(me, last(timeline(g))));
			}
			List<Post> list = timeline(g);
			List<Post> page;
			String since = req.q("since");
			String max = req.q("max");
			if (since != null) {
				page = page(list, indexOfPost(list, since) + 1, POST_PAGE);
			} else if ("down".equals(req.q("d")) && max != null) {
				int to = Math.max(0, indexOfPost(list, max));
				page = page(list, Math.max(0, to - POST_PAGE), to - Math.max(0, to - POST_PAGE));
			} else if ("down".equals(req.q("d"))) {
				page = last(list);
			} else {
				page = page(list, 0, POST_PAGE);
			}
			if ("1".equals(req.q("firsttime"))) {
				g.visited++;
			}
			return json(new JSONObject().put("group", thread(me, g)).put("data", postArray(me, page)).put("is_joined", g.members.contains(me.oid)));
		}
		Post p = posts.get(id);
		if (p == null || p.deleted || groups.get(p.group).deleted) {
			return action.equals("detail") ? code(200, 3005) : action.equals("reply") || action.equals("retweet") ? code(404, 3005)
					: action.equals("relation") || action.startsWith("users") ? json(new JSONArray()) : data(action.equals("delete") ? false : 0);
		}
		Group g = groups.get(p.group);
		if (action.equals("reply") || action.equals("retweet")) {
			boolean reply = action.equals("reply");
			if (reply && p.replies >= REPLY_LIMIT) {
				return code(400, 2015);
			}
			Reply bad = newPost(me, g, p, reply ? 2 : 3, req);
			if (bad != null) {
				return bad;
			}
			if (reply) {
				p.replies++;
			} else {
				p.retweets++;
			}
			notify(users.get(p.author), me, reply ? 2 : 6, reply ? "reply" : "retweet", p.oid, null);
			return json(postArray(me, last(timeline(g))));
		}
		if (action.equals("detail")) {
			return json(postWithGroup(me, p));
		}
		if (action.equals("relation")) {
			List<Post> list = new ArrayList<Post>();
			for (Post o : timeline(g)) {
				if (o.parent.equals(p.oid)) {
					list.add(o);
				}
			}
			return json(postArray(me, page(list, req.index(), POST_PAGE)));
		}
		if (action.equals("delete")) {
			if (!p.author.equals(me.oid) && !g.author.equals(me.oid)) {
				return data(false);
			}
			p.deleted = true;
			Post parent = posts.get(p.parent);
			if (parent != null) {
				if (p.type == 2) {
					parent.replies = Math.max(0, parent.replies - 1);
				} else if (p.type == 3) {
					parent.retweets = Math.max(0, parent.retweets - 1);
				}
			}
			return data(true);
		}
		if (action.equals("like") || action.equals("dislike")) {
			boolean like = action.equals("like");
			if (!toggle(p.likers, p.dislikers, like, me.oid)) {
				return data(0);
			}
			if (like) {
				notify(users.get(p.author), me, 7, "likes", p.oid, null);
			}
			return data(1);
		}
		return json(people(me, page(ids(action.equals("users_liked") ? p.likers : p.dislikers), req.index(), USER_PAGE)));
	}

	static List<Post> last(List<Post> list) {
		return page(list, Math.max(0, list.size() - POST_PAGE), POST_PAGE);
	}

	/** Adds a post (text and/or image part "image") to g; null when done, else the error reply. */
	private Reply newPost(User me, Group g, Post parent, int type, Req req) throws Exception {
		String text = req.f("text") == null ? "" : req.f("text");
		byte[] image = req.files.get("image");
		if (text.trim().isEmpty() && image == null) {
			return code(400, 3001);
		}
		Post p = post(me, g, text, image == null ? "" : store(image));
		p.type = type;
		p.parent = parent == null ? "" : parent.oid;
		for (String member : g.members) {
			if (!member.equals(me.oid) && (parent == null || !member.equals(parent.author))) {
				notify(users.get(member), me, 3, "thread_update", g.oid, g);
			}
		}
		return null;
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
