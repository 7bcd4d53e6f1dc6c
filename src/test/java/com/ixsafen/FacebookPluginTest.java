/*
 * Robolectric tests for FacebookPlugin inside the game's MainActivity, checking the
 * FacebookManager messages it sends through UnityPlayer. The plug-in is a static singleton and
 * SessionEvents keeps static listener lists, so each test empties them by reflection to behave
 * like a fresh run. login() walks the whole login flow: init with an app id, the login screen
 * started for a result, a button pressed on that screen, and its result handed back to the
 * activity.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.android.LoginActivity;
import com.facebook.android.SessionEvents;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.List;

import jp.welvivo.TowerDefense.MainActivity;
import jp.welvivo.TowerDefense.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookPluginTest {

	private MainActivity activity;

	@Before
	public void launch() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// a new run of the game: no plug-in yet and no session listeners
		set(FacebookPlugin.class, "_instance", null);
		// The listener lists are private static fields, so they are reached by reflection and
		// emptied in place.
		for (String listeners : new String[] { "authListeners", "logoutListeners" }) {
			Field field = SessionEvents.class.getDeclaredField(listeners);
			field.setAccessible(true);
			((List<?>) field.get(null)).clear();
		}
		UnityPlayer.messages.clear();
	}

	/**
	 * Sets a static field, even a private one, and is used to drop the plug-in's singleton between
	 * runs.
	 */
	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Gives the most recent message sent to Unity, and fails if none was sent.
	 */
	private static String last() {
		return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
	}

	/** The user answers the login screen; its result comes back to the game's activity. */
	private FacebookPlugin login(int button) {
		// The looper is idled after instance() and again after the result, so work posted by each
		// step has finished.
		FacebookPlugin plugin = FacebookPlugin.instance();
		idle();
		plugin.init("4242");
		plugin.showLoginDialog(new String[] { "email" });
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Activity screen = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
		screen.findViewById(button).performClick();
		// The login screen's result code and intent are passed back to the activity as Android
		// would return them.
		shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
		return plugin;
	}

	@Test
	public void loginSucceedsAndTheSessionIsRestoredNextRun() throws Exception {
		FacebookPlugin plugin = login(R.id.facebook_ok);
		assertEquals("FacebookManager.facebookLoginSucceeded()", last());
		assertTrue(plugin.isSessionValid());
		String token = plugin.getSessionToken();

		set(FacebookPlugin.class, "_instance", null);
		FacebookPlugin.instance().init("4242");
		assertTrue(FacebookPlugin.instance().isSessionValid());
		assertEquals(token, FacebookPlugin.instance().getSessionToken());
	}

	@Test
	public void cancelledLoginFails() {
		FacebookPlugin plugin = login(R.id.facebook_cancel);
		assertEquals("[FacebookManager.facebookLoginDidFail(Cancelled)]", UnityPlayer.messages.toString());
		assertFalse(plugin.isSessionValid());
	}

	@Test
	public void graphAndRestRequestsAnswer() {
		FacebookPlugin plugin = login(R.id.facebook_ok);
		Bundle post = new Bundle();
		post.putString("message", "Wave 10 cleared");
		plugin.graphRequest("me/feed", "POST", post);
		idle();
		// A POST answers with the new object's id. The following GET of the same feed must contain
		// the posted message, and the REST call answers with a bare number.
		assertTrue(last(), last().startsWith("FacebookManager.facebookDidReceiveCustomRequest({\"id\":\""));
		plugin.graphRequest("me/feed", "GET", null);
		idle();
		assertTrue(last(), last().contains("\"message\":\"Wave 10 cleared\""));
		plugin.restRequest("users.getLoggedInUser", new Bundle());
		idle();
		assertTrue(last(), last().matches("FacebookManager.facebookDidReceiveCustomRequest\\(\\d+\\)"));
	}

	@Test
	public void extendAccessTokenGivesANewToken() {
		FacebookPlugin plugin = login(R.id.facebook_ok);
		String token = plugin.getSessionToken();
		plugin.extendAccessToken();
		idle();
		// Extending sends the new expiry read from the plug-in's Facebook object and replaces the
		// token.
		assertEquals("FacebookManager.facebookDidExtendToken(" + plugin._facebook.getAccessExpires() + ")", last());
		assertFalse(token.equals(plugin.getSessionToken()));
	}

	@Test
	public void theSavedTokenStillAnswersAfterAnExtendAndARestart() throws Exception {
		// Checks that a restarted plug-in can still make a graph request after the token was
		// extended, not only after login.
		login(R.id.facebook_ok).extendAccessToken();
		idle();
		set(FacebookPlugin.class, "_instance", null);
		FacebookPlugin.instance().init("4242");
		FacebookPlugin.instance().graphRequest("me", "GET", null);
		idle();
		assertTrue(last(), last().startsWith("FacebookManager.facebookDidReceiveCustomRequest({\"id\":"));
	}

	@Test
	public void dialogSharesOrIsCancelled() {
		FacebookPlugin plugin = login(R.id.facebook_ok);
		Bundle params = new Bundle();
		params.putString("name", "TowerDefense");
		plugin.showDialog("feed", params);
		// Pressing OK in the feed dialog sends two messages: first the completed URL with a post
		// id, then the plain completion. Cancelling sends the did-not-complete message.
		ShadowDialog.getLatestDialog().findViewById(R.id.facebook_ok).performClick();
		int n = UnityPlayer.messages.size();
		assertTrue(UnityPlayer.messages.get(n - 2), UnityPlayer.messages.get(n - 2).matches("FacebookManager.facebookDialogDidCompleteWithUrl\\(post_id=\\d+_\\d+\\)"));
		assertEquals("FacebookManager.facebookDialogDidComplete()", last());
		plugin.showDialog("feed", params);
		ShadowDialog.getLatestDialog().findViewById(R.id.facebook_cancel).performClick();
		idle();
		assertEquals("FacebookManager.facebookDialogDidNotComplete()", last());
	}

	@Test
	public void logoutEndsTheSession() {
		FacebookPlugin plugin = login(R.id.facebook_ok);
		plugin.logout();
		idle();
		assertEquals("FacebookManager.facebookDidLogout()", last());
		assertFalse(plugin.isSessionValid());
		// Logout also removes the saved access token from the facebook-session preferences.
		assertNull(activity.getSharedPreferences("facebook-session", 0).getString("access_token", null));
	}

	@Test
	public void callsWithoutASessionFail() {
		// With no login, logout sends nothing. The dialog, the graph request and the token
		// extension each fail with their own message, in call order.
		FacebookPlugin plugin = FacebookPlugin.instance();
		idle();
		assertFalse(plugin.isSessionValid());
		assertEquals("", plugin.getSessionToken());
		plugin.init("4242");
		plugin.logout();
		plugin.showDialog("feed", new Bundle());
		plugin.graphRequest("me", "GET", null);
		plugin.extendAccessToken();
		idle();
		assertEquals("[FacebookManager.facebookDialogDidFailWithError(An active access token must be used to show a dialog.), "
				+ "FacebookManager.facebookCustomRequestDidFail(An active access token must be used to query information about the current user.), "
				+ "FacebookManager.facebookFailedToExtendToken(An active access token must be used to extend it.)]", UnityPlayer.messages.toString());
	}
}
