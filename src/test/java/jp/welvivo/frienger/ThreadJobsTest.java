/*
 * Tests the thread screens a player reaches from HomeActivity, against the local community server.
 * The flows are creating a thread in a chosen category, reading, joining, liking and reporting,
 * administering an own thread, a deleted picture's row, and home lists after recreation. There is
 * no screen stack. open() builds whatever the given screen started next and keeps its controller
 * in shown. back() hands a finishing child's result to its parent by hand. until() polls a
 * condition while idling the main looper. Some server state is prepared directly over HTTP through
 * post, send and api, outside the UI. All tests share one server, so counts are read from it
 * rather than fixed.
 */
package jp.welvivo.frienger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import com.android.providers.media.MediaProvider;
import com.android.pulltorefresh.library.PullToRefreshListView;

import jp.welvivo.TowerDefense.MainActivity;
import jp.welvivo.TowerDefense.R;
import jp.welvivo.frienger.baseclass.Thread;
import jp.welvivo.friengerserver.CommunityServer;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The thread jobs as a player reaches them from HomeActivity, against the community server. */
@RunWith(RobolectricTestRunner.class)
public class ThreadJobsTest {

	/**
	 * The game's main activity, from which the community starts.
	 */
	private Activity game;
	private HomeActivity home;
	/**
	 * shown holds the controller that open() built most recently. homeScreen keeps HomeActivity's
	 * controller so a test can recreate it.
	 */
	private ActivityController<? extends Activity> homeScreen, shown;
	/**
	 * Unique per test instance. It serves as the game user id, is used in the device id, and ends
	 * thread titles, so names never collide on the shared server.
	 */
	private final String me = "threads-" + System.nanoTime();

