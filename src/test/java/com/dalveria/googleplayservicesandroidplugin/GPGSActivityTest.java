/*
 * Robolectric tests that run GPGSActivity against a GamesBackend set up with two achievements and
 * two leaderboards, and check the messages it sends through UnityPlayer. Before each test the
 * backend and the message list are reset, and the activity is started, signed in and given the
 * object name GPGS. Work is queued on the main looper, so tests call idle() before they assert. A
 * second signed-in player built by rival() lets the room, message and invitation tests watch both
 * sides.
 */
package com.dalveria.googleplayservicesandroidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.appstate.OnStateLoadedListener;
import com.google.android.gms.common.StandInClient;
import com.google.android.gms.games.GamesBackend;
import com.google.android.gms.games.GamesScreen;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.lorsarel.gpg.android.GpgAndroidAdapter;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GPGSActivityTest {

	private ActivityController<GPGSActivity> controller;
	private GPGSActivity gpgs;

	@Before
	public void launch() {
		// The backend is static, so it is reset and refilled before each test. The counts of 2
		// achievements and 2 leaderboards asserted later come from these four definitions.
		GamesBackend.reset();
		GamesBackend.defineAchievement("ach_first", "First tower", "Build a tower", 0, false);
		GamesBackend.defineAchievement("ach_waves", "Ten waves", "Survive ten waves", 10, true);
		GamesBackend.defineLeaderboard("lb_high", "High score", Leaderboard.SCORE_ORDER_LARGER_IS_BETTER);
		GamesBackend.defineLeaderboard("lb_time", "Best time", Leaderboard.SCORE_ORDER_SMALLER_IS_BETTER);
		UnityPlayer.messages.clear();
		// setup() takes the activity through create, start and resume, and idling the looper then
		// lets the start-up sign-in finish.
		controller = Robolectric.buildActivity(GPGSActivity.class).setup();
		gpgs = controller.get();
		idle();
		// The object name is set only after start-up, so the first sign-in messages carry an empty
		// prefix. That is why the first test checks them starting from the dot.
		gpgs.setObjectName("GPGS");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Passes when this exact message was sent at any point. On failure, the assertion text lists
	 * every message.
	 */
	private static void sent(String message) {
		assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.contains(message));
	}

	private GpgAndroidAdapter rival() {
		// The device account is "rival" only while this adapter is built, and it is set back to
		// "player" before the adapter connects.
		StandInClient.deviceAccount = "rival";
		GpgAndroidAdapter rival = new GpgAndroidAdapter("Rival", true, false);
		StandInClient.deviceAccount = "player";
		rival.connect(true);
		idle();
		return rival;
	}

	@Test
	public void signsInAtStartAndAnswersPlayerAndGame() {
		sent(".onSignInSucceeded()");
		sent(".onConnected()");
		assertEquals(gpgs, UnityPlayer.currentActivity);
		assertTrue(gpgs.isSignIn());
		assertEquals("player", gpgs.getPlayerName());
		assertEquals("000000000000", gpgs.getGameApplicationId());
		assertEquals("TowerDefense", gpgs.getGameDisplayName());
		assertEquals(2, gpgs.getAchievementTotalCount());
		assertEquals(2, gpgs.getLeaderboardCount());
	}

	@Test
	public void signOutThenSignInThroughTheSignInScreen() {
		// After sign-out the activity reports an empty player id and a leaderboard count of -1.
		gpgs._signOut();
		idle();
		sent("GPGS.onSignOutComplete()");
		assertFalse(gpgs.isSignIn());
		assertEquals("", gpgs.getPlayerId());
		assertEquals(-1, gpgs.getLeaderboardCount());
		gpgs.submitScore("lb_high", 10);
		gpgs.signIn();
		idle();
		// signIn starts the sign-in screen for a result. The test builds that screen, presses its
		// positive button and hands the screen's result code back to gpgs.
		ShadowActivity.IntentForResult signIn = shadowOf(gpgs).getNextStartedActivityForResult();
		Activity screen = Robolectric.buildActivity(GamesScreen.class, signIn.intent).setup().get();
		screen.findViewById(android.R.id.button1).performClick();
		// Messages are cleared so the final assert sees only what the returned result caused, in
		// order: onConnected, then onSignInSucceeded.
		UnityPlayer.messages.clear();
		shadowOf(gpgs).receiveResult(signIn.intent, shadowOf(screen).getResultCode(), new Intent());
		idle();
		assertEquals("[GPGS.onConnected(), GPGS.onSignInSucceeded()]", UnityPlayer.messages.toString());
	}

	@Test
	public void scoresAndTheirLookUps() {
		// Lookup replies read status^value^id. After one score of 500, lb_high gives rank 1 and
		// raw score 500. lb_time has no score, so its rank is -1 and its score order is 0. The
		// unknown lb_none gets a nonzero status for both lookups.
		gpgs.submitScore("lb_high", 500);
		idle();
		sent("GPGS.OnScoreSubmitted(0^^lb_high)");
		gpgs.requestLeaderboardRankForId("lb_high", 2, 0);
		gpgs.requestLeaderboardRawScoreForId("lb_high", 2, 0);
		gpgs.requestLeaderboardNameForId("lb_high");
		gpgs.requestLeaderboardScoreOrderForId("lb_time");
		gpgs.requestLeaderboardRankForId("lb_time", 2, 0);
		gpgs.requestLeaderboardNameForId("lb_none");
		gpgs.requestLeaderboardRawScoreForId("lb_none", 2, 0);
		idle();
		sent("GPGS.receiveLeaderboardRankForId(0^1^lb_high)");
		sent("GPGS.receiveLeaderboardRawScoreForId(0^500^lb_high)");
		sent("GPGS.receiveLeaderboardNameForId(0^High score^lb_high)");
		sent("GPGS.receiveLeaderboardScoreOrderForId(0^0^lb_time)");
		sent("GPGS.receiveLeaderboardRankForId(0^-1^lb_time)");
		sent("GPGS.receiveLeaderboardNameForId(110011^^lb_none)");
		sent("GPGS.receiveLeaderboardRawScoreForId(1^-1^lb_none)");
		gpgs.displayLeaderboardForId("lb_high");
		assertEquals(GamesScreen.class.getName(), shadowOf(gpgs).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void achievementsAndTheirLookUps() {
		// ach_waves, defined with 10 steps, accepts an increment of 4, while incrementing
		// ach_first, defined with 0 steps, gets status 3002. The achievements screen then shows
		// ach_waves as locked at 4 of 10.
		gpgs.unlockAchievement("ach_first");
		gpgs.incrementAchievement("ach_waves", 4);
		gpgs.incrementAchievement("ach_first", 1);
		gpgs.requestAchievementCurrentStepsForId("ach_waves");
		gpgs.requestAchievementStateForId("ach_first");
		gpgs.requestAchievementNameForId("ach_waves");
		gpgs.requestAchievementTypeForId("ach_none");
		idle();
		sent("GPGS.OnAchievementUnlock(0^^ach_first)");
		sent("GPGS.OnAchievementIncrement(0^^ach_waves)");
		sent("GPGS.OnAchievementIncrement(3002^^ach_first)");
		sent("GPGS.receiveAchievementCurrentStepsForId(0^4^ach_waves)");
		sent("GPGS.receiveAchievementStateForId(0^0^ach_first)");
		sent("GPGS.receiveAchievementNameForId(0^Ten waves^ach_waves)");
		sent("GPGS.receiveAchievementTypeForId(110011^-1^ach_none)");
		gpgs.displayAllAchievements();
		Activity screen = Robolectric.buildActivity(GamesScreen.class, shadowOf(gpgs).getNextStartedActivityForResult().intent).setup().get();
		assertTrue(shadowOf(screen.getWindow().getDecorView()).innerText().contains("Ten waves (locked 4/10)"));
	}

	@Test
	public void cloudSaveLoadsAndResolvesAConflict() {
		// The first update and the first load both see slot 2 holding ab. A second client then
		// writes zz straight to the same slot, so the next update from gpgs answers with status 2
		// and both the local abc and the stored zz. resolveState with version "2" and the bytes
		// abczz then loads abczz.
		gpgs.updateCloudStorageState(2, "ab".getBytes());
		gpgs.loadCloudStorageState(2);
		idle();
		sent("GPGS.onUpdateStateLoaded(0^2^ab)");
		sent("GPGS.onLoadStateLoaded(0^2^ab)");
		AppStateClient other = new AppStateClient.Builder(gpgs, null, null).create();
		other.connect();
		idle();
		other.loadState(gpgs, 2);
		other.updateStateImmediate(gpgs, 2, "zz".getBytes());
		gpgs.updateCloudStorageState(2, "abc".getBytes());
		idle();
		sent("GPGS.onUpdateStateLoaded(2^2^abc^zz)");
		gpgs.resolveState(2, "2", "abczz".getBytes());
		idle();
		sent("GPGS.onLoadStateLoaded(0^2^abczz)");
	}

	@Test
	public void quickGameMessagesAndWaitingRoomCancel() {
		// A quick game with one opponent stays auto-matching until the rival calls createRoom(1,
		// 1, 0, null). After that, room_1 lists both participants.
		gpgs.startQuickGame(1, 1);
		idle();
		sent("GPGS.onRoomAutoMatching(room_1_p1^^room_1^1^-1^" + gpgs.myRoom.getCreationTimestamp() + "^room_1_p1^player)");
		GpgAndroidAdapter rival = rival();
		rival.createRoom(1, 1, 0, null);
		idle();
		sent("GPGS.onRoomConnected(0:room_1_p1^^room_1^3^-1^" + gpgs.myRoom.getCreationTimestamp() + "^room_1_p1^player^room_1_p2^rival)");
		// A reliable message from the rival reaches Unity and is also shown as a toast. An
		// unreliable message sent by gpgs is read back from the rival's adapter.
		rival.sendReliableRealTimeMessage("hi".getBytes(), "room_1", "room_1_p1");
		idle();
		sent("GPGS.onRealTimeMessageReceived(hi)");
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
		gpgs.sendUnreliableRealTimeMessageToSome("yo".getBytes(), "room_1", new String[] { "room_1_p2" });
		idle();
		assertEquals("yo", new String(rival.getReceivedMessage().getMessageData()));
		// Cancelling the waiting room makes gpgs leave room_1, and the rival is told that its peer
		// left.
		gpgs.showRealTimeWaitingRoomIntent(2);
		Intent waiting = shadowOf(gpgs).getNextStartedActivityForResult().intent;
		shadowOf(gpgs).receiveResult(waiting, Activity.RESULT_CANCELED, null);
		idle();
		sent("GPGS.onLeftRoom(0:room_1)");
		sent("Rival.onPeerLeft(0)");
	}

	@Test
	public void invitationWaitingAtStartIsJoined() {
		// The rival invites player before gpgs does anything. Stopping and starting the activity
		// and then calling alreadyAvailableInvitations joins that waiting invitation, which makes
		// player the room's second participant.
		GpgAndroidAdapter rival = rival();
		rival.createRoom(0, 0, 0, new String[] { GamesBackend.player("player").getPlayerId() });
		idle();
		sent("GPGS.onInvitationReceived(invitation_2^000000000000^TowerDefense^room_1_p1^rival)");
		controller.stop().start();
		idle();
		gpgs.alreadyAvailableInvitations();
		idle();
		sent("GPGS.onJoinedRoom(0:room_1_p1^^room_1^3^-1^" + gpgs.myRoom.getCreationTimestamp() + "^room_1_p1^rival^room_1_p2^player)");
		sent("Rival.onRoomConnected(0)");
	}
}
