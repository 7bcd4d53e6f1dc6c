/*
 * Checks the ad list launcher and its list screen against a local ad list server. openAdcrop
 * starts the list activity, which loads pages of ads over the network; the tests poll until
 * results arrive and then read the list adapter. They cover tapping an ad, paging to the end, ads
 * that need the store, converting installed ads, and the error dialogs for a refused device and
 * for no network.
 */
package jp.welvivo.adcrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.welvivo.TowerDefense.MainActivity;

import net.talterel.sdk.AdcController;
import net.talterel.sdk.activity.AdcViewListActivity;
import net.talterel.sdk.conversion.AdcConversionController;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.server.AdListServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdcropManagerTest {

	private MainActivity game;

	@Before
	public void launch() throws Exception {
		// The manager is a singleton, so clearing it keeps each test from reusing the previous
		// activity.
		ReflectionHelpers.setStaticField(AdcropManager.class, "_instance", null);
		AdListServer.start();
		game = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Registers the package with the shadow package manager, so the list's installed-app checks
	 * find it.
	 */
	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(game.getPackageManager()).installPackage(info);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Waits up to 1000 × 10 ms of real time, idling the main looper in each round so network
		// results are applied.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private ActivityController<AdcViewListActivity> openList() throws Exception {
		AdcropManager.getInstance().openAdcrop();
		Intent opened = shadowOf(game).getNextStartedActivity();
		assertEquals(AdcViewListActivity.class.getName(), opened.getComponent().getClassName());
		ActivityController<AdcViewListActivity> list = Robolectric.buildActivity(AdcViewListActivity.class, opened).setup();
		// The list screen is returned only after its first page has loaded.
		waitFor(() -> list.get().getListAdapter().getCount() > 0);
		return list;
	}

	private static List<String> titles(AdcViewListActivity list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			titles.add(((AdcAdData) list.getListAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	@Test
	public void listShowsAdsAndATappedAdOpensItsDetailAndLink() throws Exception {
		AdcViewListActivity list = openList().get();
		// Ad 4 is missing from the first page because it needs the store.
		assertEquals("[Ad Game 1, Ad Game 2, Ad Game 3, Ad Game 5, Ad Game 6]", titles(list).toString());
		// Showing the list reports an impression for ad 1 to the server.
		waitFor(() -> AdListServer.impressions.contains("1"));

		ListView view = list.getListView();
		view.performItemClick(null, 1, 0); // position 0 is the header
		Dialog detail = ShadowDialog.getLatestDialog();
		assertEquals("Ad Game 1", ((TextView) detail.findViewById(list.getResources().getIdentifier(
				"talterel_detail_view_appName", "id", list.getPackageName()))).getText().toString());
		detail.findViewById(list.getResources().getIdentifier("talterel_detail_view_install_button", "id", list.getPackageName())).performClick();
		Intent link = shadowOf(list).getNextStartedActivity();
		// The install button opens the ad's store link.
		assertEquals("market://details?id=com.example.adgame1", link.getDataString());
	}

	@Test
	public void scrollingToTheEndLoadsMoreUntilNoneAreLeft() throws Exception {
		AdcViewListActivity list = openList().get();
		ListView view = list.getListView();
		// The list's scroll listener is taken from the view so the test can report a scroll
		// itself.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(view, "mOnScrollListener");
		// Limited to three pages as a guard against a list that never ends.
		for (int i = 0; i < 3 && AdcController.isNextAdData(); i++) {
			int before = list.getListAdapter().getCount();
			// With the first visible item at 0 and the visible and total counts both equal to the
			// whole list, the scroll counts as reaching the end.
			scroll.onScroll(view, 0, view.getCount(), view.getCount());
			waitFor(() -> list.getListAdapter().getCount() > before);
		}
		// Ads 4, 8 and 12 need the store, which this device lacks.
		assertEquals(9, list.getListAdapter().getCount());
		// Ad 4 must not come in on a later page either.
		assertFalse(titles(list).contains("Ad Game 4"));
		assertFalse(AdcController.isNextAdData());
	}

	@Test
	public void anInstalledAdIsConverted() throws Exception {
		ActivityController<AdcViewListActivity> list = openList();
		// The ad at index 1 is installed and the list is paused. The pause must lead to a
		// conversion for that ad being sent.
		AdcAdData ad = AdcController.getAdDataList().get(1);
		install(ad.getAppSearcher());
		list.pause();
		waitFor(() -> AdcConversionController.isSendedConversionData(ad));
		assertTrue(AdListServer.conversions.contains(ad.getArticleId()));
	}

	@Test
	public void pausingAndResumingTheListSendsOneConversionAnInterval() throws Exception {
		ActivityController<AdcViewListActivity> list = openList();
		PausedExecutorService network = new PausedExecutorService(); // requests go out when the interval is over
		ShadowPausedAsyncTask.overrideExecutor(network);
		AdListServer.conversions.clear();
		List<AdcAdData> ads = AdcController.getAdDataList();
		install(ads.get(0).getAppSearcher());
		// Moving the looper 60 seconds ahead ends the interval, runAll then sends what was queued,
		// and idling applies the answers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		network.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		list.pause().resume();
		install(ads.get(1).getAppSearcher());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		network.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// Both conversions arrive, in install order: one from before and one from after the pause
		// and resume.
		assertEquals("[" + ads.get(0).getArticleId() + ", " + ads.get(1).getArticleId() + "]", AdListServer.conversions.toString());
	}

	@Test
	public void adsThatNeedTheStoreShowWhenItIsInstalled() throws Exception {
		// With the store package installed, ad 4 appears on the first page.
		install(AdListServer.STORE_PACKAGE);
		assertTrue(titles(openList().get()).contains("Ad Game 4"));
	}

	@Test
	public void aRootedDeviceGetsTheErrorDialog() {
		install("com.noshufou.android.su");
		// The controller singleton is cleared so it checks the device again and sees the installed
		// package.
		ReflectionHelpers.setStaticField(AdcController.class, "instance", null);
		AdcropManager.getInstance().openAdcrop();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("お使いの端末ではご利用できません。", shadowOf(dialog).getMessage().toString());
		// On this device only the error dialog is shown, and no list activity is started.
		assertEquals(null, shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void noNetworkShowsTheNetworkErrorAndClosesTheList() {
		AdcropManager.getInstance().openAdcrop();
		ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is removed after the list has been asked for but before it is created, so
		// the list's own check finds no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AdcViewListActivity list = Robolectric.buildActivity(AdcViewListActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("ネットワークに接続できません。", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the dialog finishes the list.
		assertTrue(list.isFinishing());
	}
}
