/*
 * Tests push handling end to end against a ParseServer run with the app's keys before MainActivity
 * launches. ParseManager.Init and the channel calls update this device's installation on the
 * server. ParseServer.push queues a payload for a channel, and poll fires the service's scheduled
 * alarm so it fetches what was queued. Popup actions start PopupProxyActivity with a dialog,
 * banner actions post a big-picture notification, and plain alerts post an ordinary notification
 * that opens the game. Also covered: broadcasts without data, Init when the app's meta-data is
 * missing, and CustomData storage.
 */
package jp.welvivo.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.List;

import jp.welvivo.TowerDefense.MainActivity;
import jp.welvivo.server.ParseServer;
import jp.welvivo.start.Start;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ParseManagerTest {

	private MainActivity activity;

	@Before
	public void launch() throws Exception {
		ParseServer.start("TowerDefenseParseApp", "TowerDefenseParseClient");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private JSONObject installation() {
		// The id kept in the com.parse preferences keys this device's installation record on the
		// server.
		String id = activity.getSharedPreferences("com.parse", Context.MODE_PRIVATE).getString("installationId", null);
		return ParseServer.installations.get(id);
	}

	/** The service's next poll: its alarm fires and it fetches what the server queued. */
	private void poll() throws Exception {
		// Sends the alarm's PendingIntent; idling then delivers it on the main looper, and only
		// after that does runStartedServices find the service it started to run.
		shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Start.runStartedServices();
	}

	private Intent nextStarted() {
		return shadowOf(activity.getApplication()).getNextStartedActivity();
	}

	@Test
	public void popupPushOpensTheGameFromTheLeftButton() throws Exception {
		ParseManager.Init(activity, null);
		Start.runStartedServices();
		assertEquals("[\"Everyone\"]", installation().getJSONArray("channels").toString());
		// push returns the number of installations it reached; 1 means only this device is on
		// Everyone. The dialog asserts show l and r becoming the left and right button texts.
		assertEquals(1, ParseServer.push("Everyone", "{'action':'jp.welvivo.pushnotification.POPUP','title':'Event','alert':'Boss tonight','l':'Play','r':'Later'}"));
		poll();
		Intent popup = nextStarted();
		assertEquals(PopupProxyActivity.class.getName(), popup.getComponent().getClassName());
		PopupProxyActivity proxy = Robolectric.buildActivity(PopupProxyActivity.class, popup).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Event", text(dialog, "ctitle"));
		assertEquals("Boss tonight", text(dialog, "msg"));
		assertEquals("Later", text(dialog, "rightbtn"));
		assertEquals("Play", text(dialog, "leftbtn"));
		// The left button opens MainActivity and finishes the proxy.
		dialog.findViewById(id("leftbtn")).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(proxy).getNextStartedActivity().getComponent().getClassName());
		assertTrue(proxy.isFinishing());

		// A payload without an action posts a notification whose tap opens MainActivity.
		ParseServer.push("Everyone", "{'alert':'Daily bonus'}");
		poll();
		Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Daily bonus", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	private int id(String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	private String text(AlertDialog dialog, String name) {
		return ((TextView) dialog.findViewById(id(name))).getText().toString();
	}

	@Test
	public void bannerPushPostsABigPicture() throws Exception {
		ParseManager.Init(activity, "Everyone");
		ParseManager.RegisterChannel("ShowBanner");
		Start.runStartedServices();
		assertTrue(installation().getJSONArray("channels").toString().contains("ShowBanner"));
		ParseServer.push("ShowBanner", "{'action':'jp.welvivo.pushnotification.BANNER','t':'New tower','c':'Laser tower is here','url':'" + ParseServer.fileUrl("banner.png") + "'}");
		poll();
		List<Notification> shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// The picture is fetched off the main thread, so the notification may come late; this
		// waits up to 200 rounds of 25 ms, about five seconds.
		for (int i = 0; i < 200 && shown.isEmpty(); i++) {
			Thread.sleep(25);
			shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		}
		Notification banner = shown.get(0);
		assertEquals("New tower", banner.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(320, ((android.graphics.Bitmap) banner.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());

		// Unregistering leaves only the channel Init subscribed to.
		ParseManager.UnRegisterChannel("ShowBanner");
		Start.runStartedServices();
		assertEquals("[\"Everyone\"]", installation().getJSONArray("channels").toString());
	}

	@Test
	public void pushWithoutDataOpensNothing() throws Exception {
		// Actions sent with no push data neither start an activity nor post a notification.
		activity.sendBroadcast(new Intent("jp.welvivo.pushnotification.POPUP").setPackage(activity.getPackageName()));
		activity.sendBroadcast(new Intent("jp.welvivo.pushnotification.BANNER").setPackage(activity.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(nextStarted());
		assertEquals(0, shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void initWithoutMetaDataTriesOnceMoreThroughTheProxy() {
		// Without meta-data Init starts ParseProxyActivity instead; the proxy finishes without
		// starting anything, so the retry stops there.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
		ParseManager.Init(activity, "Everyone");
		Intent retry = nextStarted();
		assertEquals(ParseProxyActivity.class.getName(), retry.getComponent().getClassName());
		ParseProxyActivity proxy = Robolectric.buildActivity(ParseProxyActivity.class, retry).setup().get();
		assertTrue(proxy.isFinishing());
		assertNull(shadowOf(proxy).getNextStartedActivity());
		assertNull(nextStarted());
	}

	@Test
	public void customDataKeepsValues() {
		// A missing key reads as an empty string, including after RemoveKey.
		assertEquals("", CustomData.GetData(activity, "stage"));
		CustomData.SaveData(activity, "stage", "12");
		assertEquals("12", CustomData.GetData(activity, "stage"));
		CustomData.RemoveKey(activity, "stage");
		assertEquals("", CustomData.GetData(activity, "stage"));
	}
}
