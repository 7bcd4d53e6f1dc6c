/*
 * Exercises the community's notification bell, settings screens, language choice, tutorials and
 * video tab as a player who enters through the plug-in. Other players' actions go straight to the
 * local community server through as(), which signs each request with the token built from the app
 * id and secret; mine() reads the signed-in player's own data the same way. until() alternates
 * real waiting with draining the main looper, so both background requests and UI updates progress,
 * and next() builds whatever screen the shown one started. Each test enters with its own player
 * id, so notifications and settings on the server stay apart between tests.
 */
package jp.welvivo.frienger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

import jp.welvivo.TowerDefense.MainActivity;
import jp.welvivo.TowerDefense.R;
import jp.welvivo.friengerserver.CommunityServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

	private static final String AKI = "u2", BEN = "u3"; // seeded users of the community server
	private Activity game;
	private Activity shown;

	@Before
	public void launch() throws Exception {
		CommunityServer.start();
		GlobalData.LOST_CONNECTION = false;
		GlobalData.IS_MAINTAINCE = false;
		GlobalData.isQuit = false;
		game = Robolectric.buildActivity(MainActivity.class).setup().get();
		shown = game;
	}

	/** Runs the main thread (background tasks get real time) until the condition holds. */
	private void until(Callable<Boolean> done) throws Exception {
		// Waits up to 300 rounds of 20 ms, about 6 s, then fails and names the screen shown.
		for (int i = 0; i < 300; i++) {
			if (done.call()) {
				return;
			}
			LockSupport.parkNanos(20000000L); // real time: the sandbox's Thread.sleep only moves its clock
			shadowOf(Looper.getMainLooper()).idle();
		}
		throw new AssertionError("waited in vain on " + shown);
	}

	/** The screen that opens next over the one shown. */
	private Activity next() throws Exception {
		// The one-element array lets the lambda keep the intent it found. It checks the shown
		// screen first and the application second.
		final Intent[] started = new Intent[1];
		until(() -> (started[0] = shadowOf(shown).getNextStartedActivity()) != null
				|| (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// The built screen becomes shown, so the next call looks for the screen this one opens.
		return shown = Robolectric.buildActivity(Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class),
				started[0]).setup().get();
	}

	/** Enters the community as a new player, as the game does, up to the loaded home screen. */
	private HomeActivity enter(String player) throws Exception {
		FriengerPlugin plugin = new FriengerPlugin();
		plugin.init(CommunityServer.APP_ID, CommunityServer.APP_SECRET, player, "device-" + player, player, false, CommunityServer.settingsUrl());
		plugin.startCommunity(game, null);
		// Skips the start screen; the second screen opened is home, and its hot thread adapter
		// marks its data as loaded.
		next();
		final HomeActivity home = (HomeActivity) next();
		until(() -> home.hotThreadAdapter != null);
		return home;
	}

	/** Another player's request to the server (a form POST when form is given). */
	private static String as(String user, String path, String form) throws Exception {
		// start() supplies the server's base URL here, and token() builds the h parameter that
		// signs the request.
		String url = CommunityServer.start() + "/api/v1/apps/" + CommunityServer.APP_ID + "/user/" + user + "/" + path + "?h="
				+ CommunityServer.token(CommunityServer.APP_ID, CommunityServer.APP_SECRET);
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = http.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		try (Scanner in = new Scanner(http.getInputStream(), "UTF-8")) {
			// The \A delimiter makes next() return the whole response body as one token.
			return in.useDelimiter("\\A").next();
		}
	}

	private static String mine(String path) throws Exception {
		// Reads as the player the plug-in signed in, whose id GlobalData holds after entering.
		return as(GlobalData.USER_ID, path, null);
	}

	private void tap(int id) {
		shown.findViewById(id).performClick();
	}

	@Test
	public void notificationsCountListLoadMoreAndOpen() throws Exception {
		HomeActivity home = enter("notif-1");
		String me = GlobalData.USER_ID;
		String tips = HomeActivity.popularTabFragment.hotThreads.get(0).getId();
		// Ben invites the player to the first hot thread, which makes one notification.
		as(BEN, "friend/group/" + tips + "/invite/", "user_ids=" + me);
		for (int i = 0; i < 41; i++) { // Aki follows, unfollows, follows again: 21 follows
			as(AKI, "follow/" + me, null);
		}
		// the bell's count is polled every 20 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		TextView count = (TextView) home.findViewById(R.id.txtNumberNotifi);
		// The 21 follow notifications plus the invitation make 22.
		until(() -> "22".equals(count.getText().toString()));
		assertEquals(View.VISIBLE, home.findViewById(R.id.llNumberNotifi).getVisibility());
		// the bell opens the list, a page of 20; scrolling to its end loads the rest
		tap(R.id.imgNotifyBar);
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.notification_list);
		until(() -> popup.isShowing() && list.getAdapter() != null);
		// The footer row is not a notification, so it is subtracted; the first page holds 20 of
		// the 22.
		assertEquals(20, list.getAdapter().getCount() - list.getFooterViewsCount());
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// Feeds the listener a scroll with first row 15, 6 rows visible and 21 in total (20 items
		// plus the footer). Since 15 + 6 = 21 the last row is in view, and the idle state that
		// follows triggers loading the next page.
		scroll.onScroll(list, 15, 6, 21);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		until(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 22);
		// tapping the newest (a follow) marks it viewed and opens the follower's page
		list.performItemClick(null, 0, 0);
		until(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent profile = shadowOf(home).getNextStartedActivity();
		assertEquals(OtherTimelineActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(AKI, profile.getStringExtra("userId"));
		// Viewing one of the 22 leaves 21 unread on the server.
		assertEquals(21, new JSONObject(mine("notifications/")).getInt("number_notification"));
		// the oldest, the invitation, opens the thread
		list.performItemClick(null, 21, 0);
		until(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent thread = shadowOf(home).getNextStartedActivity();
		assertEquals(ThreadTimeLineActivity.class.getName(), thread.getComponent().getClassName());
		assertEquals(tips, thread.getStringExtra("threadId"));
	}

	@Test
	public void noNotificationsIsTold() throws Exception {
		HomeActivity home = enter("notif-2");
		tap(R.id.imgNotifyBar);
		// The empty case shows a dialog instead of the popup list; the wait lasts until it is
		// showing and has a message view.
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
		assertEquals(home.getString(R.string.fg_notification_empty_message),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void notificationSettingsAreReadAndSaved() throws Exception {
		enter("notif-3");
		tap(R.id.llSettingMenu);
		assertTrue(next() instanceof SettingActivity);
		tap(R.id.llNofication);
		final NotificationSettingActivity settings = (NotificationSettingActivity) next();
		// The like switch starts checked, as loaded from the server's settings.
		until(() -> settings.getSwitchLike().isChecked());
		settings.getSwitchLike().setChecked(false);
		// Unchecking the switch saves the change: the server's likes setting becomes 0 while reply
		// stays 1.
		until(() -> new JSONObject(mine("get_setting")).getInt("likes") == 0);
		assertEquals(1, new JSONObject(mine("get_setting")).getInt("reply"));
		// a like now makes no notification
		String tips = HomeActivity.popularTabFragment.hotThreads.get(0).getId();
		as(AKI, "group/" + tips + "/like/", null);
		assertEquals(0, new JSONObject(mine("notifications/")).getInt("number_notification"));
	}

	@Test
	public void settingPagesMailAndBackToGame() throws Exception {
		enter("notif-4");
		tap(R.id.llSettingMenu);
		SettingActivity setting = (SettingActivity) next();
		// Each settings row is paired by index with the static page it must load.
		int[] rows = { R.id.llTermBusiness, R.id.llTerm, R.id.llHelp };
		String[] pages = { "privacy", "terms", "help" };
		for (int i = 0; i < rows.length; i++) {
			tap(rows[i]);
			final WebView page = (WebView) next().findViewById(R.id.wvPrivacy);
			String url = GlobalData.BASE_URL + "/statics/" + pages[i];
			until(() -> url.equals(shadowOf(page).getLastLoadedUrl()));
			// a link tapped in the page keeps to the same page
			page.getWebViewClient().shouldOverrideUrlLoading(page, "http://elsewhere.example/");
			assertEquals(url, shadowOf(page).getLastLoadedUrl());
			// The page is also fetched directly and must be HTML with a heading.
			assertTrue(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next().contains("<h1>"));
			// Resets shown so next() looks for the intent the settings screen starts.
			shown = setting;
		}
		tap(R.id.llFriengerNotification);
		final WebView notice = (WebView) next().findViewById(R.id.wvPrivacy);
		// Unlike the rows above, this page's address is not under BASE_URL.
		until(() -> "http://notice-blog.example/".equals(shadowOf(notice).getLastLoadedUrl()));
		shown = setting;
		tap(R.id.llFAQ);
		// The FAQ row starts a chooser around a mail intent instead of a screen, so the intent is
		// read straight from the settings screen rather than through next().
		Intent chooser = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals(setting.getString(R.string.fg_feedback_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		tap(R.id.imgBackToGame);
		assertTrue(GlobalData.isQuit);
		assertTrue(setting.isFinishing());
	}

	@Test
	public void languageIsSavedAndShown() throws Exception {
		enter("notif-5");
		// The language screen is opened directly, with an intent built from the home screen.
		Intent open = new Intent(shown, LanguageSettingActivity.class);
		shown = Robolectric.buildActivity(LanguageSettingActivity.class, open).setup().get();
		// Counts the dialogs shown so far, so that only the ones opened during the save are
		// checked afterwards.
		int before = ShadowDialog.getShownDialogs().size();
		tap(R.id.llJapanese);
		// Choosing a language restarts the screen; every dialog shown during the save must be
		// dismissed by then.
		Activity again = next();
		for (Dialog progress : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size())) {
			assertFalse("a saving dialog is left showing", progress.isShowing());
		}
		assertEquals("ja", new JSONObject(mine("edit/")).getString("language"));
		// The restarted screen uses the Japanese resources.
		assertEquals("言語", again.getString(R.string.fg_language));
		assertEquals(View.VISIBLE, again.findViewById(R.id.imgJpnCheck).getVisibility());
		tap(R.id.llEnglish);
		next();
		assertEquals("en", new JSONObject(mine("edit/")).getString("language"));
	}

	@Test
	public void tutorialPopupThenOverlays() throws Exception {
		HomeActivity home = enter("notif-6");
		// a refused update tells the user, and the popup comes again on the next entry
		GlobalData.APP_SECRET_KEY = "wrong";
		ShadowDialog.getLatestDialog().findViewById(R.id.imgFinishTutorial).performClick();
		until(() -> home.getString(R.string.fg_update_tutorial_status_fail).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertFalse(home.getSharedPreferences(GlobalData.SETTING_KEY, 0).getBoolean("tutorial", false));
		// Makes the game the screen that the plug-in starts from again.
		shown = game;
		// enter() calls init with the real secret again, and the popup shows because the tutorial
		// flag was never stored.
		final HomeActivity again = enter("notif-6");
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		popup.findViewById(R.id.imgFinishTutorial).performClick();
		// The popup closes at the tap, and the flag is stored once the request completes.
		assertFalse(popup.isShowing());
		until(() -> again.getSharedPreferences(GlobalData.SETTING_KEY, 0).getBoolean("tutorial", false));
		// three taps walk each overlay's steps and close it for good
		View overlay = again.findViewById(R.id.llTutorial);
		for (int i = 0; i < 3; i++) {
			assertEquals(View.VISIBLE, overlay.getVisibility());
			overlay.performClick();
		}
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		assertTrue(again.getSharedPreferences(GlobalData.TUTORIAL_KEY, 0).getBoolean("tutorial01", false));
		ListView threads = HomeActivity.popularTabFragment.hotThreadList.getRefreshableView();
		threads.performItemClick(null, threads.getHeaderViewsCount(), 0);
		// The thread timeline has its own overlay, recorded under tutorial02.
		final View timelineOverlay = next().findViewById(R.id.llTutorial);
		until(() -> timelineOverlay.getVisibility() == View.VISIBLE);
		for (int i = 0; i < 3; i++) {
			timelineOverlay.performClick();
		}
		assertEquals(View.INVISIBLE, timelineOverlay.getVisibility());
		assertTrue(again.getSharedPreferences(GlobalData.TUTORIAL_KEY, 0).getBoolean("tutorial02", false));
	}

	@Test
	public void videoTabAndListOpenTheirPages() throws Exception {
		HomeActivity home = enter("notif-7");
		// The home video tab's web view loads one fixed address, and the "more" link opens the
		// list screen, which loads another.
		assertEquals("http://videos.example/", shadowOf(HomeActivity.movieTabFragment.wvListVideo).getLastLoadedUrl());
		home.findViewById(R.id.txtMoreVideo).performClick();
		Activity videos = next();
		assertTrue(videos instanceof ListVideoActivity);
		assertEquals("http://media-page.example/", shadowOf((WebView) videos.findViewById(R.id.wvListVideo)).getLastLoadedUrl());
	}
}
