/*
 * Replacement ad server for the ad list SDK (net.talterel.sdk), a plain stand-in for the ad network: it serves
 * the ad list XML page by page, the icons, the impression beacon and the conversion answers, in memory, on a
 * free port of this machine. start() points the SDK at it through the system property adc.server.
 */
package net.talterel.server;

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
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;


public class AdListServer {

	/** The media site id and key that the app's manifest gives (ADC_MEDIA_SITE_ID, ADC_MEDIA_SITE_KEY). */
	public static final String SITE_ID = "1001";
	public static final String SITE_KEY = "adlistkey";
	/** Ads whose store must be installed on the device before the SDK shows them. */
	public static final String STORE_PACKAGE = "com.android.vending";
	public static final int AD_COUNT = 12;

	public static final List<String> impressions = new ArrayList<String>();
	public static final List<String> conversions = new ArrayList<String>();
	private static final Set<String> converted = new HashSet<String>();
	private static HttpServer server;
	private static String base;

	public static synchronized String start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			base = "http://127.0.0.1:" + server.getAddress().getPort();
			server.createContext("/ad/p/txt", AdListServer::list);
			server.createContext("/ad/p/cv", AdListServer::conversion);
			server.createContext("/imp", exchange -> {
				impressions.add(query(exchange).get("article"));
				answer(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
			});
			server.createContext("/icon/", AdListServer::icon);
			server.start();
		}
		System.setProperty("adc.server", base);
		return base;
	}


	private static String packageOf(int n) {
		return "com.example.adgame" + n;
	}

	private static int pointOf(int n) {
		return 10 * n;
	}

	/** One page of the ad list: _count ads from page _page, for the known site only. */
	private static void list(HttpExchange exchange) throws IOException {
		Map<String, String> q = query(exchange);
		if (!SITE_ID.equals(q.get("_site"))) {
			answer(exchange, 403, "text/plain", "unknown site".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int count = Integer.parseInt(q.get("_count"));
		int first = (Integer.parseInt(q.get("_page")) - 1) * count + 1;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ads>");
		for (int n = first; n < first + count && n <= AD_COUNT; n++) {
			xml.append("<ad><article_id>").append(n).append("</article_id><app_id>").append(100 + n)
					.append("</app_id><title>Ad Game ").append(n).append("</title><description>A game to try, number ").append(n)
					.append("</description><detail>Install and start it once.</detail><cv_condition>Start the app once</cv_condition>")
					.append("<link_url>market://details?id=").append(packageOf(n)).append("</link_url><display_url>Google Play</display_url>")
					.append("<image_icon_72>").append(base).append("/icon/").append(n).append(".png</image_icon_72><type>0</type>")
					.append("<app_searcher>").append(packageOf(n)).append("</app_searcher>")
					.append(n % 4 == 0 ? "<store_app_searcher>" + STORE_PACKAGE + "</store_app_searcher>" : "")
					.append("<reward>").append(n).append("</reward><point>").append(pointOf(n)).append("</point>")
					.append("<category>Games</category><category_id>6</category_id>")
					.append("<beacon_url>").append(base).append("/imp?article=").append(n).append("</beacon_url>")
					.append("<price>").append(n % 3 == 0 ? 120 : 0).append("</price><price_old>0</price_old>")
					.append("<no_send_cv>0</no_send_cv></ad>");
		}
		xml.append("</ads>");
		answer(exchange, 200, "text/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A conversion counts when its checksum is right; the ad's points are granted once a device. */
	private static void conversion(HttpExchange exchange) throws IOException {
		Map<String, String> q = query(exchange);
		String article = q.get("_article");
		String check = md5("e56" + q.get("_site") + article + q.get("_euid") + q.get("_reuid") + SITE_KEY + "8ac");
		String body;
		if (!SITE_ID.equals(q.get("_site")) || !SITE_KEY.equals(q.get("_site_key")) || !check.equals(q.get("_check"))) {
			body = "STATUS: 0\n";
		} else {
			boolean again = !converted.add(q.get("_euid") + "/" + article);
			conversions.add(article);
			body = "STATUS: 1\nPOINT: " + (again ? 0 : pointOf(Integer.parseInt(article))) + "\nRES_AGAIN: " + (again ? 1 : 0) + "\n";
		}
		answer(exchange, 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void icon(HttpExchange exchange) throws IOException {
		BufferedImage image = new BufferedImage(72, 72, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(new Color(0x3F51B5));
		g.fillRect(0, 0, 72, 72);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		answer(exchange, 200, "image/png", png.toByteArray());
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
