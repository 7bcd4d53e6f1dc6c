/*
 * Static bridge that forwards install tracking and named events to AdStoreConnector, passing the
 * current Unity activity as the Context.
 */
package jp.welvivo.adtrackingmanager;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import jp.adstore.tracking.android.AdStoreConnector;

public class AdtrackManager {

	public static void Track() {
		AdStoreConnector.track(getApplicationContext());
	}
	
	public static void Event(String value) {
		AdStoreConnector.event(getApplicationContext(), value);
	}
	
	public static Context getApplicationContext() {
		return UnityPlayer.currentActivity;
	}
}
