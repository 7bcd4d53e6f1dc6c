/*
 * Stand-in for the Play Games player load listener.
 */
package com.google.android.gms.games;

public interface OnPlayersLoadedListener {
	void onPlayersLoaded(int statusCode, PlayerBuffer buffer);
}
