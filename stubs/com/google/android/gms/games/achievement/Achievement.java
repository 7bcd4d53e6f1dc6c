/*
 * Stand-in for a Play Games achievement as the player sees it: its definition and the player's progress.
 */
package com.google.android.gms.games.achievement;

public final class Achievement {
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;
	public static final int STATE_HIDDEN = 2;

	private final String achievementId;
	private final String name;
	private final String description;
	private final int type;
	private final int state;
	private final int currentSteps;
	private final int totalSteps;

	public Achievement(String achievementId, String name, String description, int type, int state, int currentSteps, int totalSteps) {
		this.achievementId = achievementId;
		this.name = name;
		this.description = description;
		this.type = type;
		this.state = state;
		this.currentSteps = currentSteps;
		this.totalSteps = totalSteps;
	}

	public String getAchievementId() {
		return achievementId;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getType() {
		return type;
	}

	public int getState() {
		return state;
	}

	/**
	 * This answers for standard achievements too, where the real getter is meant only for
	 * incremental ones.
	 */
	public int getCurrentSteps() {
		return currentSteps;
	}

	public int getTotalSteps() {
		return totalSteps;
	}
}
