/*
 * Stand-in for the Parse SDK's entry point (no served version has the members the code calls): it keeps
 * the app's keys and talks JSON over HTTP to the Parse-like server whose base URL the system property
 * "parse.server" gives (jp.welvivo.server.ParseServer sets it).
 */
package com.parse;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class Parse {
	public static final int LOG_LEVEL_VERBOSE = Log.VERBOSE;

	private static int logLevel = Log.ERROR;
	static Context context;
	private static String applicationId;
	private static String clientKey;

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static void initialize(Context context, String applicationId, String clientKey) {
		Parse.context = context.getApplicationContext();
		Parse.applicationId = applicationId;
		Parse.clientKey = clientKey;
	}

	static void log(String message) {
		if (logLevel <= Log.VERBOSE) {
			Log.v("Parse", message);
		}
	}

	/** One REST call: path is relative to the server's base URL; body may be null. */
	static JSONObject request(String method, String path, JSONObject body) throws IOException, JSONException {
		String server = System.getProperty("parse.server");
		if (server == null) {
			throw new IOException("no Parse server set (system property parse.server)");
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("X-Parse-Application-Id", applicationId);
		connection.setRequestProperty("X-Parse-Client-Key", clientKey);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		in.transferTo(text);
		in.close();
		log(method + " " + path + " -> " + status + " " + text);
		if (status >= 400) {
			throw new IOException(status + " " + text);
		}
		return new JSONObject(text.toString("UTF-8"));
	}
}
