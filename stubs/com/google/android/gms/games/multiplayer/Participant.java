/*
 * Stand-in for a player's seat in a room or invitation.
 */
package com.google.android.gms.games.multiplayer;

/**
 * Has no status or connection state, unlike the library's participant.
 */
public final class Participant {
	private final String participantId;
	private final String displayName;
	private final String playerId;

	public Participant(String participantId, String displayName, String playerId) {
		this.participantId = participantId;
		this.displayName = displayName;
		this.playerId = playerId;
	}

	public String getParticipantId() {
		return participantId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPlayerId() {
		return playerId;
	}
}
