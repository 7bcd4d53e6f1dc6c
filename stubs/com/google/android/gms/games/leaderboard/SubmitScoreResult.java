/*
 * Stand-in for the answer to a score submission.
 */
package com.google.android.gms.games.leaderboard;

/**
 * Carries no scores, unlike the library's result, which gives a score result for each time span.
 */
public final class SubmitScoreResult {
	private final int statusCode;
	private final String leaderboardId;
	private final String playerId;

	public SubmitScoreResult(int statusCode, String leaderboardId, String playerId) {
		this.statusCode = statusCode;
		this.leaderboardId = leaderboardId;
		this.playerId = playerId;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getLeaderboardId() {
		return leaderboardId;
	}

	public String getPlayerId() {
		return playerId;
	}
}
