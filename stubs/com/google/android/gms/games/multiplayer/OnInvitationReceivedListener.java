/*
 * Stand-in for the incoming invitation listener. onInvitationRemoved came with a later release; one
 * plug-in implements it and the other does not, so it has an empty default.
 */
package com.google.android.gms.games.multiplayer;

public interface OnInvitationReceivedListener {
	void onInvitationReceived(Invitation invitation);

	default void onInvitationRemoved(String invitationId) {
	}
}
