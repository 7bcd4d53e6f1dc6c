/*
 * Exercises the game-services adapter end to end against an in-process games backend. Each test
 * constructs an adapter named "Gpg", calls it the way the game would, drains the main looper so
 * the backend's callbacks run, and then checks two things: the messages the adapter sent through
 * UnityPlayer, and the data it cached. Tests with two players build a second adapter through
 * connected(). Tests that go through screens use onScreen, which walks the launch chain to the
 * games screen and back.
 */
package com.lorsarel.gpg.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.appstate.OnStateLoadedListener;
import com.google.android.gms.common.StandInClient;
import com.google.android.gms.games.GamesBackend;
import com.google.android.gms.games.GamesScreen;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.unity3d.player.UnityPlayer;

import jp.welvivo.TowerDefense.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpgAndroidAdapterTest {

	private Activity activity;
	private GpgAndroidAdapter gpg;

	@Before
	public void setUp() {
		// The backend is reset and its two achievements and one leaderboard are defined before the
		// activity starts, so every test sees the same catalogue. That catalogue is why the game
		// reports 2 achievements in total.
		GamesBackend.reset();
		GamesBackend.defineAchievement("ach_first", "First tower", "Build a tower", 0, false);
		GamesBackend.defineAchievement("ach_waves", "Ten waves", "Survive ten waves", 10, true);
		GamesBackend.defineLeaderboard("lb_high", "High score", Leaderboard.SCORE_ORDER_LARGER_IS_BETTER);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Messages logged while the activity was starting are dropped, so sent() only sees what
		// the adapter itself sends.
		UnityPlayer.messages.clear();
		gpg = new GpgAndroidAdapter("Gpg", true, true);
	}

	/**
	 * Backend results are posted to the main looper, so nothing the adapter reports is visible
	 * until this runs.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The failure message lists every message sent so far, which shows what arrived instead.
	 */
	private static void sent(String message) {
		assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.contains(message));
	}

	/**
	 * The device account is set only while the adapter is being constructed and is then put back
	 * to "player". The second adapter therefore connects as its own player, and any adapter built
	 * later gets the usual account.
	 */
	private GpgAndroidAdapter connected(String account, String name) {
		StandInClient.deviceAccount = account;
		GpgAndroidAdapter adapter = new GpgAndroidAdapter(name, true, true);
		StandInClient.deviceAccount = "player";
		adapter.connect(true);
		idle();
		return adapter;
	}

	/** Opens the screen a call put behind ProxyActivity, lets act work it, and hands its answer back. */
	private void onScreen(java.util.function.Consumer<Activity> act) {
		// The adapter's call started ProxyActivity from the game activity, and that intent is
		// taken here to build the proxy.
		Activity proxy = Robolectric.buildActivity(ProxyActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		Intent opened = shadowOf(proxy).getNextStartedActivityForResult().intent;
		Activity screen = Robolectric.buildActivity(GamesScreen.class, opened).setup().get();
		act.accept(screen);
		// Handing the screen's result code and intent back to the proxy, then idling, delivers the
		// adapter's completion message.
		shadowOf(proxy).receiveResult(opened, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	@Test
	public void connectsAndReadsPlayerAndGame() {
		// Loading games before connecting is refused with false.
		assertFalse(gpg.loadGame());
		// connect returns at once and only marks the adapter as connecting; onConnected arrives
		// after the looper is idled.
		assertTrue(gpg.connect(false));
		assertTrue(gpg.isConnecting());
		idle();
		sent("Gpg.onConnected(0)");
		assertTrue(gpg.isConnected());
		assertEquals("player", gpg.getGamesClient().getCurrentPlayer().getDisplayName());
		assertTrue(gpg.loadGame());
		idle();
		sent("Gpg.onGamesLoaded(0)");
		assertEquals("000000000000", gpg.getGames().get(0).getApplicationId());
		assertEquals(2, gpg.getGames().get(0).getAchievementTotalCount());
		gpg.disconnect();
		sent("Gpg.onDisconnected(0)");
		assertFalse(gpg.isConnected());
	}

	@Test
	public void signedOutPlayerSignsInThroughTheResolver() {
		gpg.connect(true);
		idle();
		// After signOut, connect(true) fails with status 4, as sent() checks. connect(false) then
		// starts ConnectionResolver, which opens the sign-in screen.
		gpg.signOut();
		gpg.connect(true);
		idle();
		sent("Gpg.onConnectionFailed(4)");
		gpg.connect(false);
		idle();
		Activity resolver = Robolectric.buildActivity(ConnectionResolver.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		Intent signIn = shadowOf(resolver).getNextStartedActivityForResult().intent;
		Activity screen = Robolectric.buildActivity(GamesScreen.class, signIn).setup().get();
		screen.findViewById(android.R.id.button1).performClick();
		// Clicking button1 sets the screen's result code, which is returned to the resolver
		// without an intent. The resolver then completes the connection.
		shadowOf(resolver).receiveResult(signIn, shadowOf(screen).getResultCode(), null);
		idle();
		assertTrue(gpg.isConnected());
		// onConnected must be the last message, so no later failure may follow the sign-in.
		assertEquals("Gpg.onConnected(0)", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
	}

	@Test
	public void achievementsAndScores() {
		gpg.connect(true);
		idle();
		gpg.getGamesClient().unlockAchievement("ach_first");
		gpg.getGamesClient().incrementAchievement("ach_waves", 3);
		gpg.getGamesClient().submitScore("lb_high", 1200);
		assertTrue(gpg.loadAchievements());
		idle();
		sent("Gpg.onAchievementsLoaded(0)");
		assertEquals(0, gpg.getAchievements().get(0).getState());
		// The achievements come back in definition order: the unlocked one reports state 0, and
		// the incremental one holds the 3 steps added above.
		assertEquals(3, gpg.getAchievements().get(1).getCurrentSteps());
		assertTrue(gpg.loadTopScores("lb_high", 2, 0, 10));
		// A second score load while the first is still pending is refused with false.
		assertFalse(gpg.loadPlayerCenteredScores("lb_high", 2, 0, 10));
		idle();
		sent("Gpg.onLeaderboardScoresLoaded(0)");
		assertEquals(1200, gpg.getLeaderboardScoresData().get(0).getRawScore());
		assertEquals("High score", gpg.getLeaderboardScoresSource().getDisplayName());
		// A load for an undefined leaderboard reports status 1. The cached score data is then
		// still one entry long.
		gpg.loadPlayerCenteredScores("lb_unknown", 2, 0, 10);
		idle();
		sent("Gpg.onLeaderboardScoresLoaded(1)");
		assertEquals(1, gpg.getLeaderboardScoresData().getCount());
		assertTrue(gpg.showLeaderboard("lb_high"));
		Activity screen = Robolectric.buildActivity(GamesScreen.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// The leaderboard screen lists its entries as rank, name and raw score.
		assertTrue(shadowOf(screen.getWindow().getDecorView()).innerText().contains("1. player  1200"));
	}

	@Test
	public void cloudSaveWithConflict() {
		gpg.connect(true);
		idle();
		gpg.loadState(1);
		gpg.updateState(1, "abc".getBytes()); // asked for before the load's result comes
		idle();
		// With nothing stored yet, the load reports status 2002. The update queued before it
		// completes still saves with status 0.
		sent("Gpg.onStateLoaded(2002 1)");
		sent("Gpg.onStateSaved(0 1)");
		UnityPlayer.messages.clear();
		// A second client on the same activity writes "xyz" to key 1 straight away. The adapter's
		// next update to that key therefore conflicts with the server copy.
		AppStateClient other = new AppStateClient.Builder(activity, null, null).create();
		other.connect();
		idle();
		OnStateLoadedListener ignore = new OnStateLoadedListener() {
			public void onStateConflict(int key, String version, byte[] local, byte[] server) {
			}

			public void onStateLoaded(int status, int key, byte[] local) {
			}
		};
		other.loadState(ignore, 1);
		other.updateStateImmediate(ignore, 1, "xyz".getBytes());
		gpg.updateState(1, "abd".getBytes());
		idle();
		sent("Gpg.onStateConflicted(0 1)");
		assertArrayEquals("xyz".getBytes(), gpg.getStateConflictData(1));
		// The conflict is resolved with merged data and its token. A later load returns exactly
		// that merged value.
		gpg.resolveState(1, gpg.getStateConflictToken(1), "xyzd".getBytes());
		gpg.listStates();
		idle();
		assertEquals(1, gpg.getStates().getCount());
		gpg.loadState(1);
		idle();
		sent("Gpg.onStateLoaded(0 1)");
		assertArrayEquals("xyzd".getBytes(), gpg.getStateLocalData(1));
		// After the delete, loading the same key reports 2002 again, as for a key that was never
		// written.
		gpg.deleteState(1);
		gpg.loadState(1);
		idle();
		sent("Gpg.onStateDeleted(0 1)");
		sent("Gpg.onStateLoaded(2002 1)");
	}

	@Test
	public void quickMatchAndMessages() {
		gpg.connect(true);
		idle();
		// The rival joins through its own adapter, so its messages carry the "Rival" prefix.
		GpgAndroidAdapter rival = connected("rival", "Rival");
		assertTrue(gpg.createRoom(1, 1, 0, null));
		idle();
		sent("Gpg.onRoomAutoMatching(0)");
		// The first adapter is left waiting in auto-matching until the rival asks for the same
		// kind of room. Then both sides report the room as connected.
		rival.createRoom(1, 1, 0, null);
		idle();
		sent("Gpg.onPeerJoined(0)");
		sent("Gpg.onRoomConnected(0)");
		sent("Rival.onRoomConnected(0)");
		Room room = gpg.getConnectedRoom();
		// Participant 1 is the rival, because participant 0 is the player who created the room.
		String rivalId = room.getParticipants().get(1).getParticipantId();
		assertTrue(gpg.sendReliableRealTimeMessage("hi".getBytes(), room.getRoomId(), rivalId));
		assertTrue(gpg.sendReliableRealTimeMessage("again".getBytes(), room.getRoomId(), rivalId));
		idle();
		// Two reliable messages were sent, and the rival's cached message is the later one,
		// "again".
		assertArrayEquals("again".getBytes(), rival.getReceivedMessage().getMessageData());
		sent("Rival.onRealTimeMessageReceived(0 " + room.getRoomId() + ")");
		assertTrue(gpg.sendUnreliableRealTimeMessageToAll("x".getBytes(), room.getRoomId()));
		// An unknown room id makes the send return false instead of failing.
		assertFalse(gpg.sendUnreliableRealTimeMessage("x".getBytes(), "room_none", rivalId));
		gpg.leaveRoom(room.getRoomId());
		idle();
		sent("Gpg.onRoomLeft(0 " + room.getRoomId() + ")");
		// Leaving the room reports onRoomLeft to the player and onPeerLeft to the rival.
		sent("Rival.onPeerLeft(0)");
	}

	@Test
	public void invitePlayersThroughTheScreens() {
		GpgAndroidAdapter rival = connected("rival", "Rival");
		gpg.connect(true);
		idle();
		gpg.showSelectPlayers(1, 1);
		onScreen(screen -> {
			((CheckBox) screen.getWindow().getDecorView().findViewWithTag(rival.getGamesClient().getCurrentPlayer().getPlayerId())).setChecked(true);
			screen.findViewById(android.R.id.button1).performClick();
		});
		sent("Gpg.onPlayersSelected(0 0 0)");
		// The selected player ids become the invitees of a room created with no auto-match counts.
		gpg.createRoom(0, 0, 0, gpg.getSelectedPlayers().toArray(new String[0]));
		idle();
		sent("Rival.onInvitationReceived(0)");
		rival.loadInvitations();
		idle();
		assertEquals(1, rival.getInvitations().getCount());
		rival.showInvitationInbox();
		// Each invitation in the inbox is a view tagged with its invitation id, and tapping it
		// selects that invitation.
		onScreen(screen -> ((View) screen.getWindow().getDecorView().findViewWithTag(rival.getReceivedInvitation().getInvitationId())).performClick());
		sent("Rival.onInvitationSelected(0)");
		rival.joinRoom(rival.getSelectedInvitation().getInvitationId());
		idle();
		sent("Rival.onRoomJoined(0)");
		sent("Gpg.onRoomConnected(0)");
		gpg.showRealTimeWaitingRoom(2);
		onScreen(screen -> screen.findViewById(android.R.id.button1).performClick());
		sent("Gpg.onWaitingRoomFinished(0)");
		// The waiting room closed by button1 must be the room this adapter created.
		assertEquals(gpg.getCreatedRoom(), gpg.getRealtimeWaitingRoom());
	}

	@Test
	public void loadsImages() throws Exception {
		gpg.loadImage("android.resource://jp.welvivo.TowerDefense/drawable/app_icon");
		gpg.loadImage("file:///nowhere.png");
		idle();
		sent("Gpg.onImageLoaded(0)");
		// Images are cached in the order they were requested, even though one of them cannot be
		// read.
		Object icon = gpg.getLoadedImages().get(0), missing = gpg.getLoadedImages().get(1);
		// The element type is only known as Object here, so its image data is read through
		// reflection.
		assertTrue(((String) icon.getClass().getMethod("getImageData").invoke(icon)).length() > 0);
		assertEquals("", missing.getClass().getMethod("getImageData").invoke(missing));
	}
}
