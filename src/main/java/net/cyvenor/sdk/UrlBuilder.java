/*
 * Every request goes through query, which assembles the form-encoded parameters and optional
 * signature, and then through call, which opens the connection. For a GET, buildUrl merges the
 * URL's own query with the parameters. For a POST, the parameters become the form body and the URL
 * is sent as given. call makes as many attempts as it is asked for, one by default, repeating
 * after an I/O failure but giving up at once on a connect timeout.
 */
package net.cyvenor.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.cyvenor.util.DeviceInfoException;
import net.cyvenor.util.ServerConnectionException;
import net.cyvenor.util.ServerMaintenanceException;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds the URLs of the offer wall's server and talks to it over HTTP.
 * <p>
 * The two flags of each call: withDevice adds the app's and the device's parameters (client, app, device
 * and carrier ids, mode, SDK version); withToken adds the session token from the settings and signs the
 * query with the token secret (HMAC-SHA256, parameter sig, last).
 * <p>
 * A 503 answer throws ServerMaintenanceException, any other answer than 200 ServerConnectionException; a
 * connection that times out throws ConnectTimeoutException. Messages are plain text: reading a string of
 * the settings here could start the settings' own fetch again.
 */
final class UrlBuilder {

	/**
	 * Both timeouts are in milliseconds, so each is 30 seconds.
	 */
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 30000;

	protected String fetch(String url, List<NameValuePair> params, boolean withDevice, boolean withToken) throws Exception {
		// Defaults: 30-second timeouts and a single attempt.
		return fetch(url, params, withDevice, withToken, CONNECT_TIMEOUT, READ_TIMEOUT, 1);
	}

	protected String fetch(String url, List<NameValuePair> params, boolean withDevice, boolean withToken,
			int connectTimeout, int readTimeout, int retries) throws Exception {
		// A GET has no body, so every parameter ends up in the URL.
		return call("GET", buildUrl(url, params, withDevice, withToken), null, connectTimeout, readTimeout, retries);
	}

	protected String fetchContent(String url, List<NameValuePair> params, boolean withDevice, boolean withToken) throws Exception {
		return fetch(url, params, withDevice, withToken);
	}

	/** POSTs the parameters as a form and returns the answer's body. */
	protected String request(String url, List<NameValuePair> params, boolean withDevice, boolean withToken) throws Exception {
		if (url == null) {
			throw new ServerConnectionException("No URL for this page in the settings");
		}
		// The query starts empty here, so any query already in url stays in the URL and is outside
		// the signature, while the parameters travel in the body.
		return call("POST", url, query("", params, withDevice, withToken), CONNECT_TIMEOUT, READ_TIMEOUT, 1);
	}

	/** POSTs the parameters; only a failure matters. */
	protected void send(String url, List<NameValuePair> params, boolean withDevice, boolean withToken) throws Exception {
		// The answer's body is discarded.
		request(url, params, withDevice, withToken);
	}

	/** The URL of the page that the settings name pageKey, with the parameters. */
	protected String build(String pageKey, ArrayList<NameValuePair> params, boolean withDevice, boolean withToken)
			throws ServerConnectionException, DeviceInfoException {
		// getUrl may yield null, which buildUrl turns into ServerConnectionException.
		return buildUrl(SettingsLoader.getUrl(pageKey), params, withDevice, withToken);
	}

	protected String buildUrl(String url, List<NameValuePair> params, boolean withDevice, boolean withToken)
			throws ServerConnectionException, DeviceInfoException {
		if (url == null) {
			throw new ServerConnectionException("No URL for this page in the settings");
		}
		int at = url.indexOf('?');
		String query = query(at < 0 ? "" : url.substring(at + 1), params, withDevice, withToken);
		return (at < 0 ? url : url.substring(0, at)) + (query.length() == 0 ? "" : "?" + query);
	}

