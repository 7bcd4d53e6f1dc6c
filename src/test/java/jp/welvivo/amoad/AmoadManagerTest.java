/*
 * Drives the banner manager against a local banner server started for sid tower_banner, with a
 * freshly launched main activity for each test. The manager singleton is cleared through
 * reflection so every test gets its own manager. Tests reach the ad view through the activity's
 * content frame and poll with waitFor, which gives the network real time while draining the main
 * looper. The first test walks the whole life of a banner: create, show and hide from the main
 * thread and another thread, rotation, click-through, a delayed click with animation, and destroy.
 * The other two check that a hide or show issued before the ad loads still holds after it loads.
 */
package jp.welvivo.amoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import jp.co.cyberagent.AMoAdView;
import jp.welvivo.TowerDefense.MainActivity;
import jp.welvivo.servers.BannerAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmoadManagerTest {

	private MainActivity activity;
	private BannerAdServer server;
	private AmoadManager manager;

	@Before
	public void launch() throws Exception {
		// Each test starts its own server, and stop() shuts it after the test, so no server
		// outlives its test.
		server = BannerAdServer.start("tower_banner");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the game makes the manager once; each test starts a new game
		java.lang.reflect.Field instance = AmoadManager.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		manager = AmoadManager.GetInstance();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Polls up to 200 times, 25 ms apart (about 5 s). Each round sleeps in real time for
	 * background loading and then runs work posted to the main thread; the final assert fails the
	 * test if done never held.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	private ViewGroup adView() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The content frame's last child is taken as the layout the manager added, and that
		// layout's first child as the ad view, so this depends on the manager adding its layout
		// last.
		ViewGroup layout = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
		return (ViewGroup) layout.getChildAt(0);
	}

	private ViewGroup banner() {
		return (ViewGroup) adView().getChildAt(0);
	}

	@Test
	public void bannerShowsRotatesAndOpensItsLink() throws Exception {
		manager.setSid("tower_banner");
		manager.CreateAd(10, 20, 640, 100, 0);
		// The ad loads asynchronously, so nothing is shown right after CreateAd.
		assertFalse(manager.isShown());
		waitFor(() -> manager.isShown());
		assertTrue(adView() instanceof AMoAdView);
		assertTrue(banner().getChildAt(0) instanceof ImageView);
		assertEquals(640, banner().getLayoutParams().width);

		manager.hideAd();
		assertFalse(manager.isShown());
		manager.showAd();
		assertTrue(manager.isShown());
		// Unity calls the plug-in from its own thread
		FutureTask<Void> hide = new FutureTask<Void>(manager::hideAd, null);
		new Thread(hide).start();
		hide.get();
		// The hide issued from the other thread takes effect only after the main looper runs, so
		// it is idled before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(manager.isShown());
		manager.showAd();

		View first = banner();
		manager.setRotationAnimation(1);
		manager.startRotation();
		// Advancing the fake clock 30 s lets the rotation timer fire; waitFor then covers the
		// real-time load of the next banner.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor(() -> banner() != first);
		manager.stopRotation();

		banner().performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertTrue(opened.getDataString(), opened.getDataString().endsWith("/click?sid=tower_banner&n=1"));

		manager.setClickAnimationRotation(1);
		banner().performClick();
		// With the click animation set, the link opens only after the animation: nothing is
		// started right after the click, and one intent is started after 2 s of looper time.
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotNull(shadowOf(activity).getNextStartedActivity());

		manager.destroyAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(manager.isShown());
	}

	@Test
	public void bannerHiddenBeforeItsAdArrivesStaysHidden() throws Exception {
		manager.setSid("tower_banner");
		manager.CreateAd(0, 0, 640, 100, 1);
		manager.hideAd();
		waitFor(() -> banner() != null);
		assertFalse(manager.isShown());
	}

	@Test
	public void bannerShownAgainBeforeItsAdArrivesIsShown() throws Exception {
		manager.setSid("tower_banner");
		manager.CreateAd(0, 0, 640, 100, 1);
		manager.hideAd();
		manager.showAd();
		waitFor(() -> banner() != null);
		assertTrue(manager.isShown());
	}
}
