/*
 * Drives the offer-wall SDK's UnityWrapper against a local OfferWallServer and reads what the SDK
 * sends to the game from UnityPlayer.messages, each entry shaped "Wall.Method(argument)". Before
 * each test the server is reset, the settings expiry cleared, the message list emptied and
 * MainActivity built, so a test sees only its own messages. Calls that run work on other threads
 * are followed by await, which pumps the main looper in real time until a condition holds. asUnity
 * makes a call from a separate thread as the game would, and tap plays the wall page's jumpMarket
 * and waits for the store intent. install puts a package into the shadow package manager so
 * install reports can find it.
 */
package net.cyvenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

import jp.welvivo.TowerDefense.MainActivity;

import net.cyvenor.server.OfferWallServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityWrapperTest {

	/**
	 * One server per test. Tests flip its maintenance flag, record installs in it and count its
	 * taps and events.
	 */
	private OfferWallServer server;
	private Activity game;

	@Before
	public void launch() throws Exception {
		server = OfferWallServer.start();
		server.reset();
		SettingsLoader.setExpireDate(null);
		// Emptied so that message() finds only what this test made the SDK send.
		UnityPlayer.messages.clear();
		game = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Every message the SDK sends is then prefixed "Wall.", which message() relies on.
		UnityWrapper.setHandlerName("Wall");
	}

	private static void initialize(int mode) {
		// All tests use the same client, media and key, so server-side events carry "media1".
		UnityWrapper.initialize("client1", "media1", "key1", true, mode);
	}

	/** The argument of the last message of that name sent to Unity, or null. */
	private static String message(String method) {
		String found = null;
		// Locks the list while reading it, since calls made by asUnity and background work add
		// messages from other threads.
		synchronized (UnityPlayer.messages) {
			for (String m : UnityPlayer.messages) {
				if (m.startsWith("Wall." + method + "(")) {
					// Skips "Wall." and "(" (five plus one characters) and drops the closing ")":
					// for "Wall.Foo(x)" and method "Foo", start = 3 + 6 = 9, which gives "x".
					// Later matches overwrite earlier ones, so the last message wins.
					found = m.substring(method.length() + 6, m.length() - 1);
				}
			}
		}
		return found;
	}

	/** Runs the UI thread until the workers' result is there. */
	private static void await(Callable<Boolean> done) throws Exception {
		boolean ok = false;
		// At most 500 rounds of idling plus 10 ms of real parking, about five seconds. The
		// condition's assignment keeps its last result for the assertion.
		for (int i = 0; i < 500 && !(ok = done.call()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			LockSupport.parkNanos(10_000_000); // Thread.sleep is the sandbox's clock
		}
		assertTrue(ok);
	}

	/** A call made as Unity makes it: from the game's own thread, not the UI thread. */
	private static void asUnity(Runnable call) throws Exception {
		Thread unity = new Thread(call);
		unity.start();
		// Waiting through await keeps the main looper running, so anything the call posts to the
		// UI thread and waits for can complete before the thread ends.
		await(() -> !unity.isAlive());
	}

	private Intent tap(Activity activity, String campaign, String aid) throws Exception {
		new JSController(activity, null).jumpMarket(campaign, aid, "user7", "stage1");
		// A one-slot array lets the lambda hand the started intent out.
		Intent[] store = new Intent[1];
		await(() -> (store[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return store[0];
	}

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// A PackageInfo with only a package name is enough for the install checks below.
		shadowOf(game.getPackageManager()).installPackage(info);
	}

	private static String get(String url) throws Exception {
		try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
			// With "\A" as delimiter the whole response body is one token.
			return in.useDelimiter("\\A").next();
		}
	}

	@Test
	public void initializeLoadsTheSettings() {
		initialize(Const.SDK_MODE_PRODUCTION);
		assertNull(message("InitializeFailed"));
		// The loaded settings supply the wall's loading text.
		assertEquals("Loading...", SettingsLoader.getString("loadingMessage"));
	}

	@Test
	public void initializeFailsWhenTheServerIsDownOrInMaintenance() {
		server.maintenance = true;
		initialize(Const.SDK_MODE_PRODUCTION);
		assertNotNull(message("InitializeFailed"));
		UnityPlayer.messages.clear();
		// Nothing listens on port 1, so settings cannot be fetched and the failure names a
		// connection error.
		System.setProperty("cyvenor.settingsUrl", "http://127.0.0.1:1/settings");
		initialize(Const.SDK_MODE_PRODUCTION);
		assertTrue(message("InitializeFailed").contains("ServerConnectionException"));
	}

	@Test
	public void emulatorMustRunInTestMode() {
		// Model "sdk" makes the device count as an emulator, which is refused in production mode
		// only.
		ShadowBuild.setModel("sdk");
		initialize(Const.SDK_MODE_PRODUCTION);
		assertTrue(message("InitializeFailed").contains("test mode"));
		UnityPlayer.messages.clear();
		initialize(Const.SDK_MODE_TEST);
		assertNull(message("InitializeFailed"));
	}

	@Test
	public void permissionsAreRequired() throws Exception {
		// Only these two permissions are declared, leaving READ_PHONE_STATE out.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).requestedPermissions =
				new String[] { android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE };
		initialize(Const.SDK_MODE_PRODUCTION);
		assertTrue(message("InitializeFailed").contains("READ_PHONE_STATE is needed"));
	}

	@Test
	public void blacklistedPackageFailsInProductionOnly() {
		initialize(Const.SDK_MODE_PRODUCTION);
		UnityWrapper.launchOfferWall("user7", "stage1");
		// Installed after the wall is launched but before it is created, so the check runs when
		// WallActivity starts.
		install("com.saurik.substrate");
		WallActivity wall = Robolectric.buildActivity(WallActivity.class, shadowOf(game).getNextStartedActivity()).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(wall.isFinishing());
		assertEquals("This device cannot use the offers", ShadowToast.getTextOfLatestToast());
		initialize(Const.SDK_MODE_PRODUCTION);
		assertTrue(message("InitializeFailed").contains("This device cannot use the offers"));
		UnityPlayer.messages.clear();
		initialize(Const.SDK_MODE_TEST);
		assertNull(message("InitializeFailed"));
	}

	@Test
	public void offerWallShowsTheListAndATapOpensTheStore() throws Exception {
		initialize(Const.SDK_MODE_PRODUCTION);
		UnityWrapper.launchOfferWall("user7", "stage1");
		Intent opened = shadowOf(game).getNextStartedActivity();
		WallActivity wall = Robolectric.buildActivity(WallActivity.class, opened).setup().get();
		// The wall's WebView has id 1. Its list URL carries the user and stage given to
		// launchOfferWall.
		String list = shadowOf((WebView) wall.findViewById(1)).getLastLoadedUrl();
		assertTrue(list, list.contains("/list?cuid=user7&scn=stage1&"));
		// The list page wires each offer to a jumpMarket call with campaign, app id, user and
		// stage.
		assertTrue(get(list).contains("CyvenorJs.jumpMarket('C102','A102','user7','stage1')"));

		Intent store = tap(wall, "C102", "A102");
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().startsWith("market://details?id=com.example.puzzlegarden&referrer="));
		// The tap is reported to the server once, before the store opens.
		assertEquals(1, server.taps().size());
	}

	@Test
	public void installReportHandsTheRewardToUnity() throws Exception {
		initialize(Const.SDK_MODE_PRODUCTION);
		tap(game, "C102", "A102");
		install("com.example.puzzlegarden");
		asUnity(UnityWrapper::runInstallReport);
		// The reward reaches the game as JSON in the ReceiverRetrieve message.
		JSONObject offer = new JSONObject(message("ReceiverRetrieve"));
		assertEquals("A102", offer.getString("appId"));
		assertEquals(20, offer.getInt("rewardForUser"));
		assertEquals(40, offer.getInt("rewardForMedia"));
		// A rewarded offer leaves the pending report queue.
		assertEquals("[]", JsonReports.getQueueJson());
	}

	@Test
	public void installReportWaitsForTheInstallAndRefusesOtherAppsAndDuplicates() throws Exception {
		initialize(Const.SDK_MODE_PRODUCTION);
		tap(game, "C101", "A101");
		tap(game, "C102", "A102");
		asUnity(UnityWrapper::runInstallReport);
		// Nothing tapped is installed yet, so no reward is sent and both taps stay queued.
		assertNull(message("ReceiverRetrieve"));
		assertEquals(2, new org.json.JSONArray(JsonReports.getQueueJson()).length());

		// C101 installed through another app; C102 rewarded once, then tapped and installed again
		server.recordInstall(Factory.getAndroidId(), "C101", "other-media");
		install("com.example.castlebuilder");
		install("com.example.puzzlegarden");
		asUnity(UnityWrapper::runInstallReport);
		assertEquals("A102", new JSONObject(message("ReceiverRetrieve")).getString("appId"));
		// C101 ends in ReceiverFinalizeOnError with the installed-by-another-app status.
		assertEquals(Offer.STATUS_ERROR_INSTALLED_BY_ANOTHER_APP, new JSONObject(message("ReceiverFinalizeOnError")).getInt("status"));
		tap(game, "C102", "A102");
		asUnity(UnityWrapper::runInstallReport);
		// Tapping and installing C102 again after its reward is refused as a duplicate.
		assertEquals(Offer.STATUS_ERROR_INSTALLED_DUPLICATED, new JSONObject(message("ReceiverFinalizeOnError")).getInt("status"));
		// Errors are listed newest first, each as app name, campaign and reason.
		assertEquals("[Puzzle Garden:C102: already installed!, Castle Builder:C101: installed by another media!]",
				new JSController(game, null).getErrorTextLineList().toString());
	}

	@Test
	public void statusScreenShowsTheTappedOffers() throws Exception {
		initialize(Const.SDK_MODE_PRODUCTION);
		tap(game, "C103", "A103");
		StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
		ViewGroup content = (ViewGroup) status.findViewById(android.R.id.content);
		// The status page's WebView is the first child of the content view's first child.
		WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertTrue(get(shadowOf(web).getLastLoadedUrl()).contains("<li>Star Racer: tapped</li>"));
		((JSController) shadowOf(web).getJavascriptInterface("CyvenorJs")).finish(); // the page's Close
		// Closing the status page finishes only that activity, not the game.
		assertTrue(status.isFinishing() && !game.isFinishing());
	}

	@Test
	public void featuredAppDialogShowsAndReportsItsCancel() throws Exception {
		initialize(Const.SDK_MODE_PRODUCTION);
		UnityWrapper.prepare("user7", "stage1");
		UnityWrapper.show(true);
		// The featured-app dialog is held in a private static field, read by reflection because
		// the dialog is created asynchronously after show.
		Field field = FeaturedAppDialog.class.getDeclaredField("dialog");
		field.setAccessible(true);
		await(() -> field.get(null) != null);
		Dialog failed = (Dialog) field.get(null);
		WebView failedPage = (WebView) failed.findViewById(1);
		WebViewClient failedClient = shadowOf(failedPage).getWebViewClient();
		// A connection error followed by a page finish, as a failed load would report, makes the
		// SDK report no featured app and close the dialog.
		failedClient.onReceivedError(failedPage, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", "about:blank");
		failedClient.onPageFinished(failedPage, "about:blank"); // as WebView does after an error
		await(() -> message("FeaturedAppDialogOnNoFeaturedApplication") != null);
		assertFalse(failed.isShowing());

		UnityWrapper.show(true);
		// The second show must make a new dialog, not reuse the failed one.
		await(() -> field.get(null) != null && field.get(null) != failed);
		Dialog dialog = (Dialog) field.get(null);
		WebView page = (WebView) dialog.findViewById(1);
		// A page that finishes with no error is shown.
		shadowOf(page).getWebViewClient().onPageFinished(page, null);
		assertTrue(dialog.isShowing());
		// View id 3 cancels the dialog, which sends OnCancelDialog and, before that or with it,
		// OnStartWaiting.
		dialog.findViewById(3).performClick();
		await(() -> message("FeaturedAppDialogOnCancelDialog") != null);
		assertNotNull(message("FeaturedAppDialogOnStartWaiting"));
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void sendActionReportsTheAdvertisersInstall() throws Exception {
		// Runs without initialize; the install event reaches the server from a background worker,
		// hence the wait.
		UnityWrapper.sendAction("client1", "media1", "key1", Const.SDK_MODE_PRODUCTION);
		await(() -> server.events().contains("advertInstall|media1|media1"));
		assertNull(message("SendActionFailed"));
	}

	@Test
	public void checkInvitationOpensTheTrackingPageOnce() {
		initialize(Const.SDK_MODE_PRODUCTION);
		UnityWrapper.checkInvitation();
		Intent track = shadowOf(game).getNextStartedActivity();
		// The tracking page opens in a browser intent with the media id as aid.
		assertTrue(track.getDataString(), track.getDataString().matches("http://127.0.0.1:\\d+/track\\?aid=media1&.*"));
		UnityWrapper.checkInvitation();
		// A second check opens nothing.
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}
