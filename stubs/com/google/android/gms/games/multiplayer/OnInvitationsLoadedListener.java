/*
 * Stand-in for the invitation load listener.
 */
package com.google.android.gms.games.multiplayer;

public interface OnInvitationsLoadedListener {
	void onInvitationsLoaded(int statusCode, InvitationBuffer buffer);
}
