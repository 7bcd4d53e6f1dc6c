/*
 * Covers profiles, following, user lists and search through the community screens. Each test
 * enters as a fresh player whose names carry a tag taken from the clock, so users and threads made
 * on the shared local server differ between tests. Setup and checks call the server directly with
 * api(), signed with the app token, while clicks find their views by id name. next() and shown()
 * build whichever activity was started, and shown() keeps the controller so a test can recreate a
 * screen as a rotation would. until() polls with real sleeps and main-looper drains, and rows()
 * reads list items as text through text().
 */
package jp.welvivo.frienger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import jp.welvivo.TowerDefense.MainActivity;
import jp.welvivo.TowerDefense.R;
import jp.welvivo.frienger.baseclass.Category;
import jp.welvivo.frienger.baseclass.Post;
import jp.welvivo.frienger.baseclass.Thread;
import jp.welvivo.frienger.baseclass.User;
import jp.welvivo.friengerserver.CommunityServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The people jobs (profiles, follow, user lists, search) through the screens, against the community server. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

	private HomeActivity home;
	/**
	 * The last six digits of nanoTime make names from different tests unlikely to match.
	 */
	private final String tag = "p" + System.nanoTime() % 1000000;

	@Before
	public void enter() throws Exception {
		CommunityServer.start();
		GlobalData.LOST_CONNECTION = false;
		GlobalData.IS_MAINTAINCE = false;
		GlobalData.isQuit = false;
		Activity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		FriengerPlugin plugin = new FriengerPlugin();
		plugin.init(CommunityServer.APP_ID, CommunityServer.APP_SECRET, "people-" + tag, "device", "Me" + tag, false, CommunityServer.settingsUrl());
		plugin.startCommunity(game, null);
		// Passes over the first screen opened over the game; the screen it opens is home.
		home = (HomeActivity) next(next(game));
	}

	/** Runs the main thread until from opens the next screen. */
	private static Activity next(Activity from) throws Exception {
		return shown(from).get();
	}

	/** The next screen that from opens, as a controller (to recreate it as a rotation does). */
	private static ActivityController<? extends Activity> shown(Activity from) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(from).getNextStartedActivity();
			if (started == null) {
				// Screens started without an activity context are recorded on the application.
				started = shadowOf(from.getApplication()).getNextStartedActivity();
			}
			if (started != null) {
				Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
				// setup() runs create, start and resume, so the screen is ready to use.
				return Robolectric.buildActivity(type, started).setup();
			}
			java.lang.Thread.sleep(20);
		}
		throw new AssertionError("no screen opened over " + from);
	}

	private static void until(Callable<Boolean> done) throws Exception {
		// Waits up to 300 rounds of 20 ms; the final assert fails if the condition never held.
		for (int i = 0; i < 300 && !done.call(); i++) {
			java.lang.Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	private static void click(Activity a, String id) {
		a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName())).performClick();
	}

	private static String text(Object o) {
		// Maps each model type to the text its row shows. Any other item, such as a header or
		// footer, gives null and is skipped by rows().
		return o instanceof Category ? ((Category) o).getCategoryName() : o instanceof Thread ? ((Thread) o).getThreadName()
				: o instanceof User ? ((User) o).getUserName() : o instanceof Post ? ((Post) o).getPostContent() : null;
	}

	/** The texts of a list's rows, as its items hold them. */
	private static List<String> rows(PullToRefreshListView list) {
		List<String> rows = new ArrayList<String>();
		ListView lv = list.getRefreshableView();
		for (int i = 0; i < lv.getCount(); i++) {
			if (text(lv.getItemAtPosition(i)) != null) {
				rows.add(text(lv.getItemAtPosition(i)));
			}
		}
		return rows;
	}

	private static void tapRow(PullToRefreshListView list, String text) {
		ListView lv = list.getRefreshableView();
		for (int i = 0; i < lv.getCount(); i++) {
			if (text.equals(text(lv.getItemAtPosition(i)))) {
				// Clicks the first row whose text matches; on failure the message lists the rows
				// that were there.
				lv.performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError(text + " not in " + rows(list));
	}

	/** The user scrolls to the list's end (load more). */
	private static void scrollToEnd(PullToRefreshListView list) {
		ListView lv = list.getRefreshableView();
		// Reports the whole list as visible, so first plus visible equals the total, then reports
		// the idle state (0), which the list takes as reaching its end.
		list.onScroll(lv, 0, lv.getCount(), lv.getCount());
		list.onScrollStateChanged(lv, 0);
	}

	/** Types text, then stops typing for a second (the screens search once typing stops). */
	private static void type(EditText edit, String text) throws Exception {
		edit.setText(text);
		// Half a second of real time, then 1.1 s of looper time, so the search that is delayed by
		// one second fires.
		java.lang.Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	/** A call to the community server as user (null: the one signed in), with a form body when given. */
	private static String api(String user, String path, String form) throws Exception {
		// A path that already carries a query gets &h=, any other gets ?h=, so search/?kw=tips
		// becomes search/?kw=tips&h=… .
		URL url = new URL(CommunityServer.start() + "/api/v1/apps/1/user/" + (user == null ? GlobalData.USER_ID : user) + "/" + path
				+ (path.contains("?") ? "&" : "?") + "h=" + CommunityServer.token(CommunityServer.APP_ID, CommunityServer.APP_SECRET));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		if (form != null) {
			c.setDoOutput(true);
			// Writing to the output stream makes HttpURLConnection send a POST.
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** A new user of the app with that name: its oid. */
	private static String user(String name) throws Exception {
		// Sends "login" as the user segment with an empty path. The new game id creates the user,
		// and the response carries its oid.
		return new JSONObject(api("login", "", "user_game_id=" + name + "&name=" + name)).getString("oid");
	}

	private static JSONObject info(String user) throws Exception {
		// The timeline response's my_info holds the user's counts and profile fields.
		return new JSONObject(api(null, "post/" + user + "/user_timeline/", null)).getJSONObject("my_info");
	}

	private static String threadOid(String kw) throws Exception {
		// The oid of the first thread found for the keyword.
		return new JSONArray(api(null, "search/?kw=" + kw, null)).getJSONObject(0).getString("oid");
	}

	/** From home, searches users by name and opens the one found. */
	@SuppressWarnings("unchecked")
	private ActivityController<OtherTimelineActivity> openUser(String name) throws Exception {
		// Opens the Friend tab and then the search field, which leads to the advanced search,
		// where typing filters users.
		click(home, "imgSearch");
		ThreadAndFriendSearchActivity search = (ThreadAndFriendSearchActivity) next(home);
		click(search, "txtFriend");
		click(search, "edtSearch");
		ThreadAndFriendSearchAdvancedActivity found = (ThreadAndFriendSearchAdvancedActivity) next(search);
		until(() -> found.mUserAdapter != null);
		type(found.edtSearch, name);
		// Waits for exactly one result, so the tap reaches the right user.
		until(() -> rows(found.lvSearchResult).equals(Arrays.asList(name)));
		tapRow(found.lvSearchResult, name);
		// shown() returns a controller of whatever screen opened, which here is the user's
		// timeline.
		return (ActivityController<OtherTimelineActivity>) shown(found);
	}

	@Test
	public void ownProfile() throws Exception {
		String tips = threadOid("tips");
		// Twelve posts, a joined thread, one followed user and one follower give known counts on
		// the profile.
		for (int i = 1; i <= 12; i++) {
			api(null, "post/" + tips + "/create/", "text=mine+" + i);
		}
		api(null, "group/" + tips + "/join/", null);
		api(null, "follow/" + user("Friend" + tag), null);
		api(user("Fan" + tag), "follow/" + GlobalData.USER_ID, null);
		click(home, "llMenuUser");
		MyTimelineActivity my = (MyTimelineActivity) next(home);
		until(() -> "12".equals(my.txtTotalPost.getText().toString()));
		assertEquals("1", my.txtTotalFollow.getText().toString());
		// the posts come page by page, newest first
		assertEquals(10, rows(my.list).size());
		assertEquals("mine 12", rows(my.list).get(0));
		scrollToEnd(my.list);
		until(() -> rows(my.list).size() == 12);
		assertEquals("mine 1", rows(my.list).get(11));
		// edit the introduction
		my.txtIntroduce.performClick();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(edit).getView()).setText("Builds towers");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> "Builds towers".equals(my.txtIntroduce.getText().toString()));
		// The saved introduction is read back from the server.
		assertEquals("Builds towers", info(GlobalData.USER_ID).getString("introduce"));
		// a new avatar picked from the gallery is uploaded
		File photo = File.createTempFile("photo", ".jpg");
		// Writes a real JPEG file so the upload has an image to read.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(photo));
		Uri picked = Uri.parse("content://gallery.test/images/7");
		// The fake cursor answers any column with the file's path when the screen looks up the
		// picked image.
		shadowOf(my.getContentResolver()).setCursor(picked, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String column) { return 0; }
			public String getString(int column) { return photo.getPath(); }
			public void close() { }
		});
		my.imgAvatar.performClick();
		// Item 1 of the chooser is the gallery and item 0 (below) is the camera, as the asserted
		// actions show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(my).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(my).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		until(() -> !my.avatar.isEmpty());
		// The avatar URL shown matches the server's, and the image at that URL can be downloaded.
		assertEquals(info(GlobalData.USER_ID).getString("avatar"), my.avatar);
		assertTrue(new URL(my.avatar).openStream().readAllBytes().length > 0);
		// the camera, cancelled for a new cover: nothing is uploaded
		String cover = info(GlobalData.USER_ID).getString("cover");
		my.imgCover.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(my).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(my).receiveResult(camera, Activity.RESULT_CANCELED, null);
		// After a cancelled capture, no progress dialog is left showing.
		Dialog shownNow = ShadowDialog.getLatestDialog();
		assertFalse(shownNow instanceof ProgressDialog && shownNow.isShowing());
		// following and joined threads
		click(my, "llFollowing");
		ListUserActivity following = (ListUserActivity) next(my);
		until(() -> rows(following.userList).equals(Arrays.asList("Friend" + tag)));
		click(my, "llListJoined");
		ListJoinedThreadActivity joined = (ListJoinedThreadActivity) next(my);
		until(() -> rows(joined.list).equals(Arrays.asList("Tower tips")));
		// invite followers to the thread: Send, select-all and the footer row do nothing until there is someone to pick
		tapRow(joined.list, "Tower tips");
		ThreadTimeLineActivity timeline = (ThreadTimeLineActivity) next(joined);
		click(timeline, "llThreadHeader");
		ThreadDetailActivity detail = (ThreadDetailActivity) next(timeline);
		// Async tasks are collected here instead of running, which stands in for a slow network,
		// so the invite screen is used before its followers load.
		List<Runnable> slowNetwork = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(slowNetwork::add);
		click(detail, "imgInviteFriend");
		InviteFriendActivity invite = (InviteFriendActivity) next(detail);
		click(invite, "btnSend");
		click(invite, "cbAllFriend");
		assertFalse(invite.isFinishing());
		assertFalse(invite.selectAll.isChecked());
		// Clearing the override lets later tasks run normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		slowNetwork.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute); // the followers arrive now
		until(() -> invite.mAdapter != null && invite.mAdapter.getCount() == 1);
		ListView invited = invite.list.getRefreshableView();
		// The row after the single follower is the footer: tapping it chooses nobody, then tapping
		// the follower chooses one.
		invited.performItemClick(null, invited.getHeaderViewsCount() + 1, 0);
		assertEquals(0, invite.chooseNum);
		invited.performItemClick(null, invited.getHeaderViewsCount(), 0);
		// Send with one follower chosen closes the screen; no profile update error appeared, and
		// the cover still has its old value.
		click(invite, "btnSend");
		until(invite::isFinishing);
		assertFalse(ShadowToast.showedToast(my.getString(R.string.fg_update_user_info_error)));
		assertEquals(cover, info(GlobalData.USER_ID).getString("cover"));
		// the profile again, turned (recreated) once its posts are in but before its info is
		slowNetwork.clear();
		// Holds tasks again to control the order in which the reopened profile's requests finish.
		ShadowPausedAsyncTask.overrideExecutor(slowNetwork::add);
		click(home, "llMenuUser");
		ActivityController<? extends Activity> again = shown(home);
		MyTimelineActivity first = (MyTimelineActivity) again.get();
		// Only one task is queued when the profile opens.
		assertEquals(1, slowNetwork.size());
		AsyncTask.THREAD_POOL_EXECUTOR.execute(slowNetwork.remove(0)); // the posts arrive, the info not yet
		until(() -> first.mAdapter != null);
		// An empty username shows that the info has not arrived yet.
		assertEquals("", first.username);
		// Recreated while the info is still pending; once the executor is released, the new
		// instance must still list the first 10 posts, newest first.
		again.recreate();
		ShadowPausedAsyncTask.overrideExecutor(null);
		MyTimelineActivity turned = (MyTimelineActivity) again.get();
		assertEquals(10, rows(turned.list).size());
		assertEquals("mine 12", rows(turned.list).get(0));
	}

	@Test
	public void anotherUsersProfile() throws Exception {
		// Star gets one follower (Fan), follows the player and has one post in the hello thread.
		String star = user("Star" + tag);
		String fan = user("Fan" + tag);
		api(fan, "follow/" + star, null);
		api(star, "follow/" + GlobalData.USER_ID, null);
		api(star, "post/" + threadOid("hello") + "/create/", "text=Hello+from+" + tag);
		ActivityController<OtherTimelineActivity> profile = openUser("Star" + tag);
		until(() -> "1".equals(profile.get().txtTotalFolower.getText().toString()));
		// turned (recreated): the profile stays and the posts list again
		profile.recreate();
		OtherTimelineActivity other = profile.get();
		until(() -> rows(other.list).equals(Arrays.asList("Hello from " + tag)));
		assertEquals("Star" + tag, other.txtUsername.getText().toString());
		assertEquals("This user follows you.", other.txtFollowMessage.getText().toString());
		// follow, then unfollow
		click(other, "btnFollow");
		// Following raises Star's followers on the server from 1 to 2, and unfollowing brings the
		// count back to 1.
		until(() -> other.isFollow);
		assertEquals(2, info(star).getInt("number_followers"));
		click(other, "btnFollow");
		until(() -> !other.isFollow);
		assertEquals(1, info(star).getInt("number_followers"));
		// report the user
		click(other, "btnReportUser");
		// Confirming the dialog sends the report, and a success toast follows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> other.getString(R.string.fg_report_post_success).equals(ShadowToast.getTextOfLatestToast()));
		// the user's followers
		click(other, "llFollower");
		ListUserActivity followers = (ListUserActivity) next(other);
		until(() -> rows(followers.userList).equals(Arrays.asList("Fan" + tag)));
	}

	/**
	 * Native graphics mode gives real text measuring and layout, which the line count and width
	 * checks need.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void userListFollowAndLoadMore() throws Exception {
		String star = user("Star" + tag);
		List<String> fans = new ArrayList<String>();
		// 25 fans, which is more than the follower list's 20-row first page.
		for (int i = 0; i < 25; i++) {
			fans.add(user("Fan" + tag + "-" + i));
			api(fans.get(i), "follow/" + star, null);
		}
		OtherTimelineActivity other = openUser("Star" + tag).get();
		until(() -> "25".equals(other.txtTotalFolower.getText().toString()));
		// the longer message leaves the report button its whole word, on the screen
		assertEquals("This user does not follow you.", other.txtFollowMessage.getText().toString());
		// The report button fits on one line and inside its parent's width.
		assertEquals(1, other.btnReportUser.getLineCount());
		assertTrue(other.btnReportUser.getRight() <= ((View) other.btnReportUser.getParent()).getWidth());
		click(other, "llFollower");
		ListUserActivity list = (ListUserActivity) next(other);
		until(() -> rows(list.userList).size() == 20);
		scrollToEnd(list.userList);
		until(() -> rows(list.userList).size() == 25);
		// Fans are listed in the order they were made, so the 25th comes last.
		assertEquals("Fan" + tag + "-24", rows(list.userList).get(24));
		// follow the first fan from its row
		assertFalse(list.mUserAdapter.getItem(0).isFollow());
		list.mUserAdapter.getView(0, null, list.userList.getRefreshableView())
				.findViewById(R.id.imgFollowBtn).performClick();
		until(() -> list.mUserAdapter.getItem(0).isFollow());
		assertTrue(api(null, "list_follow/" + GlobalData.USER_ID + "/", null).contains(fans.get(0)));
	}

	@Test
	public void search() throws Exception {
		click(home, "imgSearch");
		ThreadAndFriendSearchActivity search = (ThreadAndFriendSearchActivity) next(home);
		// The top categories come in the server's order.
		until(() -> rows(search.lvCategory).equals(Arrays.asList("Games", "Chat", "Video")));
		// a category with subcategories lists them; a leaf lists its threads
		tapRow(search.lvCategory, "Games");
		ThreadSearchCategoryActivity games = (ThreadSearchCategoryActivity) next(search);
		until(() -> rows(games.lvCategory).equals(Arrays.asList("Strategy", "Puzzle")));
		// a keyword in a category: more threads load on scrolling, still matching the keyword
		tapRow(games.lvCategory, "Puzzle");
		ThreadSearchCategoryActivity puzzle = (ThreadSearchCategoryActivity) next(games);
		// A thread in Puzzle whose title lacks the keyword must not appear among the results.
		api(null, "group/creates/", "title=Other" + tag + "&category=" + puzzle.categoryId);
		List<String> cat = new ArrayList<String>();
		// Each of the 21 matching threads is put at the front of the list, so the expected order
		// is newest first; the first page shows 20, and scrolling adds the 21st.
		for (int i = 0; i < 21; i++) {
			cat.add(0, "Cat" + tag + "-" + i);
			api(null, "group/creates/", "title=" + cat.get(0) + "&category=" + puzzle.categoryId);
		}
		type(puzzle.edtSearch, "Cat" + tag);
		until(() -> rows(puzzle.lvSearchResult).equals(cat.subList(0, 20)));
		scrollToEnd(puzzle.lvSearchResult);
		until(() -> rows(puzzle.lvSearchResult).equals(cat));
		// Back on the search screen, the Chat leaf lists its threads directly.
		tapRow(search.lvCategory, "Chat");
		ThreadSearchCategoryActivity chat = (ThreadSearchCategoryActivity) next(search);
		until(() -> rows(chat.lvSearchResult).containsAll(Arrays.asList("Say hello", "News")));
		// friend suggestions: others, not followed yet
		click(search, "txtFriend");
		until(() -> search.mUserAdapter != null && search.mUserAdapter.getCount() > 0);
		assertFalse(search.mUserAdapter.getItem(0).isFollow());
		// The suggestions leave out the player.
		assertFalse(rows(search.lvFriend).contains("Me" + tag));
		// keyword search for threads, and one without a result
		click(search, "txtThread");
		click(search, "edtSearch");
		ThreadAndFriendSearchAdvancedActivity threads = (ThreadAndFriendSearchAdvancedActivity) next(search);
		until(() -> threads.mThreadAdapter != null);
		type(threads.edtSearch, "tips");
		until(() -> rows(threads.lvSearchResult).equals(Arrays.asList("Tower tips")));
		// A keyword with no match empties the list.
		type(threads.edtSearch, "no such thread");
		until(() -> rows(threads.lvSearchResult).isEmpty());
		// keyword search for users: more of them load on scrolling, still matching the keyword
		List<String> kw = new ArrayList<String>();
		// 23 matching users plus one that does not match. The first page shows 20 in the order
		// they were made, and scrolling shows all 23.
		for (int i = 0; i < 23; i++) {
			kw.add("Kw" + tag + "-" + i);
			user(kw.get(i));
		}
		user("Other" + tag);
		click(search, "txtFriend");
		click(search, "edtSearch");
		ThreadAndFriendSearchAdvancedActivity users = (ThreadAndFriendSearchAdvancedActivity) next(search);
		until(() -> users.mUserAdapter != null);
		type(users.edtSearch, "Kw" + tag);
		until(() -> rows(users.lvSearchResult).equals(kw.subList(0, 20)));
		scrollToEnd(users.lvSearchResult);
		until(() -> rows(users.lvSearchResult).equals(kw));
	}
}
