/*
 * Stand-in for the buffer of loaded achievements.
 */
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.data.DataBuffer;

import java.util.Collection;

public final class AchievementBuffer extends DataBuffer<Achievement> {
	public AchievementBuffer(Collection<Achievement> items) {
		super(items);
	}
}
