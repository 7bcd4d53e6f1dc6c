/*
 * Stand-in for one row of a leaderboard: the rank, score and time of a player's best score in the span asked.
 */
package com.google.android.gms.games.leaderboard;

public final class LeaderboardScore {
	private final long rank;
	private final long rawScore;
	private final long timestampMillis;
	private final String scoreHolderDisplayName;

	public LeaderboardScore(long rank, long rawScore, long timestampMillis, String scoreHolderDisplayName) {
		this.rank = rank;
		this.rawScore = rawScore;
		this.timestampMillis = timestampMillis;
		this.scoreHolderDisplayName = scoreHolderDisplayName;
	}

	public long getRank() {
		return rank;
	}

	public long getRawScore() {
		return rawScore;
	}

	public long getTimestampMillis() {
		return timestampMillis;
	}

	public String getScoreHolderDisplayName() {
		return scoreHolderDisplayName;
	}
}
