/*
 * Stand-in for the offer wall's ad server (not the service itself): a small in-memory server on 127.0.0.1
 * that answers the SDK as its code expects. It hands out the settings (URLs pointing back at itself, a
 * session token and its secret, the anti-fraud checklist), serves the wall's list, detail and status pages
 * (HTML whose buttons call the SDK's JS bridge, window.CyvenorJs) and the campaign JSON, and keeps per
 * device the taps, installs and rewards that the SDK reports, answering with the codes the SDK knows
 * (e012-01-006 installed through this app before, e012-01-007 installed through another app). It also
 * serves the featured app (JSON, page and close-button image), the advertiser's invitation page and
 * install ping. Requests after the settings must carry a token it issued and a valid signature.
 * start() points the SDK at it through the system property cyvenor.settingsUrl.
 */
package net.cyvenor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.welvivo.servers.Exchanges;

public final class OfferWallServer implements HttpHandler {

	/** A campaign of the catalogue. */
	public static final class Campaign {
		public final String id, appId, appName, packageName, price;
		public final int rewardForUser, rewardForMedia;
		public final boolean featured;

		Campaign(String id, String appId, String appName, String packageName, String price, int rewardForUser, int rewardForMedia, boolean featured) {
			this.id = id;
			this.appId = appId;
			this.appName = appName;
			this.packageName = packageName;
			this.price = price;
			this.rewardForUser = rewardForUser;
			this.rewardForMedia = rewardForMedia;
			this.featured = featured;
		}
	}

	private static OfferWallServer running;

	public final Map<String, Campaign> campaigns = new LinkedHashMap<String, Campaign>();
	/** Anti-fraud lists sent with the settings. */
	public final Map<String, List<String>> checklist = new LinkedHashMap<String, List<String>>();
	/** Set while the server is down for maintenance: every answer is 503. */
	public volatile boolean maintenance;

	/** "device|campaign|app" of each tap, and of each reported install (value: the app) and reward. */
	private final List<String> taps = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> installs = new ConcurrentHashMap<String, String>();
	private final List<String> rewards = Collections.synchronizedList(new ArrayList<String>());
	/** Other events: invitations, advertiser installs, error reports, as "kind|app|detail". */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	private final HttpServer server;
	private final String base;

