package jp.welvivo.frienger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import jp.welvivo.TowerDefense.MainActivity;
import jp.welvivo.TowerDefense.R;
import jp.welvivo.frienger.baseclass.Thread;
import jp.welvivo.friengerserver.CommunityServer;

import org.apache.http.client.methods.HttpPost;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The thread jobs as a player reaches them from HomeActivity, against the community server. */
@RunWith(RobolectricTestRunner.class)
public class ThreadJobsTest {

	private Activity game;
	private HomeActivity home;
	private final String me = "threads-" + System.nanoTime();

	@Before
	public void launch() throws Exception {
		CommunityServer.start();
		GlobalData.LOST_CONNECTION = false;
		GlobalData.IS_MAINTAINCE = false;
		GlobalData.isQuit = false;
		game = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void enter() throws Exception {
		FriengerPlugin plugin = new FriengerPlugin();
		plugin.init(CommunityServer.APP_ID, CommunityServer.APP_SECRET, me, "device-" + me, "Taro", false, CommunityServer.settingsUrl());
		plugin.startCommunity(game, null);
		home = (HomeActivity) open(open(game));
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
		return Robolectric.buildActivity(type, started[0]).setup().get();
	}

	/** child closed: its result reaches the screen below, which had started it. */
	private static void back(Activity child, Activity below) {
		assertTrue(child.isFinishing());
		shadowOf(below).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return v;
	}

	/** The row of list showing text, clicked as a finger taps it. */
	private static View row(ListView list, String text) throws Exception {
		View[] found = new View[1];
		until(() -> (found[0] = find(list, text)) != null);
		View row = found[0];
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		return row;
	}

	private static void tap(ListView list, String text) throws Exception {
		int position = list.getPositionForView(row(list, text));
		list.performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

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

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void toast(int text) throws Exception {
		String expected = RuntimeEnvironment.getApplication().getString(text);
		until(() -> expected.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	/** The server's answer to path, asked as user (the app's token). */
	private static String api(String user, String path) {
		return GlobalData.getDataFromServer(GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID + "/user/" + user + path
				+ (path.contains("?") ? "&" : "?") + "h=" + GlobalData.getAuthentication(), RuntimeEnvironment.getApplication(), 1);
	}

	private static JSONObject post(String path, String... form) throws Exception {
		HttpPost post = new HttpPost(CommunityServer.start() + "/api/v1/apps/" + CommunityServer.APP_ID + path + "?h=" + CommunityServer.token(CommunityServer.APP_ID, CommunityServer.APP_SECRET));
		java.util.List<BasicNameValuePair> fields = new java.util.ArrayList<BasicNameValuePair>();
		for (int i = 0; i < form.length; i += 2) {
			fields.add(new BasicNameValuePair(form[i], form[i + 1]));
		}
		post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
		return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity()));
	}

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
		tap((ListView) top.findViewById(R.id.lvCategory), "Games");
		SelectCategoryActivity sub = (SelectCategoryActivity) open(top);
		tap((ListView) sub.findViewById(R.id.lvCategory), "Strategy");
		back(sub, top);
		back(top, create);
		assertEquals("Strategy", ((TextView) create.findViewById(R.id.txtCategoryChoosed)).getText().toString());
		((EditText) create.findViewById(R.id.edtThreadName)).setText("Rush " + me);
		((EditText) create.findViewById(R.id.edtThreadDescription)).setText("Fast openings");
		click(create, R.id.btnNewThread);
		until(create::isFinishing);
		back(create, home);
		// the new thread heads the New and Joined tabs, and opens from there
		assertEquals("Rush " + me, HomeActivity.newTabFragment.newThreads.get(0).getThreadName());
		assertEquals("Rush " + me, HomeActivity.joinTabFragment.myThreads.get(0).getThreadName());
		ListView joined = HomeActivity.joinTabFragment.lvListMyThread.getRefreshableView();
		tap(joined, "Rush " + me);
		ThreadTimeLineActivity timeline = (ThreadTimeLineActivity) open(home);
		assertTrue(timeline.isJoined);
		// the same name again is a duplicate
		click(home, R.id.llCreateThread);
		NewThreadActivity again = (NewThreadActivity) open(home);
		click(again, R.id.llCategoryChoose);
		Intent pick = shadowOf(again).getNextStartedActivity();
		shadowOf(again).receiveResult(pick, 0, new Intent().putExtra("categoryId", "c1").putExtra("categoryName", "Chat"));
		((EditText) again.findViewById(R.id.edtThreadName)).setText("Rush " + me);
		((EditText) again.findViewById(R.id.edtThreadDescription)).setText("Again");
		click(again, R.id.btnNewThread);
		toast(R.string.fg_thread_duplicate_error);
		assertFalse(again.isFinishing());
	}
}
