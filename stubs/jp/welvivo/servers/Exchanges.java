/*
 * What the replacement servers in stubs/ share: a request's parameters (a query string or a form body) and an answer.
 */
package jp.welvivo.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Exchanges {

	private Exchanges() {
	}

	/** The request's query parameters, decoded. */
	public static Map<String, String> query(HttpExchange exchange) {
		return params(exchange.getRequestURI().getRawQuery());
	}

	/** The decoded parameters of "a=1&b=2" (a query string or a form body); null gives none. */
	public static Map<String, String> params(String raw) {
		Map<String, String> params = new HashMap<String, String>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	public static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
