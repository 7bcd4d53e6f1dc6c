/*
 * Stand-in for the Play Games game record: what the stand-in service knows of this app.
 */
package com.google.android.gms.games;

/**
 * Description, developer and categories come from GamesBackend's static fields at call time, so
 * every Game object reports the same ones.
 */
public final class Game {
	private final String applicationId;
	private final String displayName;
	private final String instancePackageName;
	private final int achievementTotalCount;
	private final int leaderboardCount;

	Game(String applicationId, String displayName, String instancePackageName, int achievementTotalCount, int leaderboardCount) {
		this.applicationId = applicationId;
		this.displayName = displayName;
		this.instancePackageName = instancePackageName;
		this.achievementTotalCount = achievementTotalCount;
		this.leaderboardCount = leaderboardCount;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return GamesBackend.gameDescription;
	}

	public String getDeveloperName() {
		return GamesBackend.gameDeveloper;
	}

	public String getInstancePackageName() {
		return instancePackageName;
	}

	public String getPrimaryCategory() {
		return GamesBackend.gamePrimaryCategory;
	}

	public String getSecondaryCategory() {
		return GamesBackend.gameSecondaryCategory;
	}

	public int getAchievementTotalCount() {
		return achievementTotalCount;
	}

	public int getLeaderboardCount() {
		return leaderboardCount;
	}
}
