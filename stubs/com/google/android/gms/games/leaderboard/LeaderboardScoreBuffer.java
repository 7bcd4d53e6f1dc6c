/*
 * Stand-in for a buffer of loaded LeaderboardScores.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.DataBuffer;

import java.util.Collection;

public final class LeaderboardScoreBuffer extends DataBuffer<LeaderboardScore> {
	public LeaderboardScoreBuffer(Collection<LeaderboardScore> items) {
		super(items);
	}
}
