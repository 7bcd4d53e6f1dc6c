/*
 * Replacement ad server for the icon ad SDK (jp.co.imobile.android), a plain stand-in for its ad network: in
 * memory, on a free port of this machine, it answers a spot's delivery setting, its icon ads in turn, their
 * images, and a touched ad's link. start() points the SDK at it through the system property imobile.server.
 */
package jp.co.imobile.server;

import static jp.welvivo.servers.Exchanges.answer;
import static jp.welvivo.servers.Exchanges.query;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IconAdServer {

	/** The publisher and media the app's manifest and calls give; SPOT has ads, EMPTY_SPOT none. */
	public static final int PUBLISHER = 1000;
	public static final int MEDIA = 2000;
	public static final int SPOT = 3000;
	public static final int EMPTY_SPOT = 3001;
	/** The house ad, shown while its game is not installed. */
	public static final int HOUSE_AD = 901;
	public static final String HOUSE_AD_PACKAGE = "jp.welvivo.newgame";

	private static final String[] TITLES = { "Castle Guard", "Dragon Road", "Sky Fleet", "Gem Miner", "Rune Quest", "Farm Story" };

	/** The ads touched, by id, in order. */
	public static final List<Integer> clicks = new ArrayList<Integer>();
	private static final Map<Integer, Integer> next = new HashMap<Integer, Integer>();
	private static HttpServer server;
	private static String base;

	public static synchronized String start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			base = "http://127.0.0.1:" + server.getAddress().getPort();
			server.createContext("/setting", exchange -> json(exchange, IconAdServer::setting));
			server.createContext("/ads", exchange -> json(exchange, IconAdServer::ads));
			server.createContext("/image/", IconAdServer::image);
			server.createContext("/click/", IconAdServer::click);
			server.start();
		}
		System.setProperty("imobile.server", base);
		return base;
	}

	private interface JsonHandler {
		void handle(HttpExchange exchange) throws IOException, JSONException;
	}

	private static void json(HttpExchange exchange, JsonHandler handler) throws IOException {
		try {
			handler.handle(exchange);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** A spot's delivery setting: one house ad in four slots, ads change every 10 s with a fade. */
	private static void setting(HttpExchange exchange) throws IOException, JSONException {
		Map<String, String> q = query(exchange);
		int spot = spot(q);
		if (spot < 0) {
			answer(exchange, 404, "text/plain", "unknown spot".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JSONObject setting = new JSONObject().put("id", spot).put("houseAd", spot == SPOT).put("houseAdRate", 25).put("interval", 10)
				.put("animation", "FADE").put("refresh", true);
		JSONArray houseAds = new JSONArray();
		JSONArray groups = new JSONArray();
		if (spot == SPOT) {
			houseAds.put(ad(HOUSE_AD, "New from us", spot, false).put("cg", 1));
			groups.put(new JSONObject().put("id", 1).put("cns", new JSONArray().put(new JSONObject().put("oat", 2).put("ct", 1).put("nm", HOUSE_AD_PACKAGE))));
		}
		answer(exchange, 200, "application/json", setting.put("houseAds", houseAds).put("conditionGroups", groups).toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The spot's next count ads, in turn ("[TEST] " titles for test requests). */
	private static void ads(HttpExchange exchange) throws IOException, JSONException {
		Map<String, String> q = query(exchange);
		int spot = spot(q);
		if (spot < 0) {
			answer(exchange, 404, "text/plain", "unknown spot".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JSONArray ads = new JSONArray();
		if (spot == SPOT) {
			int count = Integer.parseInt(q.get("count"));
			synchronized (next) {
				int first = next.getOrDefault(spot, 0);
				for (int i = 0; i < count; i++) {
					int index = (first + i) % TITLES.length;
					ads.put(ad(101 + index, TITLES[index], spot, "1".equals(q.get("test"))));
				}
				next.put(spot, (first + count) % TITLES.length);
			}
		}
		answer(exchange, 200, "application/json", new JSONObject().put("ads", ads).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject ad(int id, String title, int spot, boolean test) throws JSONException {
		return new JSONObject().put("id", id).put("title", test ? "[TEST] " + title : title).put("url", base + "/click/" + id + "?asid=" + spot)
				.put("image", base + "/image/" + id + ".png").put("w", 57).put("h", 57);
	}

	/** An ad's icon: a square in a colour of its own, with a white frame. */
	private static void image(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/image/".length());
		int id = Integer.parseInt(name.substring(0, name.indexOf('.')));
		BufferedImage icon = new BufferedImage(57, 57, BufferedImage.TYPE_INT_RGB);
		Graphics g = icon.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 57, 57);
		g.setColor(Color.getHSBColor((id * 0.17f) % 1f, 0.7f, 0.9f));
		g.fillRect(4, 4, 49, 49);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(icon, "png", png);
		answer(exchange, 200, "image/png", png.toByteArray());
	}

	/** A touched ad: counted, then on to its game's store page. */
	private static void click(HttpExchange exchange) throws IOException {
		int id = Integer.parseInt(exchange.getRequestURI().getPath().substring("/click/".length()));
		synchronized (clicks) {
			clicks.add(id);
		}
		String game = id == HOUSE_AD ? HOUSE_AD_PACKAGE : "com.example." + TITLES[(id - 101) % TITLES.length].replace(" ", "").toLowerCase();
		exchange.getResponseHeaders().set("Location", "market://details?id=" + game);
		answer(exchange, 302, "text/plain", new byte[0]);
	}

	/** The spot the request names, or -1 when the publisher, media or spot is unknown. */
	private static int spot(Map<String, String> q) {
		int spot = q.containsKey("asid") ? Integer.parseInt(q.get("asid")) : -1;
		return String.valueOf(PUBLISHER).equals(q.get("pid")) && String.valueOf(MEDIA).equals(q.get("mid")) && (spot == SPOT || spot == EMPTY_SPOT) ? spot : -1;
	}
}
