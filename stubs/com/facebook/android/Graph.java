/*
 * Stand-in for Facebook's servers (the Graph API and the old REST API), in memory: it issues access tokens at login,
 * renews and revokes them, and answers requests made with a live token for one user ("me"): GET of the user, of an
 * object or of an edge ({"data":[...]}), POST of a new object to one of the user's edges ({"id":...}), DELETE of an
 * object, and the REST method users.getLoggedInUser. Anything else is an error, as is a request without a live token.
 */
package com.facebook.android;

import android.os.Bundle;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Graph {

	static final long TOKEN_LIFETIME_SECONDS = 60L * 24 * 60 * 60;

	private static final SecureRandom random = new SecureRandom();
	private static final String userId = String.valueOf(100000000L + random.nextInt(900000000));
	private static final Set<String> tokens = new HashSet<String>();
	private static final Map<String, JSONObject> objects = new HashMap<String, JSONObject>();
	private static final Map<String, JSONArray> edges = new HashMap<String, JSONArray>();
	private static int nextId = 1;

	static synchronized String login() {
		String token = new BigInteger(128, random).toString(36);
		tokens.add(token);
		return token;
	}

	/** A new token for a live one (which stays live, as Facebook keeps a token until its expiry), or null. */
	static synchronized String renew(String token) {
		return tokens.contains(token) ? login() : null;
	}

	static synchronized void logout(String token) {
		tokens.remove(token);
	}

	static synchronized String call(String token, String path, Bundle params, String method) throws JSONException {
		if (token == null || !tokens.contains(token)) {
			throw new FacebookError("An active access token must be used to query information about the current user.");
		}
		if (path == null) {
			if ("users.getLoggedInUser".equals(method)) {
				return userId;
			}
			throw new FacebookError("Unknown method: " + method);
		}
		path = path.replaceAll("^/+", "").replaceAll("^me(?=/|$)", userId);
		String verb = method == null ? "GET" : method.toUpperCase();
		if (verb.equals("GET")) {
			if (path.equals(userId)) {
				return new JSONObject().put("id", userId).toString();
			} else if (objects.containsKey(path)) {
				return objects.get(path).toString();
			} else if (path.startsWith(userId + "/")) {
				JSONArray data = edges.get(path);
				return new JSONObject().put("data", data == null ? new JSONArray() : data).toString();
			}
		} else if (verb.equals("POST") && path.startsWith(userId + "/")) {
			JSONObject object = new JSONObject();
			for (String key : params.keySet()) {
				object.put(key, String.valueOf(params.get(key)));
			}
			String id = userId + "_" + nextId++;
			object.put("id", id).put("from", new JSONObject().put("id", userId));
			objects.put(id, object);
			if (!edges.containsKey(path)) {
				edges.put(path, new JSONArray());
			}
			edges.get(path).put(object);
			return new JSONObject().put("id", id).toString();
		} else if (verb.equals("DELETE") && objects.containsKey(path)) {
			JSONObject object = objects.remove(path);
			for (JSONArray edge : edges.values()) {
				for (int i = edge.length() - 1; i >= 0; i--) {
					if (edge.get(i) == object) {
						edge.remove(i);
					}
				}
			}
			return "true";
		}
		throw new FacebookError("Unsupported " + verb.toLowerCase() + " request: " + path);
	}
}
