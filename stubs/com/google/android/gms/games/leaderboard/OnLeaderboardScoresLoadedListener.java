/*
 * Stand-in for the leaderboard scores listener. Its callback took the leaderboard as a buffer in one
 * release and as a single leaderboard in another; the plug-ins implement one form each, so both are
 * here, and the stand-in calls both.
 */
package com.google.android.gms.games.leaderboard;

public interface OnLeaderboardScoresLoadedListener {
	default void onLeaderboardScoresLoaded(int statusCode, LeaderboardBuffer leaderboard, LeaderboardScoreBuffer scores) {
	}

	default void onLeaderboardScoresLoaded(int statusCode, Leaderboard leaderboard, LeaderboardScoreBuffer scores) {
	}
}
