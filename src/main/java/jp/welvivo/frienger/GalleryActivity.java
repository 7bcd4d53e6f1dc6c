/*
 * Lets the user pick an image and returns its path to the caller as the img_choose extra. The
 * image comes either from the device's images grouped by folder or from a new camera photo.
 * onCreate builds the folder list from a MediaStore query, or restores it from saved state.
 * Tapping a folder opens GalleryDetailActivity under request code 0, and the camera button starts
 * a capture into /sdcard/Frienger under request code 1. onActivityResult passes the chosen path
 * back and finishes. GlobalData holds the shared state: the pending camera path, the running flag
 * set in onCreate and cleared in onStop, and the quit flag that closes this screen.
 */
package jp.welvivo.frienger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;

import jp.welvivo.frienger.adapter.GalleryAdapter;
import jp.welvivo.frienger.baseclass.Gallery;
import jp.welvivo.frienger.utils.Log;

@SuppressLint({ "SimpleDateFormat", "ShowToast", "SdCardPath" })
public class GalleryActivity extends Activity implements OnClickListener{
	ListView list;
	GalleryAdapter mAdapter;
	// One entry per image folder. Each entry keeps its files' paths in pictures and uses the first
	// one as its thumbnail.
	ArrayList<Gallery> mGallery;
	ImageView btnBack;
	// Always starts the camera with request code 1, which onActivityResult handles as a camera
	// capture.
	public void dispatchTakePictureIntent(int actionCode) {
	    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File imgStored = new File("/sdcard/Frienger/");
		imgStored.mkdir();
		// The millisecond timestamp keeps the names of successive captures distinct.
		String imgname = "IMG_" + System.currentTimeMillis() + ".JPG";
    	// With EXTRA_OUTPUT set, the camera writes to this file, and the result need not carry the
    	// path. So the path is kept in GlobalData and also saved in onSaveInstanceState, in case
    	// this activity is recreated while the camera is open.
    	GlobalData.IMAGE_PATH_CAMERA = "/sdcard/Frienger/" + imgname;
    	takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imgStored, imgname)));
	    startActivityForResult(takePictureIntent, 1);
	}
	
	// Must run before the adapter is set, because it assigns list. It also replaces mGallery with
	// an empty list, so callers holding a restored list must keep it aside first.
	public void initializeGUI() {
		list = (ListView) findViewById(getApplication().getResources().getIdentifier("listFolder", "id", getApplication().getPackageName()));
		ImageView btnCamera = (ImageView) findViewById(getApplication().getResources().getIdentifier("btnCamera", "id", getApplication().getPackageName()));
		btnCamera.setOnClickListener(this);
		mGallery = new ArrayList<Gallery>();
		btnBack = (ImageView) findViewById(getResources().getIdentifier("actionbar_menu", "id", getPackageName()));
		btnBack.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// finish() does not return early, so the result below is still handled.
		if (GlobalData.isQuit)
			finish();
		// Code 0 comes from GalleryDetailActivity. Its chosen path is passed on with result code
		// 0, the value of RESULT_CANCELED.
		if (requestCode == 0) {
			// If the detail screen returned no data intent, the exception is printed and this
			// screen stays open.
			try {
				String imgChoose = data.getStringExtra("img_choose");
				Intent i = new Intent();
				i.putExtra("img_choose", imgChoose);
				setResult(0, i);
				finish();

			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else if(requestCode == 1){
			// The result code isn't checked. A capture counts only if its file exists, and
			// otherwise the gallery stays open.
			File mFile = new File(GlobalData.IMAGE_PATH_CAMERA);
			if(mFile.exists())
			{
				Log.printLog(2, "IMAGE PATH = " + GlobalData.IMAGE_PATH_CAMERA);
				Intent i = new Intent();
				i.putExtra("img_choose", GlobalData.IMAGE_PATH_CAMERA);
				setResult(RESULT_OK, i);
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Both ids are resolved by name on each click, and clicks from other views are ignored.
		if (v.getId() == getApplication().getResources().getIdentifier("btnCamera", "id", getApplication().getPackageName())) {
			dispatchTakePictureIntent(1);
		} else if (v.getId() == getResources().getIdentifier("actionbar_menu", "id", getPackageName())) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set first, so isRunningCommunity reports true while this screen is alive. onStop clears
		// it.
		GlobalData.isRunning = true;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		GlobalData.application = this;
		setContentView(getApplication().getResources().getIdentifier("fg_gallery_layout", "layout", getApplication().getPackageName()));

		// After recreation, the folder list comes from the bundle instead of a new MediaStore
		// query, and the shared image loader is configured here.
		if (savedInstanceState != null) {
			try {
				GlobalData.IMAGE_PATH_CAMERA = savedInstanceState.getString("IMAGE_PATH_CAMERA");
				mGallery = savedInstanceState.getParcelableArrayList("mGallery");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			GlobalData.getDataInLowMemoryMode(this);
			String root = Environment.getExternalStorageDirectory().toString();
			File cacheDir = new File(root + "/Frienger/IMGCache");
			cacheDir.mkdirs();
			// Images are decoded as RGB_565 with power-of-two subsampling and cached in memory and
			// on disk. Failed loads and empty URIs show the defaultimage drawable.
			DisplayImageOptions imgDisplayOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true)
					.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.showImageOnFail(getApplication().getResources().getIdentifier("defaultimage", "drawable", getApplication().getPackageName())).showImageForEmptyUri(getApplication().getResources().getIdentifier("defaultimage", "drawable", getApplication().getPackageName())).build();
			// Uses three loader threads, an unbounded disk cache in Frienger/IMGCache and a weakly
			// referenced memory cache. ImageLoader is a process-wide singleton, so the
			// configuration is applied only if nothing initialised it before.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPoolSize(3)
					.diskCache(new UnlimitedDiscCache(cacheDir)).diskCacheExtraOptions(960, 960, null)
					.memoryCache(new WeakMemoryCache()).defaultDisplayImageOptions(imgDisplayOptions).build();
			if (!ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().init(config);
			}
			// Kept aside because initializeGUI overwrites mGallery with an empty list.
			ArrayList<Gallery> restored = mGallery;
			initializeGUI();
			// If the bundle held no list, the empty list from initializeGUI is shown.
			if (restored != null)
				mGallery = restored;
			mAdapter = new GalleryAdapter(this, getApplication().getResources().getIdentifier("gallery_list_item", "layout", getApplication().getPackageName()), mGallery);
			list.setAdapter(mAdapter);
		} else {
			initializeGUI();
			String[] projection = { BaseColumns._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.DISPLAY_NAME };
			// Queries every external image with no filter and no sort order, so folders appear in
			// the order in which their first image is returned.
			Cursor cur = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "", null, "");
			// With no rows, grouping is skipped and the empty-list toast below is shown.
			if (cur.moveToFirst()) {
				int bucketColumnIndex = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				int dataColumnIndex = cur.getColumnIndex(MediaStore.Images.Media.DATA);
				int displayNameIndex = cur.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
				// group the images by the folder they are stored in
				do {
					// A row that throws, for example through a null column, is skipped, and the
					// loop goes on to the next row.
					try {
						String BucketName = cur.getString(bucketColumnIndex);
						String filePath = cur.getString(dataColumnIndex);
						String displayName = cur.getString(displayNameIndex);
						// Strips the display name and its separating slash. For example,
						// /sdcard/DCIM/a.jpg with display name a.jpg gives /sdcard/DCIM, keeping
						// 18 - 5 - 1 = 12 characters.
						String folderUri = filePath.substring(0, filePath.length() - displayName.length() - 1);
						if (mGallery.size() != 0) {
							boolean haveFolder = false;
							// Linear search by folder path. A matching entry gets this file
							// appended and its count raised. Otherwise the branch below creates
							// the same kind of new entry as the empty-list case.
							for (int i = 0; i < mGallery.size(); i++) {
								if (mGallery.get(i).getFolderUri().equals(folderUri)) {
									haveFolder = true;
									mGallery.get(i).increasNumberPictures();
									mGallery.get(i).pictures.add(filePath);
								}
							}
							if (!haveFolder) {
								Gallery mGal = new Gallery();
								mGal.setFolderName(BucketName);
								mGal.setFolderUri(filePath);
								mGal.setFolderUri(folderUri);
								mGal.pictures.add(filePath);
								mGallery.add(mGal);
							}
						} else {
							Gallery mGal = new Gallery();
							mGal.setFolderName(BucketName);
							mGal.setFolderUri(filePath);
							mGal.setFolderUri(folderUri);
							mGal.pictures.add(filePath);
							mGallery.add(mGal);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cur.moveToNext());
				// Each folder's thumbnail is its first image in query order. Every entry holds at
				// least one picture, because an entry is only ever created with one.
				for (int i = 0; i < mGallery.size(); i++) {
					mGallery.get(i).setThumb(mGallery.get(i).pictures.get(0));
				}
			}
			if (mGallery.size() <= 0) {
				// The message is a string resource id looked up by name.
				Toast.makeText(this, getApplication().getResources().getIdentifier("fg_no_images_error", "string", getApplication().getPackageName()), 1000).show();
			}

			mAdapter = new GalleryAdapter(this, getApplication().getResources().getIdentifier("gallery_list_item", "layout", getApplication().getPackageName()), mGallery);
			list.setAdapter(mAdapter);
		}

		// position indexes mGallery directly, so the adapter must keep the list's order. The
		// detail screen's choice comes back under request code 0.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				Intent detail = new Intent(GalleryActivity.this, GalleryDetailActivity.class);
				detail.putStringArrayListExtra("list_image", mGallery.get(position).pictures);
				detail.putExtra("folderUri", mGallery.get(position).folderUri);
				startActivityForResult(detail, 0);
			}
		});
	}

	@Override
	public void onResume() {
		// Checked on each resume, so a quit requested while another screen was on top also closes
		// this one.
		if (GlobalData.isQuit)
			finish();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Lets the restore branch in onCreate skip the MediaStore query and still find the pending
		// photo after recreation. This requires Gallery to be Parcelable.
		savedInstanceState.putParcelableArrayList("mGallery", mGallery);
		savedInstanceState.putString("IMAGE_PATH_CAMERA", GlobalData.IMAGE_PATH_CAMERA);
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    EasyTracker easyTracker = EasyTracker.getInstance(this);
	    easyTracker.activityStart(this);
	}
	@Override
	public void onStop() {
	    super.onStop();
	    // Cleared on every stop, including when the camera or the detail screen covers this one,
	    // so isRunningCommunity returns false during those times.
	    GlobalData.isRunning = false;
	    EasyTracker easyTracker = EasyTracker.getInstance(this);
	    easyTracker.activityStop(this);
	}

}
