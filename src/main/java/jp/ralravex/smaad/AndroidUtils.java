/*
 * Static helpers that read the device's network state, device id and Wi-Fi MAC address, and hash
 * text with SHA-1. The readers return null or false, instead of throwing, when a system service is
 * missing or a SecurityException is raised.
 */
package jp.ralravex.smaad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 端末の状態と識別子を取得する (AdvSmaad が使う)
 */
class AndroidUtils {

	static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated the same as having no active network.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The device id, or null when it cannot be read (no permission, no telephony). */
	static String getIMEI(Context context) {
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId can itself return null, which is passed on.
			return manager == null ? null : manager.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	/** The Wi-Fi MAC address, or null when it cannot be read. */
	static String getMacAddress(Context context) {
		try {
			// Takes the Wi-Fi service from the application context rather than the given context.
			WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = manager == null ? null : manager.getConnectionInfo();
			return info == null ? null : info.getMacAddress();
		} catch (SecurityException e) {
			return null;
		}
	}

	/** SHA-1 of the text, as lower-case hex. */
	static String sha1(String text) {
		try {
			// Hashes the UTF-8 bytes. The 20-byte digest becomes 40 hex characters.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps negative bytes at two digits, e.g. -1 becomes "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// SHA-1 and UTF-8 are required on every Java platform, so both catches turn a failure
			// into an unchecked IllegalStateException.
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
