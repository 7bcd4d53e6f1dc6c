/*
 * Checks how the banner ad view reports the outcome of one ad request to its callback, against a
 * local banner server. load() builds the view, records each callback in heard, and waits for the
 * first one, polling the main looper. The tests cover a spot with no ads, a request with no server
 * at all, and a single tap on a banner.
 */
package jp.co.cyberagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.welvivo.servers.BannerAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AMoAdViewTest {

	/**
	 * Each callback appends one word, so the list shows both which outcomes were reported and how
	 * often.
	 */
	private final List<String> heard = new ArrayList<String>();

	private AMoAdView load(String sid) throws Exception {
		AMoAdView view = new AMoAdView(Robolectric.buildActivity(Activity.class).setup().get());
		view.setSid(sid);
		view.setCallback(new AdCallback() {
			public void didReceiveAd() { heard.add("ad"); }
			public void didReceiveEmptyAd() { heard.add("empty"); }
			public void didFailToReceiveAdWithError() { heard.add("failed"); }
		});
		view.requestFreshAd();
		// The request runs on a real network thread. The loop waits up to 200 × 25 ms = 5 s for
		// the first callback, idling the main looper so posted callbacks run.
		for (int i = 0; i < 200 && heard.isEmpty(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return view;
	}

	@Test
	public void spotWithoutAdsGivesAnEmptyAdAndNoBanner() throws Exception {
		// The server only has ads for "other_spot", so a request for "tower_banner" gets an empty
		// answer, and no child view is added.
		BannerAdServer server = BannerAdServer.start("other_spot");
		try {
			AMoAdView view = load("tower_banner");
			assertEquals("[empty]", heard.toString());
			assertEquals(0, view.getChildCount());
		} finally {
			server.stop();
		}
	}

	@Test
	public void noServerFailsAndIsReportedOnce() throws Exception {
		// With no server configured the request fails. That failure must be reported only once,
		// even after a rotation period has passed.
		System.clearProperty("amoad.server");
		AMoAdView view = load("tower_banner");
		assertEquals("[failed]", heard.toString());
		view.startRotation();
		// ROTATION_INTERVAL is in milliseconds and Duration.ofSeconds needs seconds, hence the
		// division by 1000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AMoAdView.ROTATION_INTERVAL / 1000));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[failed]", heard.toString());
		// The view stays marked as refreshing after the failed rotation.
		assertTrue(view.refreshing);
	}

	@Test
	public void oneTapOnTheBannerOpensItsLinkOnce() throws Exception {
		BannerAdServer server = BannerAdServer.start("tower_banner");
		try {
			AMoAdView view = load("tower_banner");
			ImageBannerView banner = (ImageBannerView) view.getChildAt(0);
			// a WebView banner hands each event of the tap to the banner's touch listener
			long now = SystemClock.uptimeMillis();
			banner.touchListener.onTouch(banner, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
			banner.touchListener.onTouch(banner, MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 10, 0));
			ShadowActivity activity = shadowOf((Activity) view.getContext());
			assertEquals(Intent.ACTION_VIEW, activity.getNextStartedActivity().getAction());
			// A second started activity would mean the down and up events each opened the link.
			assertNull(activity.getNextStartedActivity());
		} finally {
			server.stop();
		}
	}
}
