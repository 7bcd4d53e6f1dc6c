/*
 * Stand-in for a buffer of loaded Leaderboards.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.DataBuffer;

import java.util.Collection;

public final class LeaderboardBuffer extends DataBuffer<Leaderboard> {
	public LeaderboardBuffer(Collection<Leaderboard> items) {
		super(items);
	}
}