	@Before
	public void launch() throws Exception {
		// Starts the community server and clears GlobalData's static flags, which could otherwise
		// keep values set by an earlier test.
		CommunityServer.start();
		GlobalData.LOST_CONNECTION = false;
		GlobalData.IS_MAINTAINCE = false;
		GlobalData.isQuit = false;
		game = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Enters the community as me. The game first starts an intermediate screen, and that screen
	 * starts HomeActivity, hence the nested open. The wait ends once home has a hot thread
	 * adapter.
	 */
	private void enter() throws Exception {
		FriengerPlugin plugin = new FriengerPlugin();
		plugin.init(CommunityServer.APP_ID, CommunityServer.APP_SECRET, me, "device-" + me, "Taro", false, CommunityServer.settingsUrl());
		plugin.startCommunity(game, null);
		home = (HomeActivity) open(open(game));
		homeScreen = shown;
		until(() -> home.hotThreadAdapter != null);
	}

	/** Runs the main thread (background requests finish meanwhile) until the condition holds. */
	private static void until(Callable<Boolean> done) throws Exception {
		boolean ok = false;
		for (int i = 0; i < 500 && !(ok = done.call()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			java.util.concurrent.locks.LockSupport.parkNanos(20000000L);
		}
		assertTrue(ok);
	}

	/** The screen that from starts next, shown. */
	private Activity open(Activity from) throws Exception {
		Intent[] started = new Intent[1];
		until(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
				|| (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
		shown = Robolectric.buildActivity(type, started[0]).setup();
		return shown.get();
	}

	/** child closed: its result reaches the screen below, which had started it. */
	private static void back(Activity child, Activity below) {
		assertTrue(child.isFinishing());
		shadowOf(below).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles the looper once after the click. Network replies may arrive later, so callers wait
	 * with until or toast.
	 */
	private static View click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return v;
	}

	/** The row of list showing text, clicked as a finger taps it. */
	private static View row(ListView list, String text) throws Exception {
		View[] found = new View[1];
		int[] scroll = { 0 };
		until(() -> {
			list.setSelection(scroll[0]++ % Math.max(list.getCount(), 1)); // brings each row on screen in turn
			shadowOf(Looper.getMainLooper()).idle();
			return (found[0] = find(list, text)) != null;
		});
		View row = found[0];
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		return row;
	}

	private static void tap(ListView list, String text) throws Exception {
		// getPositionForView maps the on-screen row back to its adapter position, header rows
		// included.
		int position = list.getPositionForView(row(list, text));
		list.performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A depth-first search for the first TextView whose text equals text exactly. It returns null
	 * when none matches.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The list, as it stands on screen (not scrolled), comes to show a row with text. */
	private static void shows(PullToRefreshListView list, String text) throws Exception {
		until(() -> find(list.getRefreshableView(), text) != null);
	}

	/** A finger pulls the list down from its top and lets go: a refresh. */
	private static void pull(PullToRefreshListView list) {
		// The finger goes down at y=10, moves to 60, then to the list's full height, and lifts
		// there. The list must already be laid out, or a zero height would leave no pull distance.
		float[] ys = { 10, 60, list.getHeight(), list.getHeight() };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], 20, ys[i], 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The latest dialog must be an AlertDialog. Its positive button is pressed.
	 */
	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void toast(int text) throws Exception {
		String expected = RuntimeEnvironment.getApplication().getString(text);
		// String.valueOf turns "no toast yet" into the text "null", so the comparison never
		// throws.
		until(() -> expected.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	/** The server's answer to path, asked as user (the app's token). */
	private static String api(String user, String path) {
		// Uses the app's own base URL, app id and authentication. The h parameter is joined with
		// "&" when path already has a query and with "?" otherwise.
		return GlobalData.getDataFromServer(GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID + "/user/" + user + path
				+ (path.contains("?") ? "&" : "?") + "h=" + GlobalData.getAuthentication(), RuntimeEnvironment.getApplication(), 1);
	}

	/**
	 * form alternates names and values. An odd count throws ArrayIndexOutOfBoundsException. The
	 * base URL is whatever CommunityServer.start() returns, and the token is made from the app's
	 * id and secret.
	 */
	private static JSONObject post(String path, String... form) throws Exception {
		HttpPost post = new HttpPost(CommunityServer.start() + "/api/v1/apps/" + CommunityServer.APP_ID + path + "?h=" + CommunityServer.token(CommunityServer.APP_ID, CommunityServer.APP_SECRET));
		java.util.List<BasicNameValuePair> fields = new java.util.ArrayList<BasicNameValuePair>();
		for (int i = 0; i < form.length; i += 2) {
			fields.add(new BasicNameValuePair(form[i], form[i + 1]));
		}
		post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
		return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity()));
	}

	/** A post (text and/or a picture) sent as user to path, as the posting screens send it; the thread's last page. */
	private static JSONArray send(String user, String path, String text, boolean picture) throws Exception {
		// The text part is left out when text is null, and the image part is a 40×30 JPEG. The
		// answer is parsed as a JSON array, the thread's last page.
		HttpPost upload = new HttpPost(CommunityServer.start() + "/api/v1/apps/" + CommunityServer.APP_ID + "/user/" + user + path + "?h=" + CommunityServer.token(CommunityServer.APP_ID, CommunityServer.APP_SECRET));
		MultipartEntity parts = new MultipartEntity();
		if (text != null) {
			parts.addPart("text", new StringBody(text));
		}
		if (picture) {
			parts.addPart("image", new ByteArrayBody(jpeg(), "image.jpg"));
		}
		upload.setEntity(parts);
		return new JSONArray(EntityUtils.toString(new DefaultHttpClient().execute(upload).getEntity()));
	}

	/**
	 * Returns -1 when no thread has the title. Callers pass the result straight to get, so a
	 * missing thread fails the test there.
	 */
	private static int index(java.util.List<Thread> threads, String title) {
		for (int i = 0; i < threads.size(); i++) {
			if (threads.get(i).getThreadName().equals(title)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void createAThreadInAChosenCategory() throws Exception {
		enter();
		click(home, R.id.llCreateThread);
		NewThreadActivity create = (NewThreadActivity) open(home);
		click(create, R.id.btnNewThread); // nothing typed, no category: refused
		toast(R.string.fg_create_thread_error);
		click(create, R.id.llCategoryChoose);
		SelectCategoryActivity top = (SelectCategoryActivity) open(create);
		ListView categories = (ListView) top.findViewById(R.id.lvCategory);
		// imgMore is visible only on categories that have sub categories. "Games" has some and
		// "Chat" has none.
		assertEquals(View.VISIBLE, row(categories, "Games").findViewById(R.id.imgMore).getVisibility()); // has sub categories
		assertEquals(View.GONE, row(categories, "Chat").findViewById(R.id.imgMore).getVisibility());
		tap(categories, "Games");
		SelectCategoryActivity sub = (SelectCategoryActivity) open(top);
		tap((ListView) sub.findViewById(R.id.lvCategory), "Strategy");
		// Results travel back one level at a time: the sub category goes to the first list, and
		// that list passes it to the create screen.
		back(sub, top);
		back(top, create);
		assertEquals("Strategy", ((TextView) create.findViewById(R.id.txtCategoryChoosed)).getText().toString());
		((EditText) create.findViewById(R.id.edtThreadName)).setText("Rush " + me);
		((EditText) create.findViewById(R.id.edtThreadDescription)).setText("Fast openings");
		click(create, R.id.btnNewThread);
		// The screen finishes only once the server accepts the thread, so the wait covers the
		// request.
		until(create::isFinishing);
		back(create, home);
		// the new thread heads the New and Joined tabs, and opens from there
		assertEquals("Rush " + me, HomeActivity.newTabFragment.newThreads.get(0).getThreadName());
		assertEquals("Rush " + me, HomeActivity.joinTabFragment.myThreads.get(0).getThreadName());
		ListView joined = HomeActivity.joinTabFragment.lvListMyThread.getRefreshableView();
		tap(joined, "Rush " + me);
		ThreadTimeLineActivity timeline = (ThreadTimeLineActivity) open(home);
		assertTrue(timeline.isJoined);
		assertEquals("Taro", timeline.threadAuthorName); // the author's name, not the avatar's address
		assertEquals("Taro", HomeActivity.newTabFragment.newThreads.get(0).getThreadAuthor().getUserName());
		// the same name again is a duplicate
		click(home, R.id.llCreateThread);
		NewThreadActivity again = (NewThreadActivity) open(home);
		click(again, R.id.llCategoryChoose);
		// The category picker is not opened. Its result, with categoryId and categoryName extras,
		// is fed straight to the create screen.
		Intent pick = shadowOf(again).getNextStartedActivity();
		shadowOf(again).receiveResult(pick, 0, new Intent().putExtra("categoryId", "c1").putExtra("categoryName", "Chat"));
		((EditText) again.findViewById(R.id.edtThreadName)).setText("Rush " + me);
		((EditText) again.findViewById(R.id.edtThreadDescription)).setText("Again");
		click(again, R.id.btnNewThread);
		toast(R.string.fg_thread_duplicate_error);
		// A refused name keeps the create screen open.
		assertFalse(again.isFinishing());
	}

	private static byte[] jpeg() {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// A 40×30 ARGB bitmap compressed to JPEG at quality 90.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Test
	public void readJoinLikeAndReportInAThread() throws Exception {
		enter();
		// Id of the server's "Tower tips" thread, found in the hot list by title.
		String tips = HomeActivity.popularTabFragment.hotThreads.get(index(HomeActivity.popularTabFragment.hotThreads, "Tower tips")).getId();
		ListView hot = HomeActivity.popularTabFragment.hotThreadList.getRefreshableView();
		tap(hot, "Tower tips");
		ThreadTimeLineActivity timeline = (ThreadTimeLineActivity) open(home);
		ListView posts = timeline.list.getRefreshableView();
		// Waits until the first post's row, showing "1.Aki", exists before checking join state.
		row(posts, "1.Aki");
		assertFalse(timeline.isJoined);
		click(timeline, R.id.btnJoinThread);
		until(() -> timeline.isJoined);
		// The member count shown must match the count the server reports after the join.
		int members = new JSONObject(api(GlobalData.USER_ID, "/post/" + tips + "/timeline/")).getJSONObject("group").getInt("number_members");
		assertEquals(String.valueOf(members), ((TextView) timeline.findViewById(R.id.txtTotalMember)).getText().toString());
		// like the first post: its count and the server's likers; the likers list shows them
		View first = row(posts, "1.Aki");
		TextView likeCount = (TextView) first.findViewById(R.id.txtLikeThreadNumber);
		int likes = Integer.parseInt(likeCount.getText().toString().split(" ")[0]); // other tests share the server
		first.findViewById(R.id.imgLikeThread).performClick();
		// The text has the form "N likes". For example, a reading of "3 likes" must become "4
		// likes".
		until(() -> ((likes + 1) + " likes").equals(likeCount.getText().toString()));
		first.findViewById(R.id.txtLikeThreadNumber).performClick();
		ListUserActivity likers = (ListUserActivity) open(timeline);
		// The likers list must show this user, Taro, beside the existing liker Ben.
		until(() -> find(likers.getWindow().getDecorView(), "Taro") != null && find(likers.getWindow().getDecorView(), "Ben") != null);
		click(timeline, R.id.llTotalMember);
		ListUserActivity memberList = (ListUserActivity) open(timeline);
		until(() -> find(memberList.getWindow().getDecorView(), "Chika") != null); // the first page: other tests join too
		// report another's post through its menu
		first.findViewById(R.id.llMoreAction).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.llPopup).performClick();
		confirm();
		toast(R.string.fg_report_post_success);
		// an own post with a picture: the newest page shows it; preview, save, delete
		JSONArray page = send(GlobalData.USER_ID, "/post/" + tips + "/create/", "My wall", true);
		JSONObject mine = page.getJSONObject(page.length() - 1);
		// The down arrow brings the newest page into view, where the new post's row can be found.
		click(timeline, R.id.imgArrowDown);
		View own = row(posts, "My wall");
		own.findViewById(R.id.imgPostImage).performClick();
		toast(R.string.fg_txtSaveImage);
		// A long press on the preview saves the picture. The file then appears under Frienger as
		// Frienger_ followed by digits and .jpg.
		ShadowDialog.getLatestDialog().findViewById(R.id.imgImagePreview).performLongClick();
		toast(R.string.fg_imgSaved);
		assertTrue(java.util.Arrays.toString(new File(android.os.Environment.getExternalStorageDirectory(), "Frienger").list()).matches(".*Frienger_\\d+\\.jpg.*"));
		ShadowDialog.getLatestDialog().dismiss();
		own.findViewById(R.id.llMoreAction).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.llPopup).performClick();
		confirm();
		toast(R.string.fg_delete_post_success);
		// Once the post is deleted, its detail answers with result code 3005.
		assertEquals(3005, new JSONObject(api(GlobalData.USER_ID, "/post/" + mine.getString("oid") + "/detail/")).getInt("result_code"));
		// the thread's detail (its header shows again at the top): members, report, leave
		click(timeline, R.id.imgArrowUp);
		until(() -> timeline.findViewById(R.id.llThreadHeader) != null);
		click(timeline, R.id.llThreadHeader);
		ThreadDetailActivity detail = (ThreadDetailActivity) open(timeline);
		click(detail, R.id.llTotalMember);
		// Only the started intent is checked. The member list itself is not opened.
		assertEquals(ListUserActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		click(detail, R.id.llReportGroup);
		confirm();
		toast(R.string.fg_report_thread_success);
		click(detail, R.id.llLeaveGroup);
		confirm();
		until(detail::isFinishing);
		back(detail, timeline);
		assertFalse(timeline.isJoined);
		assertEquals(View.VISIBLE, timeline.findViewById(R.id.btnJoinThread).getVisibility());
		// After leaving, the thread's member list on the server must not contain this user's id.
		assertFalse(api(GlobalData.USER_ID, "/group/" + tips + "/list_users/").contains(GlobalData.USER_ID));
		// home again: the hot list has the thread's own dislike count, not its member count
		timeline.onBackPressed();
		back(timeline, home);
		JSONObject group = new JSONObject(api(GlobalData.USER_ID, "/post/" + tips + "/timeline/")).getJSONObject("group");
		// The two counts must differ, or the next assertion could not tell dislikes from members.
		assertTrue(group.getInt("total_dislikes") != group.getInt("number_members"));
		Thread hotTips = HomeActivity.popularTabFragment.hotThreads.get(index(HomeActivity.popularTabFragment.hotThreads, "Tower tips"));
		assertEquals(group.getInt("total_dislikes"), hotTips.getTotalDislike());
	}

	@Test
	public void administerOwnThread() throws Exception {
		// Logs in over HTTP with the same game id and device id that enter uses, so the oid
		// belongs to the user the app will sign in as. The thread created next is then already
		// among that user's threads when home loads.
		String mine = post("/user/login/", "user_game_id", me, "os", "android", "language", "en", "name", "Taro", "uuid", "device-" + me).getString("oid");
		String aki = post("/user/login/", "user_game_id", "seed-aki", "os", "android", "language", "en", "name", "Aki", "uuid", "seed").getString("oid");
		String title = "Base " + me;
		post("/user/" + mine + "/group/creates/", "title", title, "description", "Walls", "type", "1", "category", "");
		enter();
		// Aki follows this user, so the invite list holds exactly one follower.
		api(aki, "/follow/" + mine);
		tap(HomeActivity.joinTabFragment.lvListMyThread.getRefreshableView(), title);
		ThreadTimeLineActivity timeline = (ThreadTimeLineActivity) open(home);
		timeline.findViewById(R.id.llThreadHeader).performClick();
		ThreadDetailActivity detail = (ThreadDetailActivity) open(timeline);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.llDeleteGroup).getVisibility());
		// invite: the followers, a filter, select all, send
		click(detail, R.id.imgInviteFriend);
		InviteFriendActivity invite = (InviteFriendActivity) open(detail);
		until(() -> invite.mAdapter != null && invite.mAdapter.getCount() == 1);
		((EditText) invite.findViewById(R.id.edtUserChosen)).setText("zz");
		until(() -> invite.mAdapter.getCount() == 0);
		((EditText) invite.findViewById(R.id.edtUserChosen)).setText("");
		until(() -> invite.mAdapter.getCount() == 1);
		click(invite, R.id.cbAllFriend);
		click(invite, R.id.btnSend);
		toast(R.string.fg_invite_friend_success);
		assertTrue(invite.isFinishing());
		assertTrue(api(aki, "/notifications/all/").contains(title));
		// edit: a duplicate name is refused, a new one goes back to the detail
		click(detail, R.id.imgThreadSetting);
		ThreadEditActivity edit = (ThreadEditActivity) open(detail);
		((EditText) edit.findViewById(R.id.edtThreadName)).setText("Tower tips");
		click(edit, R.id.btnAccept);
		toast(R.string.fg_thread_duplicate_error);
		((EditText) edit.findViewById(R.id.edtThreadName)).setText(title + "!");
		click(edit, R.id.btnAccept);
		until(edit::isFinishing);
		back(edit, detail);
		assertEquals(title + "!", ((TextView) detail.findViewById(R.id.txtThreadTitle)).getText().toString());
		// avatar: the picture the gallery lists second (a folder of a wide and a tall one), uploaded; the camera
		// writes where it is told
		File folder = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Pick");
		folder.mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(folder, "wide.jpg"));
		ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(folder, "tall.jpg"));
		// The provider is registered after both files are written. The row it lists second is
		// recorded as tall or not, because the listing order is not fixed here.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		Cursor listed = game.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id", "_data" }, null, null, null);
		listed.moveToPosition(1);
		boolean tall = listed.getString(1).endsWith("tall.jpg");
		click(detail, R.id.imgThreadSetting);
		ThreadEditActivity edit2 = (ThreadEditActivity) open(detail);
		click(edit2, R.id.llThreadAvatar);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
		Intent pick = shadowOf(edit2).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(edit2).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, listed.getLong(0))));
		toast(R.string.fg_edit_thread_success);
		click(edit2, R.id.llThreadCover);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		Intent camera = shadowOf(edit2).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(edit2).receiveResult(camera, Activity.RESULT_CANCELED, null); // no photo taken: nothing to send
		until(() -> !ShadowDialog.getLatestDialog().isShowing()); // an upload would show its progress until it ends
		assertFalse(ShadowToast.showedToast(edit2.getString(R.string.fg_edit_thread_error)));
		String id = timeline.threadId;
		// The avatar the server now reports is fetched, and its shape must match the picked
		// picture: taller than wide exactly when tall.jpg was second.
		BufferedImage avatar = ImageIO.read(new URL(new JSONObject(api(mine, "/post/" + id + "/timeline/")).getJSONObject("group").getString("avatar")));
		assertEquals(tall, avatar.getHeight() > avatar.getWidth());
		// delete: home again, and the thread is gone (its timeline answers "deleted")
		click(detail, R.id.llDeleteGroup);
		confirm();
		until(detail::isFinishing);
		// Deleting finishes the detail and starts HomeActivity.
		assertEquals(HomeActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2001, new JSONObject(api(mine, "/post/" + id + "/timeline/")).getInt("result_code"));
		// The Joined list still shows the old row. Opening it must bring up a dialog whose text is
		// fg_thread_deleted.
		tap(HomeActivity.joinTabFragment.lvListMyThread.getRefreshableView(), title);
		ThreadTimeLineActivity gone = (ThreadTimeLineActivity) open(home);
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), gone.getString(R.string.fg_thread_deleted)) != null);
	}

	@Test
	public void aReplyKeepsItsTextInTheRowOfADeletedPicture() throws Exception {
		String mine = post("/user/login/", "user_game_id", me, "os", "android", "language", "en", "name", "Taro", "uuid", "device-" + me).getString("oid");
		String title = "Shots " + me;
		String id = post("/user/" + mine + "/group/creates/", "title", title, "description", "Pictures", "type", "1", "category", "").getString("oid");
		// The first entry of the page that send returns is the new post. Its oid is the parent of
		// both posts that follow.
		String first = send(mine, "/post/" + id + "/create/", "Walls first", false).getJSONObject(0).getString("oid");
		send(mine, "/post/" + first + "/retweet/", null, true); // 2: a picture alone
		send(mine, "/post/" + first + "/reply/", "@1 Agreed", false); // 3: a reply
		enter();
		tap(HomeActivity.joinTabFragment.lvListMyThread.getRefreshableView(), title);
		ThreadTimeLineActivity timeline = (ThreadTimeLineActivity) open(home);
		ListView posts = timeline.list.getRefreshableView();
		// the picture is deleted: the reply moves up into its row
		row(posts, "2.Taro").findViewById(R.id.llMoreAction).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.llPopup).performClick();
		confirm();
		toast(R.string.fg_delete_post_success);
		// Row 3 must still show the reply's own text, visible.
		TextView reply = (TextView) row(posts, "3.Taro").findViewById(R.id.txtThreadDescription);
		assertEquals("@1 Agreed", reply.getText().toString());
		assertEquals(View.VISIBLE, reply.getVisibility());
	}

	@Test
	public void homeListsTakeNewThreadsAfterTheScreenIsRecreated() throws Exception {
		enter();
		homeScreen.recreate(); // e.g. the phone turned: the tabs come back from the saved state
		// recreate replaces the activity, so home is read again from its controller.
		home = (HomeActivity) homeScreen.get();
		// a thread made here heads the New and Joined lists shown
		click(home, R.id.llCreateThread);
		NewThreadActivity create = (NewThreadActivity) open(home);
		click(create, R.id.llCategoryChoose);
		// The category result is fed straight to the create screen instead of opening the picker.
		shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), 0, new Intent().putExtra("categoryId", "c1").putExtra("categoryName", "Chat"));
		((EditText) create.findViewById(R.id.edtThreadName)).setText("Turned " + me);
		((EditText) create.findViewById(R.id.edtThreadDescription)).setText("After a turn");
		click(create, R.id.btnNewThread);
		until(create::isFinishing);
		back(create, home);
		// shows does not scroll, so the new thread must appear among the top rows of each list.
		shows((PullToRefreshListView) home.findViewById(R.id.lvListNewThread), "Turned " + me);
		shows((PullToRefreshListView) home.findViewById(R.id.lvListMyThread), "Turned " + me);
		// a busy thread started elsewhere shows in the hot list on a pull
		String busy = "Busy " + me;
		// Creates the thread over HTTP as the app's current user, then sends six posts to it. The
		// server's hot list must contain it before the pull is tried.
		String id = post("/user/" + GlobalData.USER_ID + "/group/creates/", "title", busy, "description", "Many posts", "type", "1", "category", "").getString("oid");
		for (int i = 0; i < 6; i++) {
			send(GlobalData.USER_ID, "/post/" + id + "/create/", "Post " + i, false);
		}
		assertTrue(api(GlobalData.USER_ID, "/group/hot_threads/").contains(busy));
		PullToRefreshListView hot = (PullToRefreshListView) home.findViewById(R.id.lvListHotThread);
		// The hot list shows the thread only after a pull down refreshes it.
		pull(hot);
		shows(hot, busy);
	}
}
