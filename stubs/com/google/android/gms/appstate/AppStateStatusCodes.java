/*
 * Stand-in for the app state (cloud save) status codes.
 */
package com.google.android.gms.appstate;

public final class AppStateStatusCodes {
	public static final int STATUS_OK = 0;
	public static final int STATUS_STATE_KEY_NOT_FOUND = 2002;

	private AppStateStatusCodes() {
	}
}
