/*
 * Stand-in for Google's GCM (its servers and the device's Play services): it issues a registration id made
 * from the sender id and the device, and delivers a message sent to that id as GCM does, as a RECEIVE
 * broadcast to the registered app. Tests and the start command send messages through send().
 */
package jp.welvivo.server;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmCloud {
	public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static final Map<String, Context> devices = new HashMap<String, Context>();
	private static final Map<String, String> senders = new HashMap<String, String>();

	/** Registers the app on this device for the sender; the id is the same each time for the same pair. */
	public static synchronized String register(Context context, String sender) throws IOException {
		if (sender == null || sender.isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String id;
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest((sender + "/" + context.getPackageName() + "/" + device).getBytes("UTF-8"));
			id = "APA91b" + String.format("%040x", new BigInteger(1, hash));
		} catch (Exception e) {
			throw new IOException(e);
		}
		devices.put(id, context.getApplicationContext());
		senders.put(id, sender);
		return id;
	}

	/** Drops every id of the app; messages to them are no longer delivered. */
	public static synchronized void unregister(Context context) {
		for (Iterator<Map.Entry<String, Context>> it = devices.entrySet().iterator(); it.hasNext();) {
			if (it.next().getValue().getPackageName().equals(context.getPackageName())) {
				it.remove();
			}
		}
	}

	/** Sends a message (the JSON object's entries become the intent's extras); false for an unknown id. */
	public static boolean send(String registrationId, String json) throws JSONException {
		JSONObject data = new JSONObject(json);
		Bundle extras = new Bundle();
		for (Iterator<String> keys = data.keys(); keys.hasNext();) {
			String key = keys.next();
			extras.putString(key, data.getString(key));
		}
		return send(registrationId, extras);
	}

	public static synchronized boolean send(String registrationId, Bundle data) {
		Context device = devices.get(registrationId);
		if (device == null) {
			return false;
		}
		Intent intent = new Intent(RECEIVE).setPackage(device.getPackageName()).addCategory(device.getPackageName());
		intent.putExtras(data);
		intent.putExtra("from", senders.get(registrationId));
		device.sendBroadcast(intent);
		return true;
	}
}
