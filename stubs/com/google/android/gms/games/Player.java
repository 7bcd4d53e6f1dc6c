/*
 * Stand-in for a Play Games player.
 */
package com.google.android.gms.games;

/**
 * Holds only an ID and display name.
 */
public final class Player {
	private final String playerId;
	private final String displayName;

	Player(String playerId, String displayName) {
		this.playerId = playerId;
		this.displayName = displayName;
	}

	public String getPlayerId() {
		return playerId;
	}

	public String getDisplayName() {
		return displayName;
	}
}
