/*
 * Stand-in for the achievement unlock / increment listener.
 */
package com.google.android.gms.games.achievement;

public interface OnAchievementUpdatedListener {
	void onAchievementUpdated(int statusCode, String achievementId);
}
