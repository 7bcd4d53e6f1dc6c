// Stand-in for Google Analytics v3's EasyTracker (the SDK jar is not served): the screens report
// their start and stop; the stand-in keeps the name of the screen last started and sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

	private static EasyTracker instance;
	/** The screen last started and not yet stopped, or null. */
	public String currentScreen;

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		currentScreen = activity.getClass().getName();
	}

	public void activityStop(Activity activity) {
		if (activity.getClass().getName().equals(currentScreen)) {
			currentScreen = null;
		}
	}
}
