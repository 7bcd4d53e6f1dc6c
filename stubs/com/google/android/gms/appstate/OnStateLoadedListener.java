/*
 * Stand-in for the app state load / update listener.
 */
package com.google.android.gms.appstate;

public interface OnStateLoadedListener {
	void onStateConflict(int stateKey, String resolvedVersion, byte[] localData, byte[] serverData);

	void onStateLoaded(int statusCode, int stateKey, byte[] localData);
}
