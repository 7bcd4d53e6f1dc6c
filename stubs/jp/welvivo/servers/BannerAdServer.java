/*
 * Plain stand-in for the banner ad server that jp.co.cyberagent.AMoAdView asks (not the ad service): in memory, on a
 * free port of this machine; start() points AMoAdView at it through the system property amoad.server.
 *   GET /ad?sid=S[&orientation=landscape]  the spot's next banner in turn, {"src":..,"href":..[,"alter":{"src":..}]},
 *                                          or {} when the spot has no ads
 *   GET /image?sid=S&n=N&w=W&h=H           the banner's image: a W x H PNG in the banner's colour
 *   GET /click?sid=S&n=N                   the landing page; counts the click
 */
package jp.welvivo.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class BannerAdServer {

	/** The colours of a spot's banners, shown in turn. */
	private static final int[] COLOURS = { 0xFFE65100, 0xFF1565C0 };

	private final HttpServer server;
	private final String base;
	/** Spot id to the number of banners served so far; spots not here have no ads. */
	private final Map<String, Integer> served = new HashMap<String, Integer>();
	/** "sid/n" to the number of clicks. */
	public final Map<String, Integer> clicks = new HashMap<String, Integer>();

	/** Starts the server with ads for the given spots and points AMoAdView at it. */
	public static BannerAdServer start(String... spots) throws IOException {
		BannerAdServer server = new BannerAdServer(spots);
		System.setProperty("amoad.server", server.base);
		System.out.println("banner ad server " + server.base);
		return server;
	}

	private BannerAdServer(String... spots) throws IOException {
		for (String spot : spots) {
			served.put(spot, 0);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("amoad.server");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = Exchanges.query(exchange);
		String path = exchange.getRequestURI().getPath();
		String sid = q.get("sid");
		if (path.equals("/ad")) {
			String answer = "{}";
			if (served.containsKey(sid)) {
				int n = served.get(sid) % COLOURS.length;
				served.put(sid, served.get(sid) + 1);
				String ad = "sid=" + sid + "&n=" + n;
				answer = "{\"src\":\"" + base + "/image?" + ad + "&w=320&h=50\",\"href\":\"" + base + "/click?" + ad + "\"";
				if ("landscape".equals(q.get("orientation"))) {
					answer += ",\"alter\":{\"src\":\"" + base + "/image?" + ad + "&w=640&h=50\"}";
				}
				answer += "}";
			}
			Exchanges.answer(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/image") && served.containsKey(sid)) {
			BufferedImage image = new BufferedImage(Integer.parseInt(q.get("w")), Integer.parseInt(q.get("h")), BufferedImage.TYPE_INT_ARGB);
			int colour = COLOURS[Integer.parseInt(q.get("n")) % COLOURS.length];
			for (int x = 0; x < image.getWidth(); x++) {
				for (int y = 0; y < image.getHeight(); y++) {
					image.setRGB(x, y, colour);
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			Exchanges.answer(exchange, 200, "image/png", png.toByteArray());
		} else if (path.equals("/click") && served.containsKey(sid)) {
			clicks.merge(sid + "/" + q.get("n"), 1, Integer::sum);
			Exchanges.answer(exchange, 200, "text/html", ("<html><body>Banner " + q.get("n") + " of " + sid + "</body></html>").getBytes(StandardCharsets.UTF_8));
		} else {
			Exchanges.answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
}
