/*
 * Stand-in for the Play Games client, 2013 API. It acts for the account signed in on the device
 * when it was made, against the in-memory service (GamesBackend for the player, achievements and
 * leaderboards, Rooms for real-time multiplayer). Its screens are GamesScreen. Answers come through
 * the listeners on the main thread.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.StandInClient;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.OnLeaderboardMetadataLoadedListener;
import com.google.android.gms.games.leaderboard.OnLeaderboardScoresLoadedListener;
import com.google.android.gms.games.leaderboard.OnScoreSubmittedListener;
import com.google.android.gms.games.leaderboard.SubmitScoreResult;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.OnInvitationsLoadedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeReliableMessageSentListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.Rooms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GamesClient extends StandInClient {
	public static final int STATUS_OK = 0;
	public static final int STATUS_INTERNAL_ERROR = 1;
	public static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
	public static final int STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 3002;
	public static final int STATUS_REAL_TIME_MESSAGE_FAILED = -1;
	public static final int RESULT_LEFT_ROOM = GamesActivityResultCodes.RESULT_LEFT_ROOM;
	public static final String EXTRA_PLAYERS = "players";
	public static final String EXTRA_MIN_AUTOMATCH_PLAYERS = "min_automatch_players";
	public static final String EXTRA_MAX_AUTOMATCH_PLAYERS = "max_automatch_players";
	public static final String EXTRA_INVITATION = "invitation";
	public static final String EXTRA_ROOM = "room";

	private final List<OnInvitationReceivedListener> invitationListeners = new ArrayList<OnInvitationReceivedListener>();
	private int invitablePlayersLoaded;

	private GamesClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		super(context, callbacks, failedListener);
	}

	public static class Builder extends ClientBuilder {
		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			super(context, callbacks, failedListener);
		}

		public GamesClient create() {
			return new GamesClient(context, callbacks, failedListener);
		}
	}

	private Player player() {
		return GamesBackend.player(account);
	}

	/** Hands over the player's latest open invitation, as when the game is opened from it. */
	@Override
	protected Bundle connectionHint() {
		// Unlike the real client, which passes an invitation only when the game was opened from
		// one, this stub hands over the newest inbox invitation on every connection while the
		// inbox holds any.
		List<Invitation> inbox = Rooms.inbox(player());
		if (inbox.isEmpty()) {
			return null;
		}
		Bundle hint = new Bundle();
		hint.putParcelable(EXTRA_INVITATION, inbox.get(inbox.size() - 1));
		return hint;
	}

	@Override
	public void disconnect() {
		super.disconnect();
		for (OnInvitationReceivedListener listener : invitationListeners) {
			Rooms.unlisten(listener);
		}
		invitationListeners.clear();
	}

	public Player getCurrentPlayer() {
		checkConnected();
		return player();
	}

	public Game getCurrentGame() {
		checkConnected();
		return GamesBackend.game(context);
	}

	public void signOut() {
		signOut(null);
	}

	public void signOut(final OnSignOutCompleteListener listener) {
		signOutAccount();
		if (listener != null) {
			post(new Runnable() {
				public void run() {
					listener.onSignOutComplete();
				}
			});
		}
	}

	// ----- screens -----

	private Intent screen(String screen) {
		checkConnected();
		return new Intent(context, GamesScreen.class).putExtra(GamesScreen.EXTRA_SCREEN, screen).putExtra(GamesScreen.EXTRA_ACCOUNT, account);
	}

	public Intent getAchievementsIntent() {
		return screen(GamesScreen.ACHIEVEMENTS);
	}

	public Intent getAllLeaderboardsIntent() {
		return screen(GamesScreen.LEADERBOARDS);
	}

	public Intent getLeaderboardIntent(String leaderboardId) {
		return screen(GamesScreen.LEADERBOARD).putExtra(GamesScreen.EXTRA_LEADERBOARD, leaderboardId);
	}

	public Intent getSelectPlayersIntent(int minPlayers, int maxPlayers) {
		return screen(GamesScreen.SELECT_PLAYERS).putExtra(GamesScreen.EXTRA_MIN, minPlayers).putExtra(GamesScreen.EXTRA_MAX, maxPlayers);
	}

	public Intent getInvitationInboxIntent() {
		return screen(GamesScreen.INBOX);
	}

	public Intent getRealTimeWaitingRoomIntent(Room room, int minParticipantsToStart) {
		return screen(GamesScreen.WAITING_ROOM).putExtra(GamesScreen.EXTRA_ROOM_ID, room == null ? null : room.getRoomId())
				.putExtra(GamesScreen.EXTRA_MIN, minParticipantsToStart);
	}

	// ----- achievements -----

	public void loadAchievements(OnAchievementsLoadedListener listener) {
		loadAchievements(listener, false);
	}

	/**
	 * forceReload is ignored: every call reads the in-memory service afresh, whereas the real
	 * client uses the flag to skip its cache.
	 */
	public void loadAchievements(final OnAchievementsLoadedListener listener, boolean forceReload) {
		checkConnected();
		final AchievementBuffer buffer = new AchievementBuffer(GamesBackend.achievements(player()));
		post(new Runnable() {
			public void run() {
				listener.onAchievementsLoaded(STATUS_OK, buffer);
			}
		});
	}

	private void updated(final OnAchievementUpdatedListener listener, final int status, final String id) {
		if (listener != null) {
			post(new Runnable() {
				public void run() {
					listener.onAchievementUpdated(status, id);
				}
			});
		}
	}

	public void unlockAchievement(String id) {
		unlockAchievementImmediate(null, id);
	}

	public void unlockAchievementImmediate(OnAchievementUpdatedListener listener, String id) {
		checkConnected();
		updated(listener, GamesBackend.unlock(player(), id), id);
	}

	public void incrementAchievement(String id, int numSteps) {
		incrementAchievementImmediate(null, id, numSteps);
	}

	public void incrementAchievementImmediate(OnAchievementUpdatedListener listener, String id, int numSteps) {
		checkConnected();
		updated(listener, GamesBackend.increment(player(), id, numSteps), id);
	}

	public void revealAchievement(String id) {
		checkConnected();
		GamesBackend.reveal(player(), id);
	}

	// ----- leaderboards -----

	public void submitScore(String leaderboardId, long score) {
		submitScoreImmediate(null, leaderboardId, score);
	}

	public void submitScoreImmediate(final OnScoreSubmittedListener listener, String leaderboardId, long score) {
		checkConnected();
		final int status = GamesBackend.submit(player(), leaderboardId, score);
		final SubmitScoreResult result = new SubmitScoreResult(status, leaderboardId, player().getPlayerId());
		if (listener != null) {
			post(new Runnable() {
				public void run() {
					listener.onScoreSubmitted(status, result);
				}
			});
		}
	}

	public void loadLeaderboardMetadata(OnLeaderboardMetadataLoadedListener listener) {
		loadLeaderboardMetadata(listener, false);
	}

	/**
	 * forceReload is ignored here as well.
	 */
	public void loadLeaderboardMetadata(final OnLeaderboardMetadataLoadedListener listener, boolean forceReload) {
		checkConnected();
		final LeaderboardBuffer buffer = new LeaderboardBuffer(GamesBackend.leaderboards());
		post(new Runnable() {
			public void run() {
				listener.onLeaderboardMetadataLoaded(STATUS_OK, buffer);
			}
		});
	}

	/**
	 * Only span reaches the ranking. leaderboardCollection is ignored, so asking for the social
	 * collection still returns every player's rows, where the real client limits them to the
	 * player's social graph.
	 */
	public void loadTopScores(OnLeaderboardScoresLoadedListener listener, String leaderboardId, int span, int leaderboardCollection, int maxResults) {
		checkConnected();
		List<LeaderboardScore> rows = GamesBackend.leaderboard(leaderboardId) == null ? null : GamesBackend.ranking(leaderboardId, span);
		scoresLoaded(listener, leaderboardId, rows == null ? null : rows.subList(0, Math.min(maxResults, rows.size())));
	}

	/**
	 * As in loadTopScores, leaderboardCollection is ignored.
	 */
	public void loadPlayerCenteredScores(OnLeaderboardScoresLoadedListener listener, String leaderboardId, int span, int leaderboardCollection,
			int maxResults) {
		checkConnected();
		scoresLoaded(listener, leaderboardId,
				GamesBackend.leaderboard(leaderboardId) == null ? null : GamesBackend.around(leaderboardId, span, player(), maxResults));
	}

	/** Answers in both forms of the listener; an unknown leaderboard fails with STATUS_INTERNAL_ERROR. */
	private void scoresLoaded(final OnLeaderboardScoresLoadedListener listener, String leaderboardId, List<LeaderboardScore> rows) {
		final Leaderboard leaderboard = GamesBackend.leaderboard(leaderboardId);
		final int status = rows == null ? STATUS_INTERNAL_ERROR : STATUS_OK;
		final LeaderboardScoreBuffer scores = new LeaderboardScoreBuffer(rows == null ? Collections.<LeaderboardScore>emptyList() : rows);
		final LeaderboardBuffer leaderboards = new LeaderboardBuffer(
				leaderboard == null ? Collections.<Leaderboard>emptyList() : Collections.singletonList(leaderboard));
		post(new Runnable() {
			public void run() {
				listener.onLeaderboardScoresLoaded(status, leaderboards, scores);
				listener.onLeaderboardScoresLoaded(status, leaderboard, scores);
			}
		});
	}

	// ----- game and players -----

	public void loadGame(final OnGamesLoadedListener listener) {
		checkConnected();
		final GameBuffer buffer = new GameBuffer(Collections.singletonList(GamesBackend.game(context)));
		post(new Runnable() {
			public void run() {
				listener.onGamesLoaded(STATUS_OK, buffer);
			}
		});
	}

	/** The first page of the other players of the service. */
	public void loadInvitablePlayers(OnPlayersLoadedListener listener, int pageSize, boolean forceReload) {
		// forceReload is ignored; only the paging position is reset.
		invitablePlayersLoaded = 0;
		loadMoreInvitablePlayers(listener, pageSize);
	}

	/** The next page after the players loaded so far. */
	public void loadMoreInvitablePlayers(final OnPlayersLoadedListener listener, int pageSize) {
		checkConnected();
		List<Player> others = GamesBackend.otherPlayers(player());
		int from = Math.min(invitablePlayersLoaded, others.size());
		int to = Math.min(others.size(), from + pageSize);
		invitablePlayersLoaded = to;
		final PlayerBuffer buffer = new PlayerBuffer(others.subList(from, to));
		post(new Runnable() {
			public void run() {
				listener.onPlayersLoaded(STATUS_OK, buffer);
			}
		});
	}

	// ----- invitations and rooms -----

	public void registerInvitationListener(OnInvitationReceivedListener listener) {
		checkConnected();
		invitationListeners.add(listener);
		Rooms.listen(player(), listener);
	}

	public void loadInvitations(final OnInvitationsLoadedListener listener) {
		checkConnected();
		final InvitationBuffer buffer = new InvitationBuffer(Rooms.inbox(player()));
		post(new Runnable() {
			public void run() {
				listener.onInvitationsLoaded(STATUS_OK, buffer);
			}
		});
	}

	public void declineRoomInvitation(String invitationId) {
		checkConnected();
		Rooms.decline(player(), invitationId);
	}

	public void dismissRoomInvitation(String invitationId) {
		checkConnected();
		Rooms.dismiss(player(), invitationId);
	}

	public void createRoom(RoomConfig config) {
		checkConnected();
		Rooms.create(player(), GamesBackend.game(context), config);
	}

	public void joinRoom(RoomConfig config) {
		checkConnected();
		Rooms.join(player(), config);
	}

	public void leaveRoom(RoomUpdateListener listener, String roomId) {
		checkConnected();
		Rooms.leave(player(), listener, roomId);
	}

	public int sendReliableRealTimeMessage(RealTimeReliableMessageSentListener listener, byte[] messageData, String roomId,
			String recipientParticipantId) {
		checkConnected();
		return Rooms.send(player(), roomId, Collections.singletonList(recipientParticipantId), messageData, true, listener);
	}

	public int sendUnreliableRealTimeMessage(byte[] messageData, String roomId, String recipientParticipantId) {
		checkConnected();
		return Rooms.send(player(), roomId, Collections.singletonList(recipientParticipantId), messageData, false, null);
	}

	public int sendUnreliableRealTimeMessage(byte[] messageData, String roomId, List<String> recipientParticipantIds) {
		checkConnected();
		return Rooms.send(player(), roomId, recipientParticipantIds, messageData, false, null);
	}

	public int sendUnreliableRealTimeMessageToAll(byte[] messageData, String roomId) {
		checkConnected();
		return Rooms.send(player(), roomId, null, messageData, false, null);
	}
}
