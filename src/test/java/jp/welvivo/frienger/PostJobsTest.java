/*
 * Drives the post screens of the community from start to finish under Robolectric, against a local
 * community server. Setup launches the game's main activity and enters the community through the
 * plugin as a fresh user. It then opens the first hot thread, so every test starts on that
 * thread's timeline. Screens are kept as a stack of activity controllers. settle pumps the main
 * looper, pushes each newly started activity onto the stack, and pops finished ones, handing each
 * popped screen's result to the screen below it. await repeats settle until a given screen type is
 * on top. Views are looked up by resource id name on the top screen.
 */
package jp.welvivo.frienger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.welvivo.TowerDefense.MainActivity;
import jp.welvivo.TowerDefense.R;
import jp.welvivo.frienger.baseclass.Post;
import jp.welvivo.friengerserver.CommunityServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {

	/**
	 * The stack of screens, with the visible one last. top() reads that last entry. settle pushes
	 * and pops entries but never removes the first one, which is the main activity.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * The JPEG written into the camera folder during setup. The gallery screens list it, and the
	 * first test expects its path to be the one picked.
	 */
	private File photo;

	@Before
	public void enterThread() throws Exception {
		// GlobalData's flags are static, so they would carry over from an earlier test in the same
		// JVM. They are cleared before the community is entered.
		CommunityServer.start();
		GlobalData.LOST_CONNECTION = false;
		GlobalData.IS_MAINTAINCE = false;
		GlobalData.isQuit = false;
		// Registers MediaProvider under the "media" authority, so that image queries the gallery
		// makes through the content resolver reach a real provider.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/photo.jpg");
		photo.getParentFile().mkdirs();
		// Writes a 40×30 all-black RGB image as JPEG. mkdirs runs first because the camera folder
		// does not exist in a fresh Robolectric storage.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// The main activity is the root of the stack, and the plugin starts the community from it,
		// since top() returns it here.
		screens.add(Robolectric.buildActivity(MainActivity.class).setup());
		FriengerPlugin plugin = new FriengerPlugin();
		// The nanoTime suffix gives every run a new user id on the server, which all tests share.
		plugin.init(CommunityServer.APP_ID, CommunityServer.APP_SECRET, "post-user-" + System.nanoTime(), "device-9", "Poster", false, CommunityServer.settingsUrl());
		plugin.startCommunity(top(), new String[] { "stage", "3" });
		await(HomeActivity.class);
		ListView hot = HomeActivity.popularTabFragment.hotThreadList.getRefreshableView();
		// ListView positions count header rows first, so getHeaderViewsCount() is the position of
		// the first real thread.
		hot.performItemClick(null, hot.getHeaderViewsCount(), 0);
		await(ThreadTimeLineActivity.class);
	}

	/**
	 * Posting needs membership. This taps Join, lets the request finish through click's settle,
	 * and checks the timeline's flag.
	 */
	private void join() throws Exception {
		click("btnJoinThread");
		assertTrue(((ThreadTimeLineActivity) top()).isJoined);
	}

	/**
	 * Expects the gallery to be started by the preceding camera tap. It taps the first folder,
	 * then the first picture in that folder's grid. The grid click passes a freshly built cell
	 * view as the clicked view, whereas the folder list passes null.
	 */
	private void pickGalleryPicture() throws Exception {
		await(GalleryActivity.class);
		((ListView) view("listFolder")).performItemClick(null, 0, 0);
		settle();
		await(GalleryDetailActivity.class);
		GridView grid = (GridView) view("imgGallery");
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		settle();
	}

	/**
	 * Presses a button, such as DialogInterface.BUTTON_POSITIVE, on the latest alert dialog.
	 * Nothing is settled here, so callers call settle when the press starts work.
	 */
	private static void answer(int button) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	private Activity top() {
		return screens.get(screens.size() - 1).get();
	}

	/**
	 * Resolves the id name at run time in the top screen's package. An unknown name resolves to 0,
	 * findViewById then gives null, and click fails with a NullPointerException.
	 */
	private View view(String id) {
		return top().findViewById(top().getResources().getIdentifier(id, "id", top().getPackageName()));
	}

	private void click(String id) throws Exception {
		view(id).performClick();
		settle();
	}

	/** Lets background requests finish and follows started and finished screens, results included. */
	private void settle() throws Exception {
		// Runs up to 15 rounds, sleeping 20 ms in each so background threads can progress. The
		// counter is reset to 0 whenever a screen is pushed or popped, so the loop ends only after
		// 15 rounds in a row with no change, about 300 ms.
		for (int i = 0; i < 15; i++) {
			java.lang.Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			// A start is recorded on whichever context made it, so the application's queue is read
			// first and then the top screen's. Each read consumes the intent it returns.
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started == null) {
				started = shadowOf(top()).getNextStartedActivity();
			}
			// Intents with no component, such as implicit actions, are consumed and dropped.
			if (started != null && started.getComponent() != null) {
				// The screen is built from the started intent, so its extras reach getIntent().
				// setup runs create, start and resume.
				screens.add(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup());
				i = 0;
			}
			// Pops every finishing screen above the root. Each popped screen is paused, stopped
			// and destroyed, then its result code and data go to the new top with the child's
			// intent as the request. Only after that is the revealed screen restarted and resumed,
			// which matches Android's order of onActivityResult before onResume.
			while (screens.size() > 1 && top().isFinishing()) {
				Activity done = screens.remove(screens.size() - 1).pause().stop().destroy().get();
				shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
				screens.get(screens.size() - 1).restart().start().resume();
				i = 0;
			}
		}
	}

	/**
	 * Tries up to 100 settle calls. If the type is still not on top, the cast throws
	 * ClassCastException, and that exception is how a test fails here.
	 */
	private <T extends Activity> T await(Class<T> type) throws Exception {
		for (int i = 0; i < 100 && !type.isInstance(top()); i++) {
			settle();
		}
		return type.cast(top());
	}

	@Test
	public void writeAPostWithAPictureFromTheGallery() throws Exception {
		join();
		click("imgBtnWrite");
		await(NewPostActivity.class);
		((TextView) view("edtContent")).setText("Cannons win");
		click("timeline_camera");
		pickGalleryPicture();
		await(NewPostActivity.class);
		// Picking from the gallery stores the chosen file's path in GlobalData.IMAGE_PATH_CAMERA,
		// and that path must be the photo written in setup.
		assertEquals(photo.getPath(), GlobalData.IMAGE_PATH_CAMERA);
		click("btnSend");
		ThreadTimeLineActivity timeline = await(ThreadTimeLineActivity.class);
		// A sent post comes back as the last entry of the timeline's list.
		Post last = timeline.mPost.get(timeline.mPost.size() - 1);
		assertEquals("Cannons win", last.getPostContent());
		// The picture was uploaded, so the post's image is a URL on the local server rather than
		// the file path.
		assertTrue(last.getPostImg().startsWith("http://127.0.0.1"));
	}

	/** Taps a view in the timeline's row for that post. */
	private void tapInRow(ThreadTimeLineActivity timeline, Post post, String id) throws Exception {
		// Builds a fresh row for the post from the adapter instead of searching the views on
		// screen. Clicks therefore work even for rows scrolled away. indexOf relies on Post
		// equality and gives -1 for a post not in the list.
		View row = timeline.mAdapter.getView(timeline.mPost.indexOf(post), null, timeline.list.getRefreshableView());
		row.findViewById(timeline.getResources().getIdentifier(id, "id", timeline.getPackageName())).performClick();
		settle();
	}

	/**
	 * Finds a post by id with a linear search. It returns null when no post matches, which lets a
	 * test assert that a deleted post is gone.
	 */
	private static Post byId(List<Post> posts, String id) {
		for (Post p : posts) {
			if (p.getId().equals(id)) {
				return p;
			}
		}
		return null;
	}

	@Test
	public void replyToAPostThenRetweetIt() throws Exception {
		join();
		ThreadTimeLineActivity timeline = (ThreadTimeLineActivity) top();
		Post first = timeline.mPost.get(0);
		tapInRow(timeline, first, "imgReply");
		await(ReplyActivity.class);
		((TextView) view("edtContent")).setText("Agreed");
		click("btnSend");
		timeline = await(ThreadTimeLineActivity.class);
		Post reply = timeline.mPost.get(timeline.mPost.size() - 1);
		// A reply's text is prefixed with "@", the parent's position and a space. For example, a
		// parent at position 1 and the text "Agreed" give "@1 Agreed".
		assertEquals("@" + first.getPostPosition() + " Agreed", reply.getPostContent());
		assertEquals(first.getId(), reply.getParentRt());
		assertEquals(first.getTotalReply() + 1, reply.getParent().getTotalReply());
		// The first post is looked up again by id in the timeline's current list, because the
		// timeline was awaited anew after the reply.
		tapInRow(timeline, byId(timeline.mPost, first.getId()), "imgTweet");
		await(RetweetActivity.class);
		((TextView) view("edtContent")).setText("Must read");
		click("btnSend");
		timeline = await(ThreadTimeLineActivity.class);
		Post retweet = timeline.mPost.get(timeline.mPost.size() - 1);
		assertEquals("Must read", retweet.getPostContent());
		assertEquals(first.getTotalRetweet() + 1, retweet.getParent().getTotalRetweet());
		// The retweet must leave the first post's reply count at its value after the reply.
		assertEquals(first.getTotalReply() + 1, byId(timeline.mPost, first.getId()).getTotalReply());
	}

	private PostDetailActitity openPost(int index) throws Exception {
		ThreadTimeLineActivity timeline = (ThreadTimeLineActivity) top();
		ListView rows = timeline.list.getRefreshableView();
		// index is a data index. The header count is added to turn it into a ListView position.
		rows.performItemClick(null, rows.getHeaderViewsCount() + index, 0);
		settle();
		PostDetailActitity detail = await(PostDetailActitity.class);
		// The extra settle after reaching the detail lets its loading requests finish before the
		// caller reads its lists.
		settle();
		return detail;
	}

	@Test
	public void postDetailJoinLikeAndReplyWithAPicture() throws Exception {
		Post first = ((ThreadTimeLineActivity) top()).mPost.get(0);
		PostDetailActitity detail = openPost(0);
		assertEquals(first.getPostContent(), ((TextView) view("txtThreadDescription")).getText().toString());
		int replies = detail.mReply.size();
		// The detail lists replies and retweets together, so its size is their sum.
		assertEquals(first.getTotalReply() + first.getTotalRetweet(), replies);
		// not a member yet: reply asks to join first
		click("imgReply");
		answer(DialogInterface.BUTTON_POSITIVE);
		settle();
		assertTrue(detail.isJoined);
		click("imgLikeThread");
		assertTrue(detail.isLiked);
		// The like count text starts with the new count followed by a space. For example, 4 likes
		// before the tap must read "5 …" afterward.
		assertTrue(detail.txtLikeCount.getText().toString().startsWith((first.getTotalLike() + 1) + " "));
		((TextView) view("edtPostContent")).setText("Nice one");
		click("imgCamera");
		pickGalleryPicture();
		// The gallery must return to the same detail instance rather than start a new one, or the
		// typed reply would be lost.
		assertTrue(await(PostDetailActitity.class) == detail);
		click("btnSend");
		assertEquals(replies + 1, detail.mReply.size());
		Post mine = detail.mReply.get(replies);
		// Replies sent from the detail carry "@", the position, the author's name, a space and a
		// newline before the text.
		assertEquals("@" + first.getPostPosition() + " " + first.getAuthorName() + " \nNice one", mine.getPostContent());
		assertTrue(mine.getPostImg().endsWith(".jpg"));
		// report it, then open the author's profile and the thread
		click("llMoreAction");
		// The more action opens a popup, and its llPopup entry starts the report, which the dialog
		// then confirms.
		detail.actionMore.getContentView().findViewById(detail.getResources().getIdentifier("llPopup", "id", detail.getPackageName())).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals(detail.getString(R.string.fg_report_post_success), ShadowToast.getTextOfLatestToast());
		click("imgAuthorAvatar");
		assertTrue(await(OtherTimelineActivity.class).getIntent().getStringExtra("userId").equals(first.getAuthorId()));
	}

	@Test
	public void postFromANotificationSurvivesRecreationBeforeItsInfoArrives() throws Exception {
		ThreadTimeLineActivity timeline = (ThreadTimeLineActivity) top();
		Post first = timeline.mPost.get(0);
		// A PausedExecutorService queues AsyncTask work without running it. Overriding the
		// executor keeps the post info request pending while the screen is recreated.
		PausedExecutorService requests = new PausedExecutorService(); // holds the post info request
		ShadowPausedAsyncTask.overrideExecutor(requests);
		// The detail is built directly, the way a notification would open it, with only the postId
		// extra.
		ActivityController<PostDetailActitity> detail = Robolectric.buildActivity(PostDetailActitity.class,
				new Intent(timeline, PostDetailActitity.class).putExtra("postId", first.getId())).setup();
		// The controller is pushed so that top() returns the recreated activity, since the
		// controller's get() follows recreate.
		screens.add(detail);
		detail.recreate(); // e.g. a rotation
		// The default executor is restored before the held requests run. Then runAll and settle
		// deliver the result to the recreated screen.
		ShadowPausedAsyncTask.overrideExecutor(null);
		requests.runAll();
		settle();
		assertEquals(first.getPostContent(), ((TextView) view("txtThreadDescription")).getText().toString());
	}

	@Test
	public void checkedErrorsEmptyLongAndDeletedPost() throws Exception {
		join();
		click("imgBtnWrite");
		NewPostActivity write = await(NewPostActivity.class);
		click("btnSend");
		// Sending with no text shows an alert whose message is fg_post_not_empty.
		assertEquals(write.getString(R.string.fg_post_not_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		TextView text = (TextView) view("edtContent");
		// Setting "a" and then "" makes the text watcher run on an empty field, so the counter
		// shows the full 255.
		text.setText("a");
		text.setText("");
		assertEquals("255", ((TextView) view("txtCharacterLeft")).getText().toString());
		// Builds 300 'a' characters by replacing the NUL characters of a new array. The field
		// keeps only 255 of them, and the counter drops to 0.
		text.setText(new String(new char[300]).replace('\0', 'a'));
		assertEquals(255, text.getText().length());
		assertEquals("0", ((TextView) view("txtCharacterLeft")).getText().toString());
		click("btnSend");
		ThreadTimeLineActivity timeline = await(ThreadTimeLineActivity.class);
		Post mine = timeline.mPost.get(timeline.mPost.size() - 1);
		assertEquals(255, mine.getPostContent().length());
		// its author deletes it from the post detail; the timeline drops it
		PostDetailActitity detail = openPost(timeline.mPost.size() - 1);
		click("llMoreAction");
		detail.actionMore.getContentView().findViewById(detail.getResources().getIdentifier("llPopup", "id", detail.getPackageName())).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		settle();
		// Deleting finishes the detail and returns to the same timeline instance, whose list no
		// longer holds the post.
		assertTrue(await(ThreadTimeLineActivity.class) == timeline);
		assertEquals(null, byId(timeline.mPost, mine.getId()));
		// a deleted post (opened from a notification) tells so and closes
		timeline.startActivity(new Intent(timeline, PostDetailActitity.class).putExtra("postId", mine.getId()));
		settle();
		await(PostDetailActitity.class);
		assertEquals(detail.getString(R.string.fg_post_deleted), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		// Confirming the "deleted" alert closes the detail and leads back to the same timeline.
		assertTrue(await(ThreadTimeLineActivity.class) == timeline);
	}
}
