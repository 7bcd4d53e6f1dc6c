/*
 * Shows a grid of image paths handed in by the launching screen, lets the user pick one, and lets
 * the user take a new photo with the camera. onCreate reads the paths and the target folder from
 * the intent extras, reinitialises the shared ImageLoader singleton with a small-thumbnail disk
 * cache, and binds the paths, in reverse order, to an ImageAdapter over mPictures. A camera result
 * comes back through onActivityResult, is written as a JPEG into folderUri by saveImage, and is
 * put at the top of the grid. Tapping a cell returns its path to the caller and also stores it in
 * GlobalData.IMAGE_PATH_CAMERA, while onDestroy switches the loader to a larger-image
 * configuration.
 */
package jp.welvivo.frienger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.welvivo.frienger.adapter.ImageAdapter;
import jp.welvivo.frienger.baseclass.ImageItem;
import jp.welvivo.frienger.utils.Log;

@SuppressWarnings("deprecation")
public class GalleryDetailActivity extends Activity implements View.OnClickListener {
	ImageView btnBack;
	GridView gridview;
	ImageAdapter adapter;
	Bitmap photo;
	ArrayList<String> pictures;

	private static final String JPEG_FILE_PREFIX = "IMG_";

	/**
	 * Starts the system camera; actionCode comes back as requestCode in onActivityResult, where
	 * only 1 is handled, and onClick passes 1.
	 */
	public void dispatchTakePictureIntent(int actionCode) {
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(takePictureIntent, actionCode);
	}
	/**
	 * Folder that captured photos are saved into, read from the "folderUri" extra; saveImage needs
	 * it set before a camera result arrives.
	 */
	String folderUri;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// finish() only schedules the close, so the switch below still runs when GlobalData.isQuit
		// is set.
		if (GlobalData.isQuit)
			this.finish();
		switch (requestCode) {

			case 1:
				try {
					// Without an output URI the camera returns a small thumbnail Bitmap under the
					// "data" extra; a null intent or missing extras throws here and is only
					// logged, so nothing is saved.
					Bundle extras = data.getExtras();
					photo = (Bitmap) extras.get("data");
					saveImage(photo);
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
		}
	}

