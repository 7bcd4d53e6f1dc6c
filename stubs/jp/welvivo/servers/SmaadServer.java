/*
 * Plain stand-in for the conversion tracking host that jp.ralravex.smaad names (ad.smaad.jp; not the service):
 * in memory, on a free port of this machine; start() makes it the JVM's HTTP proxy (http.proxyHost/Port), so
 * the code's plain-http requests to that host reach it (it answers only for that host).
 *   GET /ping/didconversion?mi=&pk=           "1" when the device (mi, not "0") has converted, else "0"
 *   GET /ping/referrer?affid=&v=&uu=[&mi=]    records the conversion of the device and the uuid
 *   GET /pingFromAppliRdr.php?appid=&s=&pkid=&cus=&cuh=&uu=[&mi=]  records it, redirects to cus://cuh
 *   GET /ltvFromAppli.php?report=&uu=&cnt=    records the report: "1", or "2" when the uuid never converted
 */
package jp.welvivo.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SmaadServer {

	private static final String HOST = "ad.smaad.jp";

	private final HttpServer server;
	private final Set<String> convertedDevices = new HashSet<String>();
	private final Set<String> convertedUsers = new HashSet<String>();
	/** Each request received, as path?query. */
	public final List<String> requests = new ArrayList<String>();

	/** Starts the server and makes it the JVM's HTTP proxy. */
	public static SmaadServer start() throws IOException {
		SmaadServer smaad = new SmaadServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(smaad.server.getAddress().getPort()));
		System.out.println("smaad server 127.0.0.1:" + smaad.server.getAddress().getPort());
		return smaad;
	}

	private SmaadServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		String path = exchange.getRequestURI().getPath();
		String raw = exchange.getRequestURI().getRawQuery();
		Map<String, String> q = Exchanges.params(raw);
		if (host == null || !host.split(":")[0].equals(HOST)) {
			Exchanges.answer(exchange, 404, "text/plain", "unknown host".getBytes(StandardCharsets.UTF_8));
			return;
		}
		requests.add(path + "?" + raw);
		System.out.println("smaad " + path + "?" + raw);
		String answer;
		if (path.equals("/ping/didconversion")) {
			answer = convertedDevices.contains(q.get("mi")) ? "1" : "0";
		} else if (path.equals("/ping/referrer") || path.equals("/pingFromAppliRdr.php")) {
			String mi = q.get("mi");
			if (mi != null && !mi.equals("0")) {
				convertedDevices.add(mi);
			}
			if (q.get("uu") != null) {
				convertedUsers.add(q.get("uu"));
			}
			if (path.equals("/pingFromAppliRdr.php")) {
				exchange.getResponseHeaders().set("Location", q.get("cus") + "://" + q.get("cuh"));
				exchange.sendResponseHeaders(302, -1);
				exchange.close();
				return;
			}
			answer = "OK";
		} else if (path.equals("/ltvFromAppli.php")) {
			answer = convertedUsers.contains(q.get("uu")) ? "1" : "2";
		} else {
			Exchanges.answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Exchanges.answer(exchange, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
	}
}
