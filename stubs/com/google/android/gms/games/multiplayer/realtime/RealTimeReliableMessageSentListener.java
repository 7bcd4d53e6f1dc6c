/*
 * Stand-in for the listener told when a reliable message has been delivered.
 */
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeReliableMessageSentListener {
	void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
}