	private OfferWallServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "offer-wall-server");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		reset();
	}

	/** Starts the server once and points the SDK's settings URL at it. */
	public static synchronized OfferWallServer start() throws IOException {
		if (running == null) {
			running = new OfferWallServer();
		}
		System.setProperty("cyvenor.settingsUrl", running.base + "settings");
		return running;
	}

	/** Back to the starting catalogue and checklist, with nothing recorded. */
	public void reset() {
		maintenance = false;
		taps.clear();
		installs.clear();
		rewards.clear();
		events.clear();
		campaigns.clear();
		add(new Campaign("C101", "A101", "Castle Builder", "com.example.castlebuilder", "0", 30, 50, true));
		add(new Campaign("C102", "A102", "Puzzle Garden", "com.example.puzzlegarden", "0", 20, 40, false));
		add(new Campaign("C103", "A103", "Star Racer", "com.example.starracer", "120", 100, 150, false));
		checklist.clear();
		checklist.put("processes", new ArrayList<String>(List.of("xposed")));
		checklist.put("executables", new ArrayList<String>(List.of("magisk")));
		checklist.put("files", new ArrayList<String>(List.of("/system/app/Superuser.apk")));
		checklist.put("packageNames", new ArrayList<String>(List.of("de.robv.android.xposed.installer", "com.saurik.substrate")));
	}

	private void add(Campaign campaign) {
		campaigns.put(campaign.id, campaign);
	}

	/** An install of the campaign's app on the device, reported through another app (the media app). */
	public void recordInstall(String device, String campaign, String app) {
		installs.put(device + "|" + campaign, app);
	}

	public List<String> taps() {
		return new ArrayList<String>(taps);
	}

	public List<String> rewards() {
		return new ArrayList<String>(rewards);
	}

	public List<String> events() {
		return new ArrayList<String>(events);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String raw = "POST".equals(exchange.getRequestMethod()) ? read(exchange.getRequestBody()) : exchange.getRequestURI().getRawQuery();
			Map<String, String> p = Exchanges.params(raw);
			String path = exchange.getRequestURI().getPath().substring(1);
			if (maintenance) {
				answer(exchange, 503, "text/plain", "maintenance");
			} else if (path.equals("settings")) {
				answer(exchange, 200, "application/json", settings(p));
			} else if (path.equals("close.png")) {
				// Not image/png: the JVM's URL.getContent() would decode an image itself, where Android's hands over the stream.
				Exchanges.answer(exchange, 200, "application/octet-stream", closeButton());
			} else if (path.equals("track")) {
				events.add("invitation|" + p.get("said") + "|" + device(p));
				answer(exchange, 200, "text/html", page("Welcome", "<p>Thank you for accepting the invitation.</p>"));
			} else if (!signed(raw == null ? "" : raw, p)) {
				answer(exchange, 403, "text/plain", "e001-00-001");
			} else {
				route(exchange, path, p);
			}
		} catch (Exception e) {
			answer(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	private void route(HttpExchange exchange, String path, Map<String, String> p) throws Exception {
		String device = device(p), app = p.get("said");
		Campaign campaign = campaigns.get(String.valueOf(p.get("campaign")));
		String key = campaign == null ? "" : device + "|" + campaign.id;
		if (path.equals("list")) {
			StringBuilder rows = new StringBuilder();
			for (Campaign c : campaigns.values()) {
				rows.append(row(c, p));
			}
			answer(exchange, 200, "text/html", page("Offers", rows + menu(p)));
		} else if (path.equals("detail") && campaign != null) {
			answer(exchange, 200, "application/json", new JSONObject().put("appId", campaign.appId).put("campaign", campaign.id)
					.put("appName", campaign.appName).put("packageName", campaign.packageName).put("price", campaign.price)
					.put("rewardEndUser", campaign.rewardForUser).put("sdkFlag", 0).toString());
		} else if (path.equals("detail")) {
			StringBuilder rows = new StringBuilder();
			for (Campaign c : campaigns.values()) {
				if (c.appId.equals(p.get("aid"))) {
					rows.append(row(c, p));
				}
			}
			answer(exchange, rows.length() == 0 ? 404 : 200, "text/html", page("Offer", rows + menu(p)));
		} else if (path.equals("tap")) {
			if (campaign == null || !campaign.appId.equals(p.get("aid"))) {
				answer(exchange, 200, "text/plain", "e012-01-001");
			} else {
				taps.add(key + "|" + app);
				answer(exchange, 200, "text/plain", "OK");
			}
		} else if (path.equals("install")) {
			String via = campaign == null ? null : installs.get(key);
			String code = campaign == null ? "e012-01-001" : via != null ? (via.equals(app) ? "e012-01-006" : "e012-01-007")
					: !taps.contains(key + "|" + app) ? "e012-01-002" : "OK";
			if (code.equals("OK")) {
				installs.put(key, app);
			}
			answer(exchange, 200, "text/plain", code);
		} else if (path.equals("reward")) {
			String via = campaign == null ? null : installs.get(key);
			String code = via == null ? "e012-01-003:0:0" : !via.equals(app) ? "e012-01-007:0:0"
					: rewards.contains(key + "|" + app) ? "e012-01-006:0:0" : "OK:" + campaign.rewardForMedia + ":" + campaign.rewardForUser;
			if (code.startsWith("OK")) {
				rewards.add(key + "|" + app);
			}
			answer(exchange, 200, "text/plain", code);
		} else if (path.equals("error")) {
			events.add("error|" + app + "|" + p.get("tag") + " " + p.get("message"));
			answer(exchange, 200, "text/plain", "OK");
		} else if (path.equals("status")) {
			StringBuilder rows = new StringBuilder();
			for (Campaign c : campaigns.values()) {
				String k = device + "|" + c.id;
				String state = rewards.contains(k + "|" + app) ? "rewarded" : installs.containsKey(k) ? "installed"
						: taps.contains(k + "|" + app) ? "tapped" : null;
				if (state != null) {
					rows.append("<li>").append(html(c.appName)).append(": ").append(state).append("</li>");
				}
			}
			answer(exchange, 200, "text/html", page("Status", "<ul>" + rows + "</ul>"
					+ "<button onclick=\"CyvenorJs.confirmOfferResultAll();location.reload()\">Confirm</button>"
					+ "<button onclick=\"CyvenorJs.finish()\">Close</button>"));
		} else if (path.equals("featured")) {
			JSONArray offers = new JSONArray();
			for (Campaign c : campaigns.values()) {
				if (c.featured) {
					offers.put(new JSONObject().put("package_name", c.packageName).put("close_button_url", base + "close.png")
							.put("url", base + "featured/page?campaign=" + c.id + "&cuid=" + enc(p.get("cuid")) + "&scn=" + enc(p.get("scn"))));
				}
			}
			answer(exchange, 200, "application/json", new JSONObject().put("result", "OK").put("offers", offers).toString());
		} else if (path.equals("featured/page") && campaign != null) {
			answer(exchange, 200, "text/html", page(campaign.appName, row(campaign, p)));
		} else if (path.equals("advert/install")) {
			events.add("advertInstall|" + app + "|" + p.get("aid"));
			answer(exchange, 200, "text/plain", "OK");
		} else {
			answer(exchange, 404, "text/plain", "not found: " + path);
		}
	}

	private String settings(Map<String, String> p) throws Exception {
		if (empty(p.get("said")) || empty(p.get("userIdentifier"))) {
			return new JSONObject().put("result", "NG").put("message", "said and userIdentifier are required").toString();
		}
		String token = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
		tokens.put(token, secret);
		JSONObject urls = new JSONObject();
		String[][] pages = { { "listView", "list" }, { "detailView", "detail" }, { "reportTap", "tap" }, { "reportInstall", "install" },
				{ "getReward", "reward" }, { "reportError", "error" }, { "viewStatus", "status" }, { "featuredApp", "featured" },
				{ "advertTrack", "track" }, { "advertReportInstall", "advert/install" } };
		for (String[] page : pages) {
			urls.put(page[0], base + page[1]);
		}
		JSONObject settings = new JSONObject().put("webViewTimeOut", "30000").put("sendNotifyTimeLimit", String.valueOf(7 * 24 * 3600 * 1000L))
				.put("maxRetryPreload", "3").put("checkVersionInterval", String.valueOf(24 * 3600 * 1000L))
				.put("trackNoConnectSleepBase", "60000").put("trackNoConnectSleepMult", "2").put("trackExceptionSleep", "60000");
		JSONObject strings = new JSONObject();
		String[][] texts = { { "optionConfirm", "Confirm offer results" }, { "optionRefresh", "Refresh" }, { "optionPrevious", "Previous" },
				{ "optionFinish", "Finish and back" }, { "timeOut", "Loading timed out" }, { "waitingMessage", "Please wait a few seconds" },
				{ "deviceInfoError", "This device cannot use the offers" }, { "noNetworkError", "Offers need a network connection" },
				{ "serverConnectionError", "Could not reach the offers. Please try again later." }, { "loadingMessage", "Loading..." },
				{ "webviewErrorTimeOut", "No network available" }, { "webviewErrorMaintenance", "The offers are under maintenance" },
				{ "newVersionAvailable", "A new version of the offer SDK is available" } };
		for (String[] text : texts) {
			strings.put(text[0], text[1]);
		}
		JSONObject lists = new JSONObject();
		for (Map.Entry<String, List<String>> list : checklist.entrySet()) {
			lists.put(list.getKey(), new JSONArray(list.getValue()));
		}
		String expire = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600 * 1000L));
		return new JSONObject().put("result", "OK").put("message", "").put("expire", expire).put("urls", urls).put("settings", settings)
				.put("strings", strings).put("checklist", lists).put("latestVersion", "2.1.2").put("token", token)
				.put("tokenSecret", secret).toString();
	}

	/** The query up to "&sig=" signed with the secret of the token it carries (HMAC-SHA256, hex). */
	private boolean signed(String raw, Map<String, String> p) throws Exception {
		int at = raw.lastIndexOf("&sig=");
		String secret = p.get("token") == null ? null : tokens.get(p.get("token"));
		if (at < 0 || secret == null) {
			return false;
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(raw.substring(0, at).getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString().equals(raw.substring(at + 5));
	}

	private String row(Campaign c, Map<String, String> p) {
		String args = js(c.id) + "," + js(c.appId) + "," + js(p.get("cuid")) + "," + js(p.get("scn"));
		return "<div class=\"offer\"><b>" + html(c.appName) + "</b> " + c.rewardForUser + " points"
				+ (c.price.equals("0") ? "" : " (paid app)")
				+ " <button onclick=\"CyvenorJs.showCampaign(" + js(c.appId) + "," + js(p.get("cuid")) + "," + js(p.get("scn")) + ")\">Details</button>"
				+ " <button onclick=\"CyvenorJs.jumpMarket(" + args + ")\">Install</button></div>";
	}

	private static String menu(Map<String, String> p) {
		return "<p><button onclick=\"CyvenorJs.confirmOfferResultAll()\">Confirm</button>"
				+ " <button onclick=\"CyvenorJs.showStatus()\">Status</button>"
				+ " <button onclick=\"CyvenorJs.finish()\">Close</button></p>";
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body><h1>"
				+ html(title) + "</h1>" + body + "</body></html>";
	}

	private static byte[] closeButton() throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x44, 0x44, 0x44));
		g.fillOval(0, 0, 47, 47);
		g.setColor(Color.WHITE);
		g.setStroke(new BasicStroke(5));
		g.drawLine(15, 15, 32, 32);
		g.drawLine(32, 15, 15, 32);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String device(Map<String, String> p) {
		return String.valueOf(p.get("androidId"));
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static String html(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String js(String s) {
		return "'" + html(String.valueOf(s == null ? "" : s).replace("\\", "\\\\").replace("'", "\\'")) + "'";
	}

	private static String enc(String s) throws Exception {
		return java.net.URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	private static String read(InputStream in) throws IOException {
		return new String(in.readAllBytes(), "UTF-8");
	}

	private static void answer(HttpExchange exchange, int code, String type, String body) throws IOException {
		Exchanges.answer(exchange, code, type + "; charset=utf-8", body.getBytes("UTF-8"));
	}
}
