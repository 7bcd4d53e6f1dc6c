/*
 * Checks the game activity and its static helpers under Robolectric: the launcher, clipboard,
 * notifications posted at once or from alarms, timer toasts, device checks and sensor forwarding.
 * Alarms are fired by sending their pending intents directly, and toasts and notifications are
 * read back from the shadows. The controller is kept so a test can pause and resume the activity.
 */
package jp.welvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import jp.welvivo.TowerDefense.MainActivity;
import jp.welvivo.isappinstalled.IsAppInstalled;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomActivityTest {

	/**
	 * Kept so sensorReadingsReachThePlayer can pause and resume the activity and make it register
	 * its sensor listeners again.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private Notification shown() {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are posted with R.string.app_name as their id, so the latest one under
		// that id is read.
		return shadowOf(manager).getNotification(R.string.app_name);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	private void fireNextAlarm() throws Exception {
		// Sending the alarm's pending intent directly stands in for the alarm going off, and
		// idling lets the receiver post its result.
		alarms().getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launcherIsTheUnityHost() {
		// Starting MainActivity makes it UnityPlayer's current activity.
		assertEquals(activity, UnityPlayer.currentActivity);
		Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
	}

	@Test
	public void clipboardTakesTheText() {
		CustomActivity.SetClipBoard(activity, "invite code 42");
		// The clipboard is written from the main looper, so it must be idled first.
		shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("invite code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void notificationIsPostedAndOpensTheGame() {
		CustomActivity.setNotification(activity, 60, "Energy full", "Come back and play", true);
		Notification notification = shown();
		assertEquals("Energy full", notification.tickerText.toString());
		assertEquals("TowerDefense", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back and play", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The vibration pattern's second entry, a duration of 300, is checked.
		assertEquals(300, notification.vibrate[1]);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		// The notification's tap opens UnityPlayerActivity, not MainActivity.
		assertEquals("com.unity3d.player.UnityPlayerActivity", opens.getComponent().getClassName());
	}

	@Test
	public void timerNotificationFiresWithSound() throws Exception {
		CustomActivity.setTimerNotification(activity, 30, "Tower ready", "Your tower is built", false);
		// The alarm is set 30 seconds ahead. The window of more than 25 s and at most 30 s allows
		// for the time the test has taken.
		long due = alarms().peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(due > 25000 && due <= 30000);
		// Nothing is posted before the alarm fires.
		assertNull(shown());
		fireNextAlarm();
		assertEquals("Tower ready", shown().tickerText.toString());
		assertEquals("android.resource://jp.welvivo.TowerDefense/raw/notifsound", shown().sound.toString());
	}

	@Test
	public void cancelDropsTimersAndANewTimerKeepsItsOwnText() throws Exception {
		CustomActivity.cancelNotification(); // nothing set: nothing to do
		CustomActivity.setTimerNotification(activity, 10, "old", "old desc", false);
		CustomActivity.setTimerNotification(activity, 20, "older", "older desc", false);
		CustomActivity.cancelNotification();
		// One cancel removes both earlier timers.
		assertNull(alarms().getNextScheduledAlarm());
		CustomActivity.setTimerNotification(activity, 10, "new", "new desc", false);
		fireNextAlarm();
		assertEquals("new", shown().tickerText.toString());

		// the game's process restarts: the alarms stay registered, the in-memory list of timers is empty
		CustomActivity.setTimerNotification(activity, 10, "before restart", "", false);
		java.lang.reflect.Field list = CustomActivity.class.getDeclaredField("pendingIntentList");
		list.setAccessible(true);
		((java.util.List<?>) list.get(null)).clear();
		CustomActivity.cancelNotification();
		// Cancel still removes the alarm that was set before the list was cleared.
		assertNull(alarms().getNextScheduledAlarm());
		CustomActivity.setTimerNotification(activity, 10, "after restart", "", false);
		fireNextAlarm();
		assertEquals("after restart", shown().tickerText.toString());
	}

	@Test
	public void timerToastShowsTheLatestMessage() throws Exception {
		CustomActivity.showTimerToast(activity, 5, "first");
		CustomActivity.showTimerToast(activity, 5, "second");
		// The second toast timer replaces the first, so only one alarm is left, and it shows the
		// latest text.
		assertEquals(1, alarms().getScheduledAlarms().size());
		fireNextAlarm();
		assertEquals("second", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void toastIsShown() {
		CustomActivity.showToast(activity, "Saved");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deviceChecks() {
		assertTrue(CompatibilityManager.isHoneycomb());
		assertFalse(CompatibilityManager.isKindleFire());
		// Reflects the SDK level the Robolectric test runs at.
		assertEquals(35, CompatibilityManager.getSdkVersion());
		assertTrue(IsAppInstalled.isAppInstalled("jp.welvivo.TowerDefense"));
		assertFalse(IsAppInstalled.isAppInstalled("com.example.unknown"));
	}

	@Test
	public void sensorReadingsReachThePlayer() {
		ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		controller.pause().resume();
		// The event puts standard gravity on the z axis. The player must receive it divided by
		// that value and negated: x gives -0.0, y stays 0.0 and z gives 9.80665 / 9.80665 = 1,
		// negated to -1.0.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0f, 0f, 9.80665f }).build());
		shadowOf(Looper.getMainLooper()).idle();
		UnityPlayer player = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(player.readings.toString(), player.readings.contains("accel -0.0 0.0 -1.0"));
	}
}