	@SuppressLint("SimpleDateFormat")
	public void saveImage(Bitmap b){
		File dir = new File(folderUri);
		// The name is built from the current time down to the second, so two photos saved within
		// the same second get the same name and the second write replaces the first file.
		String filename = JPEG_FILE_PREFIX+new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())+".jpg";
		File file = new File(dir, filename);
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				// JPEG at quality 90; the stream is closed in the finally block even if compress
				// or flush throws.
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
			} finally {
				out.close();
			}
			// Added only after the file is written, and at index 0 so the new photo shows first;
			// it carries true where paths from the intent carry false.
			mPictures.add(0, new ImageItem(dir+"/"+filename, true));
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// View ids are looked up by name at run time through getIdentifier, so each branch
		// compares against the id named "camera" or "actionbar_menu".
		int index = v.getId();
		if (index == getApplication().getResources().getIdentifier("camera", "id", getApplication().getPackageName())) {
			dispatchTakePictureIntent(1);
		} else if (index == getResources().getIdentifier(
				"actionbar_menu", "id", getPackageName())) {
			this.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalData.isRunning = true;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The previous GlobalData.application is kept before being overwritten; if it was null,
		// GlobalData.resetApp is called and the rest of the setup is skipped, leaving the grid
		// unbound.
		Context contTmp = GlobalData.application;
		GlobalData.application = this;
		setContentView(getApplication().getResources().getIdentifier(
				"fg_gallery_folder_layout", "layout",
				getApplication().getPackageName()));

		if (contTmp == null) {
			GlobalData.resetApp(this);
			return;
		}
		try {
			// Missing extras are caught and logged here, leaving pictures and folderUri null.
			Bundle bdTmp = getIntent().getExtras();
			pictures = bdTmp.getStringArrayList("list_image");
			folderUri = bdTmp.getString("folderUri");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		String baseDir = Environment.getExternalStorageDirectory()
				.toString();
		File cacheDir = new File(baseDir + "/Frienger/GalerryCache");
		cacheDir.mkdirs();
		// Grid thumbnails are decoded as RGB_565 with power-of-two subsampling and cached in
		// memory and on disk; failed or empty URIs show the fg_default_user_icon_s drawable.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisk(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.showImageOnFail(getResources().getIdentifier("fg_default_user_icon_s", "drawable", getPackageName()))
				.showImageForEmptyUri(getResources().getIdentifier("fg_default_user_icon_s", "drawable", getPackageName())).build();
		// Three loader threads, an unbounded disk cache under Frienger/GalerryCache, disk copies
		// capped at 200x200, and weakly held memory entries.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).threadPoolSize(3).diskCache(new UnlimitedDiscCache(cacheDir))
				.diskCacheExtraOptions(200, 200, null).memoryCache(new WeakMemoryCache())
				.defaultDisplayImageOptions(options).build();
		// The loader is an app-wide singleton, so the old configuration is destroyed before init
		// applies this one.
		if (ImageLoader.getInstance() != null) {
			ImageLoader.getInstance().destroy();
		}
		ImageLoader.getInstance().init(config);
		mPictures = new ArrayList<ImageItem>();
		// Inserting each path at index 0 reverses the order: paths [a, b, c] show as c, b, a.
		for (int i = 0; i < pictures.size(); i++) {
			ImageItem image = new ImageItem(pictures.get(i), false);
			mPictures.add(0, image);
		}
		gridview = (GridView) findViewById(getApplication().getResources().getIdentifier(
				"imgGallery", "id", getApplication().getPackageName()));

		adapter = new ImageAdapter(this, mPictures);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int arg2,
					long arg3) {
				// Toggles the selection overlay and flag on the tapped item, then returns its path
				// as "img_choose" with result code 0 and closes, so every tap ends the screen.
				LinearLayout click = (LinearLayout) v
						.findViewById(getApplication().getResources().getIdentifier("item_click_layout","id", getApplication().getPackageName()));
				if (mPictures.get(arg2).isClicked()) {
					click.setVisibility(View.INVISIBLE);
					mPictures.get(arg2).setIsClick(false);
				} else {
					click.setVisibility(View.VISIBLE);
					mPictures.get(arg2).setIsClick(true);
				}
				Log.printLog(2, mPictures.get(arg2).getImg());
				GlobalData.IMAGE_PATH_CAMERA = mPictures.get(arg2).getImg();
				Intent intentCamera = new Intent();
				intentCamera.putExtra("img_choose", mPictures.get(arg2).getImg());
				setResult(0, intentCamera);
				finish();

			}

		});
		// Pause on Scroll to increase performance
		PauseOnScrollListener scrollListener = new PauseOnScrollListener(
				ImageLoader.getInstance(), false, true);
		gridview.setOnScrollListener(scrollListener);

		btnBack = (ImageView) findViewById(getResources().getIdentifier(
				"actionbar_menu", "id", getPackageName()));
		btnBack.setOnClickListener(this);
		findViewById(getResources().getIdentifier("camera", "id", getPackageName())).setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// On leaving, the shared loader is rebuilt with a separate Frienger/IMGCache folder, disk
		// copies capped at 960x960, and default options that cache on disk but not in memory.
		String baseDir = Environment.getExternalStorageDirectory()
				.toString();
		File cacheDir = new File(baseDir + "/Frienger/IMGCache");
		cacheDir.mkdirs();

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.showImageOnFail(getApplication().getResources().getIdentifier(("fg_default_user_icon_s"), "drawable", getApplication().getPackageName()))
				.showImageForEmptyUri(getApplication().getResources().getIdentifier("fg_default_user_icon_s", "drawable", getApplication().getPackageName())).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).threadPoolSize(3).diskCache(new UnlimitedDiscCache(cacheDir))
				.diskCacheExtraOptions(960, 960, null).memoryCache(new WeakMemoryCache())
				.defaultDisplayImageOptions(options).build();
		if (ImageLoader.getInstance() != null) {
			ImageLoader.getInstance().destroy();
		}
		ImageLoader.getInstance().init(config);
	}

	@Override
	public void onResume() {
		if (GlobalData.isQuit)
			this.finish();
		super.onResume();

	}

	/**
	 * Items bound to the grid; filled in onCreate and prepended to by saveImage, and indexed by
	 * grid position in onItemClick.
	 */
	ArrayList<ImageItem> mPictures;

	@Override
	public void onStart() {
		super.onStart();

		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStart(this);
	}

	@Override
	public void onStop() {
		// isRunning is set true in onCreate and cleared here, before analytics are stopped.
		GlobalData.isRunning = false;
		super.onStop();

		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStop(this);
	}
}
