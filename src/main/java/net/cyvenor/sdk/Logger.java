/*
 * Thin wrappers over android.util.Log: the verbose, debug, info and error levels write under the
 * fixed tag unless the caller passes its own, and the three-argument log joins message and detail
 * with a single space.
 */
package net.cyvenor.sdk;

import android.util.Log;

/**
 * The SDK's log, under the tag "CyvenorSDK" unless a tag is given.
 */
final class Logger {

	private static final String TAG = "CyvenorSDK";

	private Logger() {
	}

	static void log(String message) {
		Log.v(TAG, message);
	}

	static void log(String tag, String message) {
		Log.v(tag, message);
	}

	static void log(String tag, String message, String detail) {
		Log.v(tag, message + " " + detail);
	}

	static void debug(String message) {
		Log.d(TAG, message);
	}

	static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	static void info(String message) {
		Log.i(TAG, message);
	}

	static void error(String message) {
		Log.e(TAG, message);
	}

	static void error(String tag, String message) {
		Log.e(tag, message);
	}
}
