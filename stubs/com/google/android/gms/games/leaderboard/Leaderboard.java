/*
 * Stand-in for a Play Games leaderboard's definition.
 */
package com.google.android.gms.games.leaderboard;

/**
 * Holds no icon or per-span variants, unlike the real leaderboard.
 */
public final class Leaderboard {
	public static final int SCORE_ORDER_SMALLER_IS_BETTER = 0;
	public static final int SCORE_ORDER_LARGER_IS_BETTER = 1;

	private final String leaderboardId;
	private final String displayName;
	private final int scoreOrder;

	public Leaderboard(String leaderboardId, String displayName, int scoreOrder) {
		this.leaderboardId = leaderboardId;
		this.displayName = displayName;
		this.scoreOrder = scoreOrder;
	}

	public String getLeaderboardId() {
		return leaderboardId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getScoreOrder() {
		return scoreOrder;
	}
}
