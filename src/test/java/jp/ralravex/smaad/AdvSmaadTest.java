/*
 * Checks the install-referrer conversion tracker against a local server. A referrer broadcast is
 * stored in shared preferences, and the tracker's calls then run on their own threads. The tests
 * read the server's logged request paths and the default preferences the tracker writes. This
 * covers one-time referrer reporting, lifetime-value reports, withdrawal, and a conversion that
 * redirects to the browser.
 */
package jp.ralravex.smaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import jp.welvivo.servers.SmaadServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvSmaadTest {

	private Activity activity;
	private SmaadServer server;

	@Before
	public void launch() throws Exception {
		server = SmaadServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stop() {
		// Each test starts its own server, so it is stopped after every test.
		server.stop();
	}

	/** Runs the call on a thread of its own, as the game's calls come. */
	private static void fromGame(Runnable call) throws Exception {
		// The call runs on a thread of its own, and join makes the test wait until every request
		// that call made has reached the server.
		Thread thread = new Thread(call);
		thread.start();
		thread.join();
	}

	private void installedFrom(String referrer) {
		// The broadcast is aimed at this package, and idling delivers it to the app's referrer
		// receiver.
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName()).putExtra("referrer", referrer));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String preference(String key) {
		// String.valueOf turns a missing key into "null", which is what the later checks on absent
		// preferences compare against.
		return String.valueOf(PreferenceManager.getDefaultSharedPreferences(activity).getAll().get(key));
	}

	@Test
	public void referrerIsStoredReportedOnceAndLtvFollows() throws Exception {
		installedFrom("smaad__tower");
		assertEquals("smaad__tower", activity.getSharedPreferences("smaadCnt", 0).getString("smaad-referrer", null));
		fromGame(() -> new AdvSmaad(activity, true).doConvNetwork());
		// The first conversion sends two requests, and the second is the referrer ping. That ping
		// carries the stored referrer, the version and the stored uuid.
		assertEquals(2, server.requests.size());
		assertTrue(server.requests.get(1).startsWith("/ping/referrer?affid=smaad__tower&v=2.1.2&uu=" + preference("smaad-uuid") + "&mi="));
		assertTrue(activity.getSharedPreferences("smaadCnt", 0).getBoolean("connected", false));
		fromGame(() -> new AdvSmaad(activity, true).doConvNetwork()); // already converted: nothing is sent
		assertEquals(2, server.requests.size());

		fromGame(() -> AdvSmaad.reportLTV1(activity));
		// The first lifetime-value report sends cnt=0 and then stores a send count of 1.
		assertEquals("/ltvFromAppli.php?report=ltv1&uu=" + preference("smaad-uuid") + "&cnt=0", server.requests.get(2));
		assertEquals("1", preference("smaad-ltv-send-count"));
		// A converted user never gets the "isnt-user" flag, so the key stays absent.
		assertEquals("null", preference("smaad-isnt-user"));
	}

	@Test
	public void deviceTheServerCountedIsNotReportedAgain() throws Exception {
		installedFrom("smaad__tower");
		fromGame(() -> new AdvSmaad(activity).doConvNetwork());
		fromGame(() -> new AdvSmaad(activity).doConvNetwork());
		// With the one-argument constructor, the second call sends a third request, a
		// didconversion ping.
		assertEquals(3, server.requests.size());
		assertTrue(server.requests.get(2).startsWith("/ping/didconversion?"));
	}

	@Test
	public void userWhoNeverConvertedGetsNoLtv() throws Exception {
		fromGame(() -> {
			new AdvSmaad(activity);
			AdvSmaad.reportWithdrawal(activity);
		});
		// A tracker that never converted reports a withdrawal, and the user is then flagged with
		// "isnt-user" set to true.
		assertTrue(server.requests.get(0).startsWith("/ltvFromAppli.php?report=withdrawal&uu="));
		assertEquals("true", preference("smaad-isnt-user"));
	}

	@Test
	public void redirectConversionOpensTheBrowser() throws Exception {
		fromGame(() -> {
			AdvSmaad smaad = new AdvSmaad(activity.getApplicationContext()); // the application context, as documented
			smaad.setRedirectUrl("adv7", "towerdefense://home");
			smaad.doConv();
		});
		// Only the path is compared, because the query varies.
		assertEquals("/ping/didconversion", server.requests.get(0).split("\\?")[0]);
		Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The custom scheme and host of the redirect URL are passed to the browser link as cus and
		// cuh.
		assertTrue(browser.getDataString(), browser.getDataString().startsWith(
				"http://ad.smaad.jp/pingFromAppliRdr.php?appid=adv7&s=1&pkid=jp.welvivo.TowerDefense&cus=towerdefense&cuh=home&uu=" + preference("smaad-uuid")));
	}
}
