/*
 * Checks the ParseTest demo screen against a ParseServer run in the test: opening it and running
 * the started services leaves this device's installation subscribed to ShowBanner, and clicking
 * button2 starts PopupProxyActivity.
 */
package jp.welvivo.parsemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import jp.welvivo.pushnotification.PopupProxyActivity;
import jp.welvivo.server.ParseServer;
import jp.welvivo.start.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParseTestTest {

	@Test
	public void demoSubscribesShowBannerAndOpensAnEmptyPopup() throws Exception {
		ParseServer.start("TowerDefenseParseApp", "TowerDefenseParseClient");
		ParseTest screen = Robolectric.buildActivity(ParseTest.class).setup().get();
		// Services the screen starts run only when this is called, so the channel check must come
		// after it.
		Start.runStartedServices();
		// The installation is found by the installationId stored in the com.parse preferences.
		String id = screen.getSharedPreferences("com.parse", Context.MODE_PRIVATE).getString("installationId", null);
		assertTrue(ParseServer.installations.get(id).getJSONArray("channels").toString().contains("ShowBanner"));
		assertEquals(0x7f080002, R.id.button2);
		screen.findViewById(R.id.button2).performClick();
		assertEquals(PopupProxyActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
