/*
 * Registers this device for pushes through PushUnity against a local PushServer, then checks what
 * a push makes the app show. Each test starts the server, clears StoreData's context and builds
 * MainActivity, so every registration runs against a fresh activity. A push travels from
 * PushServer through the main looper to the app's receiver, and Start.runStartedServices then runs
 * the services that receiver started. With notifications on, the push becomes a notification. With
 * only popups on, it opens PopupProxyActivity carrying the message.
 */
package jp.welvivo.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Locale;

import jp.welvivo.TowerDefense.MainActivity;
import jp.welvivo.server.PushServer;
import jp.welvivo.start.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushUnityTest {

	private MainActivity activity;
	/**
	 * The activity's notification manager as Robolectric records it, read after each push to count
	 * and inspect what was posted.
	 */
	private ShadowNotificationManager notifications;

	@Before
	public void launch() throws Exception {
		PushServer.start();
		StoreData.mContext = null; // as in a new process: not the previous test's app
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
		// a phone has the app's icon at hand; Robolectric's package manager is told it
		shadowOf(activity.getPackageManager()).setApplicationIcon(activity.getPackageName(), activity.getDrawable(activity.getApplicationInfo().icon));
	}

	/** Waits for the registration's background tasks to reach the server. */
	private void awaitRegistration(String uuid) throws Exception {
		// Polls at most 200 times, idling the main looper and then sleeping 25 ms each round, so
		// the registration has about five seconds plus the idle time to arrive before the
		// assertion fails.
		for (int i = 0; i < 200 && !PushServer.devices.containsKey(uuid); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(PushServer.devices.containsKey(uuid));
	}

	private void push(String uuid, String title, String message) throws Exception {
		// The push must be accepted by the server. Idling then delivers it to the receiver, and
		// running the started services lets the posted notification or started popup exist once
		// this returns.
		assertTrue(PushServer.push(uuid, title, message));
		shadowOf(Looper.getMainLooper()).idle();
		Start.runStartedServices();
	}

	@Test
	public void registeredDeviceGetsNotificationAndPopup() throws Exception {
		PushUnity.registerPushWithSettingUrl(PushServer.settingsUrl(), "player-1");
		awaitRegistration("player-1");
		// The registration reports the device's default language under "lang".
		assertEquals(Locale.getDefault().getLanguage(), PushServer.devices.get("player-1").get("lang"));
		assertTrue(PushServer.devices.get("player-1").get("reg_id").startsWith("APA91b"));

		push("player-1", "Sale", "Gems 50% off");
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Gems 50% off", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertNotNull(notification.getLargeIcon());
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// Delivery alone starts no activity while popups are off; MainActivity opens only through
		// the notification's content intent.
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
		push("player-1", "Raid", "Dragon spotted");
		assertEquals(2, notifications.size()); // the second push does not replace the first

		// From here pushes open a popup and post no notification.
		PushUnity.setShowPopup(1);
		PushUnity.setShowNotif(0);
		((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		push("player-1", "Event", "Boss tonight");
		// Zero because cancelAll removed the two earlier notifications and this push posted none.
		assertEquals(0, notifications.size());
		Intent popup = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(PopupProxyActivity.class.getName(), popup.getComponent().getClassName());
		// The popup activity gets the push's message text in its "message" extra.
		assertEquals("Boss tonight", popup.getStringExtra("message"));
	}

	@Test
	public void unreachableSettingsFallBackToTheDefaultRegisterUrl() throws Exception {
		// Dropping "/settings" from the settings URL leaves the server's base, from which an
		// unknown settings path and the register path are built.
		String base = PushServer.settingsUrl().replace("/settings", "");
		// The settings request fails at /missing, so registration can only reach the server
		// through the third argument, the register URL.
		PushUnity.registerPushWithSettingUrl(base + "/missing", "player-2", base + "/register/android");
		awaitRegistration("player-2");
	}

	@Test
	public void pushWithoutDataShowsNothing() throws Exception {
		// Replacing "settings" with "register/android" points straight at the register endpoint,
		// skipping the settings step.
		PushUnity.registerPushWithUrl(PushServer.settingsUrl().replace("settings", "register/android"), "player-3");
		awaitRegistration("player-3");
		// A receive broadcast carrying only the sender id and no title or message, which must post
		// no notification.
		activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(activity.getPackageName())
				.addCategory(activity.getPackageName()).putExtra("from", Push.mSenderID));
		shadowOf(Looper.getMainLooper()).idle();
		Start.runStartedServices();
		assertEquals(0, notifications.size());
		// The callback class stored at registration is still there after the empty push.
		assertNotNull(StoreData.getString(Push.CALLBACK_CLASS));
	}
}
