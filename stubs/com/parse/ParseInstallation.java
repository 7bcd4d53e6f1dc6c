/*
 * Stand-in for the Parse SDK's installation: this device's id (made once, kept in preferences) and its
 * channels (the ones PushService subscribed); saving sends them to the server from PushService's worker.
 */
package com.parse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseInstallation {
	private static ParseInstallation current;

	private final Context context;
	final SharedPreferences prefs;

	private ParseInstallation(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("com.parse", Context.MODE_PRIVATE);
	}

	public static synchronized ParseInstallation getCurrentInstallation() {
		if (current == null || current.context != Parse.context) {
			current = new ParseInstallation(Parse.context);
		}
		return current;
	}

	String getInstallationId() {
		if (!prefs.contains("installationId")) {
			prefs.edit().putString("installationId", UUID.randomUUID().toString()).commit();
		}
		return prefs.getString("installationId", null);
	}

	public void saveInBackground() {
		context.startService(new Intent(context, PushService.class));
	}

	/** Creates or updates this installation on the server (it matches installations by installationId). */
	void save() throws Exception {
		JSONArray channels = new JSONArray();
		for (String key : prefs.getAll().keySet()) {
			if (key.startsWith(PushService.CHANNEL)) {
				channels.put(key.substring(PushService.CHANNEL.length()));
			}
		}
		JSONObject body = new JSONObject().put("installationId", getInstallationId()).put("deviceType", "android")
				.put("appIdentifier", context.getPackageName()).put("channels", channels);
		prefs.edit().putString("objectId", Parse.request("POST", "classes/_Installation", body).getString("objectId")).commit();
	}
}
