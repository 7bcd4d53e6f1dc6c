/*
 * Stand-in for the Play Games game load listener.
 */
package com.google.android.gms.games;

public interface OnGamesLoadedListener {
	void onGamesLoaded(int statusCode, GameBuffer buffer);
}