	/** The URL's own query (given), then the parameters; the signature covers both. */
	private String query(String given, List<NameValuePair> params, boolean withDevice, boolean withToken)
			throws ServerConnectionException, DeviceInfoException {
		List<NameValuePair> all = new ArrayList<NameValuePair>();
		// Null params is allowed and simply adds nothing.
		if (params != null) {
			all.addAll(params);
		}
		if (withDevice) {
			all.add(new BasicNameValuePair("client", Factory.getClientId()));
			all.add(new BasicNameValuePair(Const.SAID_KEY, Factory.getAppId()));
			all.add(new BasicNameValuePair("deviceId", Factory.getDeviceId()));
			all.add(new BasicNameValuePair("subscriberId", Factory.getSubscriberId()));
			all.add(new BasicNameValuePair("androidId", Factory.getAndroidId()));
			all.add(new BasicNameValuePair("networkOperator", Factory.getNetworkOperator()));
			all.add(new BasicNameValuePair("networkOperatorName", Factory.getNetworkOperatorName()));
			all.add(new BasicNameValuePair("simOperator", Factory.getSimOperator()));
			all.add(new BasicNameValuePair("simOperatorName", Factory.getSimOperatorName()));
			all.add(new BasicNameValuePair(Const.MODE_KEY, String.valueOf(Const.getMode())));
			all.add(new BasicNameValuePair("sdkVersion", Const.SDK_VERSION));
			if (Const.getCode() != null) {
				all.add(new BasicNameValuePair("code", Const.getCode()));
			}
		}
		String tokenSecret = null;
		if (withToken) {
			// The token is added after the device parameters so that it is signed too, leaving sig
			// as the last parameter.
			all.add(new BasicNameValuePair(Const.TOKEN_KEY, SettingsLoader.getToken()));
			tokenSecret = SettingsLoader.getTokenSecret();
		}
		// The given query is kept exactly as it came, not re-encoded.
		StringBuilder query = new StringBuilder(given);
		try {
			for (NameValuePair pair : all) {
				if (query.length() > 0) {
					query.append('&');
				}
				// Names and values are form-encoded (a space becomes '+'), and a null value is
				// sent as an empty string.
				query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
			// The MAC covers exactly the string built so far, given query included, so the server
			// must hash the same bytes in the same order.
			if (tokenSecret != null) {
				Mac mac = Mac.getInstance("HmacSHA256");
				mac.init(new SecretKeySpec(tokenSecret.getBytes("UTF-8"), "HmacSHA256"));
				StringBuilder sig = new StringBuilder();
				for (byte b : mac.doFinal(query.toString().getBytes("UTF-8"))) {
					// Each byte becomes two lowercase hex digits, so a 32-byte MAC gives 64
					// characters; the 0xff mask makes a byte of -1 print as "ff".
					sig.append(String.format("%02x", b & 0xff));
				}
				query.append("&sig=").append(sig);
			}
		} catch (Exception e) {
			// Any encoding or crypto failure surfaces as DeviceInfoException carrying the original
			// message.
			throw new DeviceInfoException(e.getMessage());
		}
		return query.toString();
	}

	private String call(String method, String url, String body, int connectTimeout, int readTimeout, int retries) throws Exception {
		IOException failure = null;
		// A retry count below 1 still gives one attempt: 0 becomes max(0, 1) = 1.
		for (int attempt = 0; attempt < Math.max(retries, 1); attempt++) {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				connection.setConnectTimeout(connectTimeout);
				connection.setReadTimeout(readTimeout);
				connection.setRequestMethod(method);
				connection.setRequestProperty("User-Agent", "Cyvenor SDK ver" + Const.SDK_VERSION);
				if (body != null) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				}
				try {
					// The explicit connect lets a connect timeout be told apart from failures
					// while writing or reading.
					connection.connect();
				} catch (SocketTimeoutException e) {
					// ConnectTimeoutException is itself an IOException, so the catch below that
					// rethrows it must come before the IOException catch; otherwise connect
					// timeouts would be retried.
					throw new ConnectTimeoutException(url + ": " + e.getMessage());
				}
				if (body != null) {
					OutputStream out = connection.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
				}
				// The status is read only after the body has been written.
				int code = connection.getResponseCode();
				if (code == HttpURLConnection.HTTP_UNAVAILABLE) {
					throw new ServerMaintenanceException("Server under maintenance: " + url);
				}
				if (code != HttpURLConnection.HTTP_OK) {
					throw new ServerConnectionException("HTTP " + code + " from " + url);
				}
				// The body is read fully before finally disconnects.
				return read(connection.getInputStream());
			} catch (ConnectTimeoutException e) {
				throw e;
			} catch (IOException e) {
				// Only the last failure is kept, and it is thrown once the attempts run out.
				failure = e;
				Logger.debug("UrlBuilder", method + " " + url + " failed: " + e);
			} finally {
				// Disconnect runs on every path, the successful return included.
				connection.disconnect();
			}
		}
		// The loop always runs at least once, and it only gets here after an IOException, so
		// failure is set.
		throw failure;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		// The body is decoded as UTF-8 whatever charset the answer declares.
		return out.toString("UTF-8");
	}
}
