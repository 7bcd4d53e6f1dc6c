/*
 * Sends debug logcat messages only while a static flag is on; the flag starts from
 * BuildConfig.DEBUG and can be changed at runtime.
 */
package jp.welvivo.iabgoogle;

import android.util.Log;

public class Logger{
	private static boolean mDebug = BuildConfig.DEBUG;
	
	public static boolean isDebug() {
		return mDebug;
	}

	public static void log(String tag, Object data) {
		if (mDebug) {
			Log.d(tag, data.toString());
		}
	}

	public static void setDebug(boolean mDebug) {
		Logger.mDebug = mDebug;
	}
	
}
