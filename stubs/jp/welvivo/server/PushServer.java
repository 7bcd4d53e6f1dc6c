/*
 * Replacement for the push SDK's registration server (jp.welvivo.pushsdk), in memory on a free port of
 * this machine: GET /settings answers the register base URL ({"url": base}); POST <base>/android with
 * uuid, reg_id and lang keeps the device and answers 201 (400 without uuid or reg_id). push() sends a
 * title and message to a registered device through the GCM stand-in, as the operator's server would.
 */
package jp.welvivo.server;

import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import jp.welvivo.servers.Exchanges;

public class PushServer {

	private static HttpServer server;

	/** uuid → {reg_id, lang} of each registered device. */
	public static final Map<String, Map<String, String>> devices = new ConcurrentHashMap<String, Map<String, String>>();

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", PushServer::handle);
		server.start();
	}

	/** The settings URL the game passes to PushUnity.registerPushWithSettingUrl. */
	public static String settingsUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/settings";
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/settings") && exchange.getRequestMethod().equals("GET")) {
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/register";
			answer(exchange, 200, "{\"url\":" + JSONObject.quote(base) + "}");
		} else if (path.equals("/register/android") && exchange.getRequestMethod().equals("POST")) {
			Map<String, String> form = Exchanges.params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String uuid = form.get("uuid"), regId = form.get("reg_id");
			if (uuid == null || uuid.isEmpty() || regId == null || regId.isEmpty()) {
				answer(exchange, 400, "{\"error\":\"uuid and reg_id are required\"}");
				return;
			}
			devices.put(uuid, form);
			answer(exchange, 201, "{\"uuid\":" + JSONObject.quote(uuid) + "}");
		} else {
			answer(exchange, 404, "{\"error\":\"not found\"}");
		}
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		Exchanges.answer(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends {"title","message"} to the device registered under uuid; false if it is not registered. */
	public static boolean push(String uuid, String title, String message) throws Exception {
		Map<String, String> device = devices.get(uuid);
		if (device == null) {
			return false;
		}
		Bundle data = new Bundle();
		data.putString("jp.welvivo.pushsdk", new JSONObject().put("title", title).put("message", message).toString());
		return GcmCloud.send(device.get("reg_id"), data);
	}
}
