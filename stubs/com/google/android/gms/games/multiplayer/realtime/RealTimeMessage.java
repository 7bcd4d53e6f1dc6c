/*
 * Stand-in for a message received in a real-time room.
 */
package com.google.android.gms.games.multiplayer.realtime;

/**
 * Has no isReliable, which the library's message offers.
 */
public final class RealTimeMessage {
	private final String senderParticipantId;
	private final byte[] messageData;

	RealTimeMessage(String senderParticipantId, byte[] messageData) {
		this.senderParticipantId = senderParticipantId;
		this.messageData = messageData;
	}

	public String getSenderParticipantId() {
		return senderParticipantId;
	}

	public byte[] getMessageData() {
		return messageData;
	}
}
