/*
 * Lets a thread's author change the thread's name, description, avatar and cover image. The thread
 * fields come from the launching Intent's extras, or from saved state after recreation, and
 * initializeGUI shows them in the views. Changes go out through ThreadUpdateNameAndDescription and
 * ThreadUpdateCoverAndAvatar tasks, which report back through the two callback methods. The field
 * type (1 for cover, 2 for avatar) is set by the click before the picker dialog opens and is
 * passed to every upload, so it must be set first. The back key, the menu button and a successful
 * name save each return the current name, description, avatar and cover in a result Intent with
 * code 0.
 */
package jp.welvivo.frienger;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.welvivo.frienger.baseclass.Notification;
import jp.welvivo.frienger.connect.ThreadUpdateCoverAndAvatar;
import jp.welvivo.frienger.connect.ThreadUpdateNameAndDescription;
import jp.welvivo.frienger.utils.Log;

/**
 * Also handles clicks on its own views, telling them apart by resource ids looked up by name at
 * runtime.
 */
@SuppressLint({ "ShowToast", "SdCardPath" })
@TargetApi(11)
public class ThreadEditActivity extends Activity implements View.OnClickListener {
	// Set true in onCreate after a restored camera picture has already been uploaded, so the
	// camera result that follows does not upload it again; onActivityResult resets it to false.
	boolean isCoverUpdated = false;
	// Start as empty strings and are replaced from the extras or saved state. thread_avatar and
	// thread_bg also change on upload success, and thread_authorId is compared with
	// GlobalData.USER_ID to decide who may edit.
	private String thread_id = "", thread_name = "", thread_des = "",
			thread_avatar = "", thread_bg = "", thread_authorId = "";
	private ImageView imgThreadAvatar, imgThreadBackground, btnSave, imgHome;
	private EditText edtThreadName, edtThreadDes;
	private TextView txtThreadName;
	// 1 means cover (background) and 2 means avatar, as set in onClick; the value is passed
	// unchanged to ThreadUpdateCoverAndAvatar.
	private int type = 1;
	// True while the trimmed name differs from thread_name and is not blank; the description
	// watcher reads it.
	private boolean editedThreadName;

