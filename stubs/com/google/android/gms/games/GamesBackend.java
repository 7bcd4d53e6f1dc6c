/*
 * Stand-in only (no such class in Google Play services): the in-memory Play Games service behind the
 * stand-in GamesClient. It holds the players (one per account), the game's achievements and
 * leaderboards as the developer console would define them (defineAchievement, defineLeaderboard),
 * each player's achievement progress and every submitted score.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.common.StandInClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.multiplayer.realtime.Rooms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All data lives in static maps, so every client in the process sees one shared service until
 * reset. Each player's achievement state starts from its definition on first look.
 */
public final class GamesBackend {

	/** The game's details as its console page gives them. */
	public static String gameDescription = "";
	public static String gameDeveloper = "";
	public static String gamePrimaryCategory = "";
	public static String gameSecondaryCategory = "";

	private static final long DAY = 24L * 60 * 60 * 1000;

	private static final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private static final Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();
	/** player id -> achievement id -> {state, steps} */
	private static final Map<String, Map<String, int[]>> progress = new HashMap<String, Map<String, int[]>>();
	private static final Map<String, Leaderboard> leaderboards = new LinkedHashMap<String, Leaderboard>();
	/** leaderboard id -> player id -> every {score, time} submitted */
	private static final Map<String, Map<String, List<long[]>>> scores = new HashMap<String, Map<String, List<long[]>>>();

	private GamesBackend() {
	}

	/** Forgets everything: players, definitions, progress, scores, rooms, sign-outs and saved states. */
	public static void reset() {
		players.clear();
		achievements.clear();
		progress.clear();
		leaderboards.clear();
		scores.clear();
		gameDescription = gameDeveloper = gamePrimaryCategory = gameSecondaryCategory = "";
		Rooms.reset();
		StandInClient.reset();
		com.google.android.gms.appstate.AppStateClient.clearStore();
	}

	/** An achievement of the game; totalSteps 0 makes a standard one, more an incremental one. */
	public static void defineAchievement(String id, String name, String description, int totalSteps, boolean hidden) {
		achievements.put(id, new Achievement(id, name, description, totalSteps > 0 ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD,
				hidden ? Achievement.STATE_HIDDEN : Achievement.STATE_REVEALED, 0, totalSteps));
	}

	/** A leaderboard of the game; scoreOrder is Leaderboard.SCORE_ORDER_*. */
	public static void defineLeaderboard(String id, String name, int scoreOrder) {
		leaderboards.put(id, new Leaderboard(id, name, scoreOrder));
	}

	/** The player of an account, made on first use. */
	public static Player player(String account) {
		Player player = players.get(account);
		if (player == null) {
			// Ids follow first use: the first account seen becomes player_1, the next player_2.
			players.put(account, player = new Player("player_" + (players.size() + 1), account));
		}
		return player;
	}

	public static Player playerById(String playerId) {
		for (Player player : players.values()) {
			if (player.getPlayerId().equals(playerId)) {
				return player;
			}
		}
		return null;
	}

	static List<Player> otherPlayers(Player me) {
		List<Player> others = new ArrayList<Player>(players.values());
		others.remove(me);
		return others;
	}

	static Game game(Context context) {
		String appId = "";
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			if (metaData != null && metaData.get("com.google.android.gms.games.APP_ID") != null) {
				appId = String.valueOf(metaData.get("com.google.android.gms.games.APP_ID"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			appId = "";
		}
		return new Game(appId, String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())),
				context.getPackageName(), achievements.size(), leaderboards.size());
	}

	// ----- achievements -----

	private static int[] progress(Player player, Achievement definition) {
		Map<String, int[]> mine = progress.get(player.getPlayerId());
		if (mine == null) {
			progress.put(player.getPlayerId(), mine = new HashMap<String, int[]>());
		}
		int[] entry = mine.get(definition.getAchievementId());
		if (entry == null) {
			mine.put(definition.getAchievementId(), entry = new int[] { definition.getState(), 0 });
		}
		return entry;
	}

	static List<Achievement> achievements(Player player) {
		List<Achievement> list = new ArrayList<Achievement>();
		for (Achievement a : achievements.values()) {
			int[] p = progress(player, a);
			list.add(new Achievement(a.getAchievementId(), a.getName(), a.getDescription(), a.getType(), p[0], p[1], a.getTotalSteps()));
		}
		return list;
	}

	static int unlock(Player player, String id) {
		Achievement definition = achievements.get(id);
		if (definition == null) {
			return GamesClient.STATUS_ACHIEVEMENT_UNKNOWN;
		}
		int[] p = progress(player, definition);
		p[0] = Achievement.STATE_UNLOCKED;
		p[1] = definition.getTotalSteps();
		return GamesClient.STATUS_OK;
	}

