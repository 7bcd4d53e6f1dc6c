/*
 * Checks push registration, delivery and unregistration against a local message cloud. The
 * registrar's intents are delivered by idling the main looper and running the started services,
 * and each result reaches the game as a message to the object named in gameObjectName. A received
 * push must become a notification that opens MainActivity.
 */
package jp.welvivo.TowerDefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import jp.welvivo.server.GcmCloud;
import jp.welvivo.start.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	private MainActivity activity;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		UnityPlayer.messages.clear();
		// Messages to the game go to the object named here.
		MainActivity.gameObjectName = "PushObject";
	}

	private String lastMessage() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// The registrar's intents start services that only run when told to, so each check runs
		// them after idling.
		Start.runStartedServices();
		List<String> messages = UnityPlayer.messages;
		// Gives null when nothing was sent, rather than failing on an empty list.
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	@Test
	public void registerReceiveAndUnregister() throws Exception {
		MainActivity.sendID = "123456789012";
		GCMRegistrar.register(activity, MainActivity.sendID);
		String message = lastMessage();
		// A registration id is reported as "APA91b" followed by 40 hex digits.
		assertTrue(message, message.matches("PushObject\\.OnRegistered\\(APA91b[0-9a-f]{40}\\)"));
		// The id is the text between the opening parenthesis and the closing one at the end.
		String registrationId = message.substring(message.indexOf('(') + 1, message.length() - 1);

		assertTrue(GcmCloud.send(registrationId, "{'message':'Wave 5 is ready','appName':'TowerDefense'}"));
		lastMessage();
		// Pushed messages are posted under notification id 0.
		Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Wave 5 is ready", notification.tickerText.toString());
		assertEquals("TowerDefense", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		GCMRegistrar.unregister(activity);
		assertEquals("PushObject.OnUnregistered(Unregistered)", lastMessage());
		// After unregistering, the cloud refuses to deliver to the old id and send returns false.
		assertFalse(GcmCloud.send(registrationId, "{'message':'gone'}"));
	}

	@Test
	public void registrationWithoutSenderIsRefused() throws Exception {
		MainActivity.sendID = null;
		GCMRegistrar.register(activity, MainActivity.sendID);
		// A null sender id is refused with INVALID_SENDER.
		assertEquals("PushObject.OnError(INVALID_SENDER)", lastMessage());
	}
}
