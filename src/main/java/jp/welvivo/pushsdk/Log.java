/*
 * Gates Android debug and error logging on the public mDebug flag and skips null messages or
 * exceptions; exceptions print their stack trace instead of a tagged log line.
 */
package jp.welvivo.pushsdk;

public class Log {
	public static final String TAG = "PushSDK";
	/**
	 * Public and mutable, so any caller can turn off all SDK logging at once.
	 */
	public static boolean mDebug = true;
	
	public static void log(String message) {
		if (mDebug && message != null) {
			android.util.Log.d(TAG, message);
		}
	}
	
	public static void log(String tag, String message) {
		if (message != null & mDebug) {
			android.util.Log.d(tag, message);
		}
	}

	public static void logError(String message) {
		if (mDebug && message != null) {
			android.util.Log.e(TAG, message);
		}
	}
	
	public static void logError(String tag, String message) {
		if (mDebug && message != null) {
			android.util.Log.e(tag, message);
		}
	}
	
	public static void log(Exception e) {
		if (mDebug && e != null) {
			e.printStackTrace();
		}
	}
}
