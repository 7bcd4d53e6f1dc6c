/*
 * Stand-in for the Unity engine's logger.
 */
package com.unity3d.player;

final class l {
	static void Log(int priority, String message) {
		android.util.Log.println(priority, "Unity", message);
	}
}
