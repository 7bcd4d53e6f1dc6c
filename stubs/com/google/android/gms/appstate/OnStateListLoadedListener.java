/*
 * Stand-in for the app state list listener.
 */
package com.google.android.gms.appstate;

public interface OnStateListLoadedListener {
	void onStateListLoaded(int statusCode, AppStateBuffer buffer);
}
