package jp.welvivo.frienger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.welvivo.TowerDefense.MainActivity;
import jp.welvivo.frienger.baseclass.Post;
import jp.welvivo.friengerserver.CommunityServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {

	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	private File photo;

	@Before
	public void enterThread() throws Exception {
		CommunityServer.start();
		GlobalData.LOST_CONNECTION = false;
		GlobalData.IS_MAINTAINCE = false;
		GlobalData.isQuit = false;
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/photo.jpg");
		photo.getParentFile().mkdirs();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
		screens.add(Robolectric.buildActivity(MainActivity.class).setup());
		FriengerPlugin plugin = new FriengerPlugin();
		plugin.init(CommunityServer.APP_ID, CommunityServer.APP_SECRET, "post-user", "device-9", "Poster", false, CommunityServer.settingsUrl());
		plugin.startCommunity(top(), new String[] { "stage", "3" });
		await(HomeActivity.class);
		ListView hot = HomeActivity.popularTabFragment.hotThreadList.getRefreshableView();
		hot.performItemClick(null, hot.getHeaderViewsCount(), 0);
		ThreadTimeLineActivity timeline = await(ThreadTimeLineActivity.class);
		click("btnJoinThread");
		settle();
		assertTrue(timeline.isJoined);
	}

	private Activity top() {
		return screens.get(screens.size() - 1).get();
	}

	private View view(String id) {
		return top().findViewById(top().getResources().getIdentifier(id, "id", top().getPackageName()));
	}

	private void click(String id) throws Exception {
		view(id).performClick();
		settle();
	}

	/** Lets background requests finish and follows started and finished screens, results included. */
	private void settle() throws Exception {
		for (int i = 0; i < 15; i++) {
			java.lang.Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started == null) {
				started = shadowOf(top()).getNextStartedActivity();
			}
			if (started != null && started.getComponent() != null) {
				System.out.println("OPEN " + started + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " lost " + GlobalData.LOST_CONNECTION);
				screens.add(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup());
				i = 0;
			}
			while (screens.size() > 1 && top().isFinishing()) {
				Activity done = screens.remove(screens.size() - 1).pause().stop().destroy().get();
				shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
				screens.get(screens.size() - 1).restart().start().resume();
				i = 0;
			}
		}
	}

	private <T extends Activity> T await(Class<T> type) throws Exception {
		for (int i = 0; i < 100 && !type.isInstance(top()); i++) {
			settle();
		}
		return type.cast(top());
	}

	@Test
	public void writeAPostWithAPictureFromTheGallery() throws Exception {
		click("imgBtnWrite");
		NewPostActivity write = await(NewPostActivity.class);
		((TextView) view("edtContent")).setText("Cannons win");
		click("timeline_camera");
		GalleryActivity gallery = await(GalleryActivity.class);
		ListView folders = (ListView) view("listFolder");
		folders.performItemClick(null, 0, 0);
		settle();
		GalleryDetailActivity pictures = await(GalleryDetailActivity.class);
		android.widget.GridView grid = (android.widget.GridView) view("imgGallery");
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		settle();
		await(NewPostActivity.class);
		assertEquals(photo.getPath(), GlobalData.IMAGE_PATH_CAMERA);
		click("btnSend");
		ThreadTimeLineActivity timeline = await(ThreadTimeLineActivity.class);
		Post last = timeline.mPost.get(timeline.mPost.size() - 1);
		assertEquals("Cannons win", last.getPostContent());
		assertTrue(last.getPostImg().startsWith("http://127.0.0.1"));
	}
}
