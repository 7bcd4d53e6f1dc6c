/*
 * Replacement for the Parse push backend, in memory on a free port of this machine (start() points the
 * com.parse stand-in at it through the system property parse.server). Each /1/ call must carry the app's
 * X-Parse-Application-Id and X-Parse-Client-Key (else 401).
 *   POST /1/classes/_Installation {installationId, channels, ...} creates (201) or updates (200) it;
 *   GET /1/push/pending?installationId= answers {"results":[{channel, data}]} and empties that queue;
 *   GET /files/NAME serves a stored file (banner.png: a plain placeholder image for banner pushes).
 * push() queues a push for every installation subscribed to the channel, as the Parse console does.
 */
package jp.welvivo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.welvivo.servers.Exchanges;

public class ParseServer {

	private static HttpServer server;
	private static String appId;
	private static String clientKey;
	/** installationId → the installation as last saved (with its objectId). */
	public static final Map<String, JSONObject> installations = new ConcurrentHashMap<String, JSONObject>();
	private static final Map<String, List<JSONObject>> queues = new ConcurrentHashMap<String, List<JSONObject>>();
	private static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	public static synchronized void start(String appId, String clientKey) throws IOException {
		ParseServer.appId = appId;
		ParseServer.clientKey = clientKey;
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", ParseServer::handle);
			server.start();
			BufferedImage banner = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = banner.createGraphics();
			g.setColor(new Color(0x1565C0));
			g.fillRect(0, 0, 320, 160);
			g.setColor(new Color(0xFFC107));
			g.fillOval(110, 30, 100, 100);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(banner, "png", png);
			files.put("banner.png", png.toByteArray());
		}
		System.setProperty("parse.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/1/");
	}

	public static String fileUrl(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
	}

	/** Queues data (a JSON object) for each installation subscribed to channel; answers how many. */
	public static int push(String channel, String data) throws Exception {
		int count = 0;
		for (JSONObject installation : installations.values()) {
			JSONArray channels = installation.optJSONArray("channels");
			for (int i = 0; channels != null && i < channels.length(); i++) {
				if (channels.getString(i).equals(channel)) {
					List<JSONObject> queue = queue(installation.getString("installationId"));
					synchronized (queue) {
						queue.add(new JSONObject().put("channel", channel).put("data", new JSONObject(data)));
					}
					count++;
					break;
				}
			}
		}
		return count;
	}

	private static synchronized List<JSONObject> queue(String installationId) {
		List<JSONObject> queue = queues.get(installationId);
		if (queue == null) {
			queues.put(installationId, queue = new ArrayList<JSONObject>());
		}
		return queue;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
				Exchanges.answer(exchange, 200, "image/png", files.get(path.substring(7)));
			} else if (!path.startsWith("/1/")) {
				answer(exchange, 404, "{\"error\":\"not found\"}");
			} else if (!appId.equals(exchange.getRequestHeaders().getFirst("X-Parse-Application-Id"))
					|| !clientKey.equals(exchange.getRequestHeaders().getFirst("X-Parse-Client-Key"))) {
				answer(exchange, 401, "{\"error\":\"unauthorized\"}");
			} else if (path.equals("/1/classes/_Installation") && exchange.getRequestMethod().equals("POST")) {
				JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String id = body.getString("installationId");
				JSONObject old = installations.get(id);
				body.put("objectId", old != null ? old.getString("objectId") : Integer.toHexString(id.hashCode()));
				installations.put(id, body);
				answer(exchange, old != null ? 200 : 201, new JSONObject().put("objectId", body.getString("objectId")).toString());
			} else if (path.equals("/1/push/pending") && exchange.getRequestMethod().equals("GET")) {
				String query = exchange.getRequestURI().getQuery();
				List<JSONObject> queue = queue(query != null ? query.replace("installationId=", "") : "");
				JSONArray results;
				synchronized (queue) {
					results = new JSONArray(queue);
					queue.clear();
				}
				answer(exchange, 200, new JSONObject().put("results", results).toString());
			} else {
				answer(exchange, 404, "{\"error\":\"not found\"}");
			}
		} catch (Exception e) {
			answer(exchange, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
		}
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		Exchanges.answer(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}
}
