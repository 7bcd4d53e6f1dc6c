package net.cyvenor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * The id by which the offer wall's server knows this install: a SHA-256 of the key, the device's
 * ANDROID_ID (or, where the device has none, an id made once for this install) and the salt.
 */
public final class UserIdentifier {

	private static final String PREFERENCE_NAME = "cyvenor_user_identifier";

	private UserIdentifier() {
	}

	public static String build(Context context, String key, String salt) throws DeviceInfoException {
		if (context == null) {
			throw new DeviceInfoException("No context to read the device's id");
		}
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (deviceId == null || deviceId.length() == 0) {
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
			deviceId = preferences.getString("id", null);
			if (deviceId == null) {
				deviceId = UUID.randomUUID().toString();
				preferences.edit().putString("id", deviceId).commit();
			}
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest((key + ":" + deviceId + ":" + salt).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new DeviceInfoException(e.getMessage());
		}
	}
}
