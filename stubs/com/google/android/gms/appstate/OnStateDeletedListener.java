/*
 * Stand-in for the app state delete listener.
 */
package com.google.android.gms.appstate;

public interface OnStateDeletedListener {
	void onStateDeleted(int statusCode, int stateKey);
}
