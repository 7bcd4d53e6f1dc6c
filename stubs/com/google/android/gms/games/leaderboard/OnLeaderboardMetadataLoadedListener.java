/*
 * Stand-in for the leaderboard metadata listener.
 */
package com.google.android.gms.games.leaderboard;

public interface OnLeaderboardMetadataLoadedListener {
	void onLeaderboardMetadataLoaded(int statusCode, LeaderboardBuffer leaderboards);
}