	// Opens the gallery; the chosen image comes back in onActivityResult under reqCode, which
	// showDialog passes as 2.
	private void dispatchPictureSDCard(int reqCode) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, reqCode);
	}

	// Remembers the last judged keyboard state, so the home icon is only shown again when the
	// keyboard closes.
	private boolean showKeyboard = false;

	// check keyboard is show
	private void handleKeyBoardShown() {
		// respond keyboard shown
		final View activityRootView = getWindow().getDecorView().findViewById(
				android.R.id.content);
		// Runs on every layout pass. With a root height of 1920 and a content height of 1100 the
		// difference is 820, which is over 100, so the keyboard counts as open and the home icon
		// is hidden. Each call to initializeGUI adds one more listener.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						int heightDiff = activityRootView.getRootView()
								.getHeight() - activityRootView.getHeight();
						if (heightDiff > 100) { // Value should be less than
												// keyboard's height
							showKeyboard = true;
							imgHome.setVisibility(View.INVISIBLE);
						} else if (showKeyboard) {
							showKeyboard = false;
							imgHome.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	// Name and full path of the file the camera should write, set in dispatchTakePictureIntent.
	// filePath is saved under "imgPath" so a pending picture survives recreation.
	String fileName = "";
	String filePath = "";

	// Writes the bitmap as a JPEG at quality 90 into /sdcard/Pictures/GW, named
	// IMG_yyyyMMdd_HHmmss.jpg, then uploads it as the image chosen by type. A write error is only
	// printed, and the upload is still started.
	@SuppressLint({ "SdCardPath", "SimpleDateFormat" })
	private void saveImage(Bitmap bitmap) {
		File file = new File("/sdcard/Pictures/GW");
		file.mkdirs();
		SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String format = s.format(new Date());
		// This local name shadows the field, so camera state is left as it was.
		String fileName = "IMG_" + format + ".jpg";
		File newfile = new File(file, fileName);
		try {
			FileOutputStream fos = new FileOutputStream(newfile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// upload api
		String fullUrl = GlobalData.BASE_URL + "/api/v1/apps/"
				+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID + "/group/"
				+ thread_id + "/edit/?h=" + GlobalData.getAuthentication();
		Log.printLog(1, "edit thread url : " + fullUrl);
		// Rebuilt from the same directory and name as the file written above.
		String filePath = "/sdcard/Pictures/GW/" + fileName;
		new ThreadUpdateCoverAndAvatar(this, fullUrl, filePath, type).execute();

	}

	// Shows a two-item list whose labels come from string resources found by name. Index 0 opens
	// the camera with request 1 and index 1 opens the gallery with request 2.
	private void showDialog(String title) {
		CharSequence[] items = {
				getResources()
						.getString(
								getResources().getIdentifier(
										"fg_take_a_photo", "string",
										getPackageName())),
				getResources()
						.getString(
								getResources().getIdentifier(
										"fg_choose_library", "string",
										getPackageName())) };
		AlertDialog.Builder listDialog = null;
		// On API 11 and above the dialog is wrapped in the Holo Light theme; older versions use
		// the activity's own theme.
		if (Build.VERSION.SDK_INT >= 11)
			listDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
					android.R.style.Theme_Holo_Light));
		else
			listDialog = new AlertDialog.Builder(this);

		listDialog.setTitle(title);
		listDialog.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					dispatchTakePictureIntent(1);
				} else if (which == 1) {
					dispatchPictureSDCard(2);
				}
			}
		});
		Dialog dlg = listDialog.create();
		// Gives the dialog a white background at alpha 50 of 255, so it is mostly see-through.
		dlg.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.argb(50, 255, 255, 255)));
		dlg.show();
	}

	// These three bodies are empty, so notification results and update scheduling have no effect
	// on this screen.
	public void callbackAfterGetNotificationNumber(int nunNotification) {
	}

	public void callbackAfterGetNotificationList(
			ArrayList<Notification> notifications) {
	}

	public void scheduleUpdate() {
	}

	// Called with the upload result. On success, errorCode says which image changed (1 cover, 2
	// avatar, matching type) and typeImg is the new image location, which is stored and shown.
	// Toasts are posted through runOnUiThread.
	public void callbackThreadUpdateCoverAndAvatar(boolean isSuccess,
			int errorCode, String typeImg) {
		if (isSuccess) {
			Log.printLog(1, "type: " + typeImg);
			// options rounds corners with radius 10 and falls back to the medium default icon; it
			// is used for the avatar. optionsAvatar has no rounding and falls back to the large
			// icon; it is used for the cover.
			final DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.showImageOnFail(
							getResources().getIdentifier(
									"fg_default_thread_icon_m", "drawable",
									getPackageName()))
					.showImageForEmptyUri(
							getResources().getIdentifier(
									"fg_default_thread_icon_m", "drawable",
									getPackageName()))
					.displayer(new RoundedBitmapDisplayer(10)).build();
			final DisplayImageOptions optionsAvatar = new DisplayImageOptions.Builder()
					.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.showImageOnFail(
							getResources().getIdentifier(
									"fg_default_thread_icon_l", "drawable",
									getPackageName()))
					.showImageForEmptyUri(
							getResources().getIdentifier(
									"fg_default_thread_icon_l", "drawable",
									getPackageName())).build();
			// Puts the save button back to its active style after an upload.
			btnSave.setImageResource(getResources().getIdentifier(
					"fg_thread_setting_btn_style", "drawable", getPackageName()));
			if (errorCode == 1) {
				thread_bg = typeImg;
				ImageLoader.getInstance().displayImage(typeImg,
						imgThreadBackground, optionsAvatar);
			}
			if (errorCode == 2) {
				thread_avatar = typeImg;
				ImageLoader.getInstance().displayImage(typeImg, imgThreadAvatar,
						options);
			}
			// The Toast duration passed is 1000; this argument selects a length constant and is
			// not a count of milliseconds.
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int id = getApplication().getResources()
							.getIdentifier("fg_edit_thread_success", "string",
									getApplication().getPackageName());
					Toast.makeText(ThreadEditActivity.this, id, 1000).show();
				}
			});
		} else {
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					int id = getApplication().getResources()
							.getIdentifier("fg_edit_thread_error", "string",
									getApplication().getPackageName());
					Toast.makeText(ThreadEditActivity.this, id, 1000).show();
				}
			});
		}
	}

	// On success, stores the saved name and description and finishes with all four values in the
	// result. On failure, a non-empty server message is shown in place of the generic error
	// string.
	public void callbackThreadUpdateNameAndDescription(boolean isSuccess,
			String name, final String description, final String errMesage) {
		if (isSuccess) {
			thread_name = name;
			thread_des = description;
			Intent data = new Intent();
			data.putExtra("thread_name", thread_name);
			data.putExtra("thread_des", thread_des);
			data.putExtra("thread_avatar", thread_avatar);
			data.putExtra("thread_bg", thread_bg);
			setResult(0, data);
			finish();
		} else {
			ThreadEditActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					int id = getResources().getIdentifier(
							"fg_edit_thread_error", "string", getPackageName());
					if (!"".equals(errMesage))
						Toast.makeText(ThreadEditActivity.this, errMesage, 1000)
								.show();
					else {
						Toast.makeText(ThreadEditActivity.this, id, 1000)
								.show();
					}
				}
			});
		}
	}

	// Creates /sdcard/Frienger, one level only, and names the file from the clock in milliseconds,
	// for example IMG_1700000000000.JPG. EXTRA_OUTPUT makes the camera write the full image to
	// that file. The camera is always started with request code 1.
	public void dispatchTakePictureIntent(int requestCode) {
		Intent takePictureIntent0 = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		File file = new File("/sdcard/Frienger/");
		file.mkdir();
		// Recorded before the camera starts, so onSaveInstanceState can keep the path if this
		// activity is destroyed while the camera is open.
		this.fileName = "IMG_" + System.currentTimeMillis() + ".JPG";
		this.filePath = "/sdcard/Frienger/" + this.fileName;
		File f = new File(file, this.fileName);
		takePictureIntent0.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		startActivityForResult(takePictureIntent0, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// finish() only schedules the close; the result below is still handled.
		if (GlobalData.isQuit)
			finish();
		if (requestCode == 1) {
			Log.printLog(2, "file image : " + filePath + "isCoverUpdated :"
					+ isCoverUpdated + "type : " + type);
			// Uploads only when the camera succeeded, a path was recorded, and onCreate has not
			// already uploaded it after recreation.
			if (resultCode == RESULT_OK && filePath != null && !filePath.equals("") && isCoverUpdated == false) {
				// Rebuilt from the fileName field; this gives the same value as the filePath
				// field.
				String filePath = "/sdcard/Frienger/" + this.fileName;
				String fullUrl = GlobalData.BASE_URL + "/api/v1/apps/"
						+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
						+ "/group/" + thread_id + "/edit/?h="
						+ GlobalData.getAuthentication();

				new ThreadUpdateCoverAndAvatar(this, fullUrl, filePath, type)
						.execute();
			}
			// Cleared on every camera result, so the next request starts fresh.
			isCoverUpdated = false;
			this.filePath = "";
		} else if (requestCode == 2) {
			if (data != null) {
				Uri selectedImage = data.getData();
				// Queries the DATA column to turn the gallery's content Uri into a file path that
				// the upload task can read.
				String[] filePath = { MediaStore.Images.Media.DATA };
				Cursor c = getContentResolver().query(selectedImage, filePath,
						null, null, null);
				// If the cursor is empty nothing is uploaded; the cursor is closed on both
				// branches.
				if (c.moveToFirst()) {
					int columnIndex = c.getColumnIndex(filePath[0]);
					String picturePath = c.getString(columnIndex);
					c.close();
					// upload api
					String fullUrl = GlobalData.BASE_URL + "/api/v1/apps/"
							+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
							+ "/group/" + thread_id + "/edit/?h="
							+ GlobalData.getAuthentication();
					new ThreadUpdateCoverAndAvatar(this, fullUrl, picturePath,
							type).execute();
				} else {
					c.close();
				}
			}
		}
	}

	// Finds views by resource name, sends their clicks to onClick, fills the fields and loads both
	// images. It must run after the thread_* fields are set, and the ImageLoader singleton must
	// already be initialised for the display calls at its end.
	public void initializeGUI() {
		txtThreadName = (TextView) findViewById(getApplication().getResources()
				.getIdentifier("txtThreadName", "id",
						getApplication().getPackageName()));
		edtThreadName = (EditText) findViewById(getApplication()
				.getResources().getIdentifier("edtThreadName", "id",
						getApplication().getPackageName()));
		edtThreadDes = (EditText) findViewById(getApplication().getResources()
				.getIdentifier("edtThreadDes", "id",
						getApplication().getPackageName()));
		imgThreadAvatar = (ImageView) findViewById(getApplication()
				.getResources().getIdentifier("imgThreadAvatar", "id",
						getApplication().getPackageName()));
		imgThreadBackground = (ImageView) findViewById(getApplication()
				.getResources().getIdentifier("imgThreadBackground", "id",
						getApplication().getPackageName()));
		imgHome = (ImageView) findViewById(getResources().getIdentifier(
				"imgHome", "id", getPackageName()));
		LinearLayout llThreadAvatar = (LinearLayout) findViewById(getApplication()
				.getResources().getIdentifier("llThreadAvatar", "id",
						getApplication().getPackageName()));
		LinearLayout llThreadCover = (LinearLayout) findViewById(getApplication()
				.getResources().getIdentifier("llThreadCover", "id",
						getApplication().getPackageName()));
		final ImageView btnAccept = (ImageView) findViewById(getApplication()
				.getResources().getIdentifier("btnAccept", "id",
						getApplication().getPackageName()));
		// Kept as a field so the upload callback can restyle the save button.
		this.btnSave = btnAccept;
		ImageView imgSetting = (ImageView) findViewById(getApplication()
				.getResources().getIdentifier("imgActionbar_menu", "id",
						getApplication().getPackageName()));
		llThreadAvatar.setOnClickListener(this);
		llThreadCover.setOnClickListener(this);
		btnAccept.setOnClickListener(this);
		imgSetting.setOnClickListener(this);
		imgHome.setOnClickListener(this);
		// Titles over 12 characters are cut: a 15-character name shows its first 12 characters
		// plus "...". A name of exactly 12 characters is shown whole.
		if (thread_name.length() <= 12)
			txtThreadName.setText(thread_name);
		else {
			txtThreadName.setText(thread_name.substring(0, 12) + "...");
		}
		edtThreadName.setText(thread_name);
		edtThreadDes.setText(thread_des);
		// Removing the key listener stops typing in both fields for anyone but the author; onClick
		// refuses their saves as well.
		if (!thread_authorId.equals(GlobalData.USER_ID)) {
			edtThreadDes.setKeyListener(null);
			edtThreadName.setKeyListener(null);
		}
		edtThreadName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.printLog(2, "after edited name: " + s + ";threadname: "
						+ thread_name);
				// A name that trims to the original or to nothing makes the save icon inactive.
				// For example, with the original "Team", typing "Team " still trims to "Team", so
				// the icon stays inactive.
				if (s.toString().trim().equals(thread_name)
						|| s.toString().trim().equals("")) {
					// disable edit
					btnAccept.setImageResource(getResources().getIdentifier(
							"fg_thread_setting_save_inactive", "drawable",
							getPackageName()));
					editedThreadName = false;
				} else {
					// enable edit
					btnAccept.setImageResource(getResources().getIdentifier(
							"fg_thread_setting_btn_style", "drawable",
							getPackageName()));
					editedThreadName = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		edtThreadDes.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.printLog(2, "after edited description :" + s
						+ ";threaddes: " + thread_des + ";can edit: "
						+ editedThreadName);
				// Description changes alone never make the icon active; it becomes active only
				// while editedThreadName is true. The icon is only visual: onClick does not check
				// it.
				if (s.toString().trim().equals(thread_des) && !editedThreadName) {
					// disable edit
					btnAccept.setImageResource(getResources().getIdentifier(
							"fg_thread_setting_save_inactive", "drawable",
							getPackageName()));
				} else {
					if (editedThreadName) {
						// enable edit
						btnAccept.setImageResource(getResources().getIdentifier(
								"fg_thread_setting_btn_style", "drawable",
								getPackageName()));
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// While a finger is down, the parent is told not to intercept touches, so the description
		// can scroll inside a scrolling parent. Interception is allowed again on ACTION_UP.
		// Returning false lets the EditText handle the event as usual.
		edtThreadDes.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.getId() == getResources().getIdentifier(
						"edtThreadDes", "id", getPackageName())) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				return false;
			}
		});
		// The same two option sets as in the upload callback: the avatar gets rounded corners, and
		// the cover is shown plain.
		final DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.showImageOnFail(
						getResources().getIdentifier(
								"fg_default_thread_icon_m", "drawable",
								getPackageName()))
				.showImageForEmptyUri(
						getResources().getIdentifier(
								"fg_default_thread_icon_m", "drawable",
								getPackageName()))
				.displayer(new RoundedBitmapDisplayer(10)).build();
		final DisplayImageOptions optionsAvatar = new DisplayImageOptions.Builder()
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.showImageOnFail(
						getResources().getIdentifier(
								"fg_default_thread_icon_l", "drawable",
								getPackageName()))
				.showImageForEmptyUri(
						getResources().getIdentifier(
								"fg_default_thread_icon_l", "drawable",
								getPackageName())).build();
		ImageLoader.getInstance().displayImage(thread_avatar, imgThreadAvatar,
				options);
		ImageLoader.getInstance().displayImage(thread_bg, imgThreadBackground,
				optionsAvatar);
		handleKeyBoardShown();
	}

	// The avatar and cover branches set type before opening the dialog, so the later upload
	// targets the right image. Anyone but the author gets the denied toast instead.
	@Override
	public void onClick(View v) {
		if (v.getId() == getApplication().getResources().getIdentifier(
				"llThreadAvatar", "id", getApplication().getPackageName())) {
			type = 2;
			if (GlobalData.USER_ID.equals(thread_authorId)) {
				showDialog("Update Avatar");
			} else
				Toast.makeText(
						this,
						getApplication()
								.getResources()
								.getIdentifier("fg_report_thread_denied",
										"string",
										getApplication().getPackageName()),
						1000).show();
		} else if (v.getId() == getApplication().getResources().getIdentifier(
				"llThreadCover", "id", getApplication().getPackageName())) {
			type = 1;
			if (GlobalData.USER_ID.equals(thread_authorId)) {
				showDialog("Update Background");
			} else
				Toast.makeText(
						this,
						getApplication()
								.getResources()
								.getIdentifier("fg_report_thread_denied",
										"string",
										getApplication().getPackageName()),
						1000).show();
		} else if (v.getId() == getApplication().getResources().getIdentifier(
				"btnAccept", "id", getApplication().getPackageName())) {
			// Sends the raw field text, untrimmed, whatever state the save icon is in.
			String fullUrl = GlobalData.BASE_URL + "/api/v1/apps/"
					+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
					+ "/group/" + thread_id + "/edit/?h="
					+ GlobalData.getAuthentication();
			Log.printLog(1, "edit thread url : " + fullUrl);
			if (GlobalData.USER_ID.equals(thread_authorId))
				new ThreadUpdateNameAndDescription(this, fullUrl, edtThreadName
						.getText().toString(), edtThreadDes.getText()
						.toString()).execute();
			else {
				Toast.makeText(
						this,
						getApplication()
								.getResources()
								.getIdentifier("fg_report_thread_denied",
										"string",
										getApplication().getPackageName()),
						1000).show();
			}
		} else if (v.getId() == getApplication().getResources().getIdentifier(
				"imgActionbar_menu", "id", getApplication().getPackageName())) {
			// Returns the stored values, which include any avatar or cover uploaded on this screen
			// but not unsaved text edits.
			Intent data = new Intent();
			data.putExtra("thread_name", thread_name);
			data.putExtra("thread_des", thread_des);
			data.putExtra("thread_avatar", thread_avatar);
			data.putExtra("thread_bg", thread_bg);
			setResult(0, data);
			finish();
		} else if (v.getId() == getResources().getIdentifier("imgHome", "id",
				getPackageName())) {
			// call to HomeActivity
			Intent intent = new Intent(this, HomeActivity.class);
			// CLEAR_TOP brings an existing HomeActivity forward and closes the activities above
			// it; no result is set here.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}

	}

	// After recreation, restores the fields from the bundle, sets up ImageLoader if it is not
	// initialised, builds the UI, and uploads any camera picture whose path was saved. On a fresh
	// start it reads the Intent extras; if there are none, the exception is caught and the fields
	// keep their empty defaults.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalData.isRunning = true;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		GlobalData.application = this;
		setContentView(getApplication().getResources().getIdentifier(
				"fg_thread_edit_layout", "layout",
				getApplication().getPackageName()));
		if (savedInstanceState != null) {
			thread_id = savedInstanceState.getString("thread_id");
			thread_name = savedInstanceState.getString("thread_name");
			thread_des = savedInstanceState.getString("thread_des");
			thread_avatar = savedInstanceState.getString("thread_avatar");
			thread_bg = savedInstanceState.getString("thread_bg");
			thread_authorId = savedInstanceState.getString("thread_authorId");
			filePath = savedInstanceState.getString("imgPath");
			type = savedInstanceState.getInt("type");
			GlobalData.getDataInLowMemoryMode(this);
			String path = Environment.getExternalStorageDirectory().toString();
			File file = new File(path + "/Frienger/IMGCache");
			file.mkdirs();
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisk(true).cacheInMemory(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.showImageOnFail(
							getApplication().getResources().getIdentifier(
									"defaultimage", "drawable",
									getApplication().getPackageName()))
					.showImageForEmptyUri(
							getApplication().getResources().getIdentifier(
									"defaultimage", "drawable",
									getApplication().getPackageName())).build();
			// Three loader threads, an unlimited disk cache under Frienger/IMGCache, images stored
			// on disk at no more than 960 by 960, and a weakly held memory cache.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					this)
					.threadPoolSize(3)
					.diskCache(new UnlimitedDiscCache(file))
					.diskCacheExtraOptions(960, 960, null)
					.memoryCache(new WeakMemoryCache())
					.defaultDisplayImageOptions(options).build();
			if (!ImageLoader.getInstance().isInited())
				ImageLoader.getInstance().init(config);
			initializeGUI();
			// A non-empty restored path means the camera was opened before recreation. The picture
			// is uploaded here and isCoverUpdated is set, so the camera result, which arrives
			// after onCreate, does not upload it again.
			if (filePath != null && !filePath.equals("")) {
				isCoverUpdated = true;
				String fullUrl = GlobalData.BASE_URL + "/api/v1/apps/"
						+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
						+ "/group/" + thread_id + "/edit/?h="
						+ GlobalData.getAuthentication();
				new ThreadUpdateCoverAndAvatar(this, fullUrl, filePath, type)
						.execute();
				filePath = "";
			}
		} else {
			try {
				Bundle extras = getIntent().getExtras();
				thread_id = extras.getString("thread_id");
				thread_name = extras.getString("thread_name");
				thread_des = extras.getString("thread_des");
				thread_avatar = extras.getString("thread_avatar");
				thread_bg = extras.getString("thread_bg");
				thread_authorId = extras.getString("thead_authorId");
			} catch (Exception e) {
				e.printStackTrace();
			}
			initializeGUI();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Checked before super.onResume so a quitting app closes this screen as soon as it comes
		// back.
		if (GlobalData.isQuit)
			finish();
		super.onResume();
	}

	// Result code 0 is the value of RESULT_CANCELED; the caller still receives the current values
	// in the extras.
	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		data.putExtra("thread_name", thread_name);
		data.putExtra("thread_des", thread_des);
		data.putExtra("thread_avatar", thread_avatar);
		data.putExtra("thread_bg", thread_bg);
		setResult(0, data);
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("thread_id", thread_id);
		outState.putString("thread_name", thread_name);
		outState.putString("thread_des", thread_des);
		outState.putString("thread_avatar", thread_avatar);
		outState.putString("thread_bg", thread_bg);
		outState.putString("thread_authorId", thread_authorId);
		outState.putString("imgPath", filePath);
		outState.putInt("type", type);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so analytics counts this screen's visible time.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clears the flag that onCreate set to true.
		GlobalData.isRunning = false;
		EasyTracker.getInstance(this).activityStop(this);
	}
}
