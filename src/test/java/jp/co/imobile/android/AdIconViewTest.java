/*
 * Checks the icon ad view against a local icon ad server. The view's request listener is wired
 * into results, the view is attached to an activity, and time is let pass until a request has
 * ended. The tests cover a house ad that rotates its second icon and opens a link on touch, a bad
 * setting, and a spot that has no ads.
 */
package jp.co.imobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.imobile.server.IconAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdIconViewTest {

	private Activity activity;
	private final List<String> results = new ArrayList<String>();

	@Before
	public void launch() throws Exception {
		// The server is started before each test, and IconAdServer supplies the media and spot ids
		// the tests use.
		IconAdServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void quiet() {
		// Forced logging is a static switch, so it is turned off again after each test.
		AdLog.setForceLogging(false);
	}

	/** Time passes (the network gets real time) until the condition holds. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round gives the network 10 ms of real time and moves the main looper 100 ms ahead.
		// The view's timers can therefore fire, for up to 300 rounds.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(condition.getAsBoolean());
	}

	/** An app's screen shows the view, listening to its requests, until a request has ended. */
	private AdIconView show(AdView view) throws Exception {
		view.setOnRequestListener(new AdViewRequestListener() {
			public void onCompleted(AdRequestResult result, AdView v) {
				results.add("completed " + result.getResult());
			}

			public void onFailed(AdRequestResult result, AdView v) {
				results.add("failed " + result.getResult());
			}
		});
		// Attaching the view to the activity is what starts its request. The wait then ends at the
		// first onCompleted or onFailed.
		activity.setContentView(view);
		waitFor(() -> !results.isEmpty());
		return (AdIconView) view;
	}

	private static String title(AdIconView view, int icon) {
		// Each icon's title is a TextView whose id is the icon's number plus 100.
		return ((TextView) view.findViewById(icon + 100)).getText().toString();
	}

	@Test
	public void showsIconAdsRotatesThemAndOpensTheTouchedOne() throws Exception {
		AdIconView view = show(AdIconView.create(activity, IconAdServer.MEDIA, IconAdServer.SPOT));
		assertEquals("completed SUCCEED_HOUSE_AD", results.get(0));
		assertEquals("New from us", title(view, 1));
		String second = title(view, 2);
		// Icon 4's image view must hold a drawable once the request completes.
		assertNotNull(((AdImageView) view.findViewById(4)).getDrawable());

		// Only the second icon rotates, so the wait ends when its title changes while icon 1 keeps
		// the house ad.
		waitFor(() -> !title(view, 2).equals(second));
		assertEquals("New from us", title(view, 1));

		AdImageView icon = (AdImageView) view.findViewById(2);
		// The down and up at (28, 28) form one tap inside the icon. The link it opens must be that
		// icon ad's own click URL on the server.
		icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 28, 28, 0));
		icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 28, 28, 0));
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(icon.getAd().getLinkUrl(), opened.getDataString());
		assertTrue(opened.getDataString().startsWith(System.getProperty("imobile.server") + "/click/"));
	}

	@Test
	public void reportsSettingErrorsAndSpotsWithoutAds() throws Exception {
		// A view created with this media, spot and extra id fails with SETTING_ERROR, and the
		// message shown is read from the view's error text.
		AdView broken = AdIconView.create(activity, "partner", "2000", "3000");
		// Forced logging is switched on before each view is shown, and the test then reads the
		// error text from the view.
		AdLog.setForceLogging(true);
		AdIconView view = show(broken);
		assertEquals("[failed SETTING_ERROR]", results.toString());
		assertEquals("(IM)It is an initialization error. Please review setting.", view.errorText.getText().toString());

		results.clear();
		AdView empty = AdIconView.create(activity, IconAdServer.MEDIA, IconAdServer.EMPTY_SPOT);
		AdLog.setForceLogging(true);
		view = show(empty);
		assertEquals("[failed NOT_FOUND]", results.toString());
		// For a spot without ads, the flipper shows the error page and the error text starts with
		// the not-found message.
		assertEquals(FlipperPage.ERROR_DISP.getIndex(), view.flipper.getDisplayedChild());
		assertTrue(view.errorText.getText().toString().startsWith("(IM)no ad was found"));
	}
}