	static int increment(Player player, String id, int steps) {
		Achievement definition = achievements.get(id);
		if (definition == null) {
			return GamesClient.STATUS_ACHIEVEMENT_UNKNOWN;
		}
		if (definition.getType() != Achievement.TYPE_INCREMENTAL) {
			return GamesClient.STATUS_ACHIEVEMENT_NOT_INCREMENTAL;
		}
		int[] p = progress(player, definition);
		// Steps cap at the total: with 10 total and 8 done, adding 5 gives 10 and unlocks; any
		// lower count only reveals a hidden one.
		p[1] = Math.min(definition.getTotalSteps(), p[1] + steps);
		if (p[1] == definition.getTotalSteps()) {
			p[0] = Achievement.STATE_UNLOCKED;
		} else if (p[0] == Achievement.STATE_HIDDEN) {
			p[0] = Achievement.STATE_REVEALED;
		}
		return GamesClient.STATUS_OK;
	}

	static int reveal(Player player, String id) {
		Achievement definition = achievements.get(id);
		if (definition == null) {
			return GamesClient.STATUS_ACHIEVEMENT_UNKNOWN;
		}
		int[] p = progress(player, definition);
		if (p[0] == Achievement.STATE_HIDDEN) {
			p[0] = Achievement.STATE_REVEALED;
		}
		return GamesClient.STATUS_OK;
	}

	// ----- leaderboards -----

	static List<Leaderboard> leaderboards() {
		return new ArrayList<Leaderboard>(leaderboards.values());
	}

	static Leaderboard leaderboard(String id) {
		return leaderboards.get(id);
	}

	static int submit(Player player, String leaderboardId, long score) {
		if (!leaderboards.containsKey(leaderboardId)) {
			return GamesClient.STATUS_INTERNAL_ERROR;
		}
		Map<String, List<long[]>> board = scores.get(leaderboardId);
		if (board == null) {
			scores.put(leaderboardId, board = new HashMap<String, List<long[]>>());
		}
		List<long[]> mine = board.get(player.getPlayerId());
		if (mine == null) {
			board.put(player.getPlayerId(), mine = new ArrayList<long[]>());
		}
		mine.add(new long[] { score, System.currentTimeMillis() });
		return GamesClient.STATUS_OK;
	}

	/**
	 * The leaderboard's rows for a time span (0 daily, 1 weekly, 2 all time): each player's best score
	 * submitted in it, best first. Every player of the stand-in service counts as public and social.
	 */
	static List<LeaderboardScore> ranking(String leaderboardId, int timeSpan) {
		final Leaderboard leaderboard = leaderboards.get(leaderboardId);
		long since = timeSpan == 0 ? System.currentTimeMillis() - DAY : timeSpan == 1 ? System.currentTimeMillis() - 7 * DAY : Long.MIN_VALUE;
		final boolean larger = leaderboard.getScoreOrder() == Leaderboard.SCORE_ORDER_LARGER_IS_BETTER;
		List<long[]> bests = new ArrayList<long[]>();
		List<String> holders = new ArrayList<String>();
		Map<String, List<long[]>> board = scores.containsKey(leaderboardId) ? scores.get(leaderboardId) : new HashMap<String, List<long[]>>();
		for (Map.Entry<String, List<long[]>> entry : board.entrySet()) {
			long[] best = null;
			for (long[] s : entry.getValue()) {
				// Only scores submitted since the span's start count, and only a strictly better
				// score replaces the best, so of equal scores the first submitted is kept.
				if (s[1] >= since && (best == null || (larger ? s[0] > best[0] : s[0] < best[0]))) {
					best = s;
				}
			}
			if (best != null) {
				bests.add(new long[] { best[0], best[1], holders.size() });
				holders.add(entry.getKey());
			}
		}
		Collections.sort(bests, new Comparator<long[]>() {
			public int compare(long[] a, long[] b) {
				int byScore = Long.compare(larger ? b[0] : a[0], larger ? a[0] : b[0]);
				// Equal scores rank by submission time, earlier first, and ranks run from 1 with
				// none shared.
				return byScore != 0 ? byScore : Long.compare(a[1], b[1]);
			}
		});
		List<LeaderboardScore> rows = new ArrayList<LeaderboardScore>();
		for (long[] best : bests) {
			String holder = holders.get((int) best[2]);
			rows.add(new LeaderboardScore(rows.size() + 1, best[0], best[1], playerById(holder).getDisplayName()));
		}
		return rows;
	}

	/** The rows around the player's own, at most maxResults of them; none when the player has no score. */
	static List<LeaderboardScore> around(String leaderboardId, int timeSpan, Player player, int maxResults) {
		List<LeaderboardScore> rows = ranking(leaderboardId, timeSpan);
		int mine = -1;
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).getScoreHolderDisplayName().equals(player.getDisplayName())) {
				mine = i;
			}
		}
		if (mine < 0) {
			return new ArrayList<LeaderboardScore>();
		}
		// The window centres on the player's row and shifts back at the end: with 10 rows, the
		// player at index 8 and maxResults 5, end is min(10, 6+5)=10 and rows 5 to 9 are returned.
		int end = Math.min(rows.size(), Math.max(0, mine - maxResults / 2) + maxResults);
		return new ArrayList<LeaderboardScore>(rows.subList(Math.max(0, end - maxResults), end));
	}
}
