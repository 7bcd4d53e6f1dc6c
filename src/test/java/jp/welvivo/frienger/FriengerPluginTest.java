/*
 * Tests the community plug-in from the game's side against a local community server. The game
 * calls init with app credentials and player identity, then startCommunity, and the test walks the
 * screens that open. launch() restarts the server and clears the lost-connection, maintenance and
 * quit flags, which GlobalData keeps in static fields that would otherwise carry over between
 * tests. next() follows each started intent by building that activity, so a test moves screen by
 * screen as the user would. The cases are browsing hot threads, the unread count, leaving, a
 * refused login, an unreachable server and a maintenance answer.
 */
package jp.welvivo.frienger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.net.ServerSocket;

import jp.welvivo.TowerDefense.MainActivity;
import jp.welvivo.TowerDefense.R;
import jp.welvivo.frienger.baseclass.Thread;
import jp.welvivo.friengerserver.CommunityServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriengerPluginTest {

	private Activity game;
	private Activity shown;
	private FriengerPlugin plugin = new FriengerPlugin();

	@Before
	public void launch() throws Exception {
		CommunityServer.start();
		GlobalData.LOST_CONNECTION = false;
		GlobalData.IS_MAINTAINCE = false;
		GlobalData.isQuit = false;
		game = Robolectric.buildActivity(MainActivity.class).setup().get();
		shown = game;
	}

	/** Runs the main thread until the next screen opens (background tasks finish meanwhile). */
	private Activity next() throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(shown).getNextStartedActivity();
			if (started == null) {
				// Intents started without an activity context land on the application rather than
				// on the shown screen, so both places are checked.
				started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			if (started != null) {
				Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
				return shown = Robolectric.buildActivity(type, started).setup().get();
			}
			// The real sleep gives background tasks time to finish; 500 rounds of 20 ms bound the
			// wait at about 10 s before the test fails.
			java.lang.Thread.sleep(20);
		}
		throw new AssertionError("no screen opened over " + shown);
	}

	/**
	 * Binds an ephemeral port and closes it at once, leaving a port that nothing listens on, so a
	 * connection to it is refused.
	 */
	private static int closedPort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	@Test
	public void enterTheCommunityAndBrowseThreads() throws Exception {
		plugin.init(CommunityServer.APP_ID, CommunityServer.APP_SECRET, "game-user-1", "device-1", "Taro", false, CommunityServer.settingsUrl());
		plugin.startCommunity(game, new String[] { "stage", "12" });
		// The start screen opens first, and home opens after it.
		assertTrue(next() instanceof StartActivity);
		HomeActivity home = (HomeActivity) next();
		assertTrue(plugin.isRunningCommunity());
		// Waits up to 250 rounds of 20 ms for the home screen's hot thread adapter, which marks
		// its data as loaded.
		for (int i = 0; i < 250 && home.hotThreadAdapter == null; i++) {
			java.lang.Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// the popular tab lists the server's hot threads
		String body = GlobalData.getDataFromServer(GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID + "/user/"
				+ GlobalData.USER_ID + "/group/home/?h=" + GlobalData.getAuthentication(), home);
		// The expected title comes from the server's own home response, fetched with the same
		// authentication, so no seeded data is written into the test.
		JSONObject firstHot = new JSONObject(body).getJSONArray("hot_threads").getJSONObject(0);
		ListView list = HomeActivity.popularTabFragment.hotThreadList.getRefreshableView();
		// Header rows come before the items, so the first thread sits at getHeaderViewsCount().
		Thread first = (Thread) list.getItemAtPosition(list.getHeaderViewsCount());
		assertEquals(firstHot.getString("title"), first.getThreadName());
		// tapping it opens its timeline
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent timeline = shadowOf(home).getNextStartedActivity();
		assertEquals(ThreadTimeLineActivity.class.getName(), timeline.getComponent().getClassName());
		assertEquals(firstHot.getString("oid"), timeline.getStringExtra("threadId"));
		// the game asks for the unread count with the token; a wrong secret gets no count (1)
		String count = GlobalData.getDataFromServer(GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID + "/user/"
				+ GlobalData.USER_ID + "/notifications/?h=" + GlobalData.getAuthentication(), home);
		assertEquals(new JSONObject(count).getInt("number_notification"), plugin.getNotificationNumber(game));
		GlobalData.APP_SECRET_KEY = "wrong";
		assertEquals(1, plugin.getNotificationNumber(game));
		// leaving: the leave control closes the community, back to the game
		home.findViewById(R.id.imgLeavePlugin).performClick();
		assertTrue(home.isFinishing());
		assertFalse(plugin.isRunningCommunity());
	}

	@Test
	public void refusedLoginShowsTheError() throws Exception {
		// An app id the server does not know makes the login fail.
		plugin.init("no-such-app", "secret", "game-user-2", "Hanako", false, CommunityServer.settingsUrl());
		plugin.startCommunity(game, null);
		// The first screen opened is passed over; the screen after it must be the error screen.
		next();
		assertTrue(next() instanceof ErrorActivity);
		assertEquals(game.getString(R.string.fg_login_fail_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverDownIsALostConnection() throws Exception {
		// A null URL gives an empty body rather than an exception.
		assertEquals("", GlobalData.getDataFromServer(null, game));
		String down = "http://127.0.0.1:" + closedPort() + "/api";
		// With a third argument of 1, a failed request returns an empty body and leaves
		// LOST_CONNECTION false. The two-argument call below sets the flag, opens the error screen
		// and sets isQuit.
		assertEquals("", GlobalData.getDataFromServer(down, game, 1));
		assertFalse(GlobalData.LOST_CONNECTION);
		assertEquals("", GlobalData.getDataFromServer(down, game));
		assertTrue(GlobalData.LOST_CONNECTION);
		assertTrue(next() instanceof ErrorActivity);
		assertTrue(GlobalData.isQuit);
	}

	@Test
	public void maintenanceAnswerIsTold() throws Exception {
		// A body without result_code is not maintenance, even with a null context. The result_code
		// 9999 body returns true and, given the game, opens the error screen.
		assertFalse(GlobalData.checkMaintainceMode("{\"data\":true}", null));
		assertTrue(GlobalData.checkMaintainceMode("{\"result_code\":9999}", game));
		assertTrue(next() instanceof ErrorActivity);
	}
}
