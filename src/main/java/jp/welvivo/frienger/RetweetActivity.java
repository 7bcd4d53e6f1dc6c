/*
 * Screen for quoting an existing post with a comment of up to 255 characters and an optional
 * image. It gets its target post from the launching intent, or from the bundle written by
 * onSaveInstanceState when it is recreated, and builds its form from views looked up by resource
 * name. The chosen image path lives in the static GlobalData.IMAGE_PATH_CAMERA: onActivityResult
 * sets it, onResume previews it, and leaving, a successful send or deleting the image resets it to
 * empty. A send builds a NewRetweet for the target post, and callbackAfterReply returns result
 * code 2 and finishes or shows an error toast.
 */
package jp.welvivo.frienger;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;

import jp.welvivo.frienger.connect.NewRetweet;
import jp.welvivo.frienger.utils.Log;

/**
 * Retweet Post Activity to Reply post
 */
@SuppressLint("ShowToast")
public class RetweetActivity extends Activity implements View.OnClickListener{
	Button btnSend;
	ImageView imgUpload;
	EditText edtContent;
	ImageView btnBack;
	/**
	 * Chooses what is returned on leaving: true returns postId to the caller, false returns either
	 * nothing or the new reply data.
	 */
	boolean fromPostDetailAct;
	/**
	 * Used to build the title label on a fresh start, and saved under the key "postPosition".
	 */
	int postPosition;
	ImageButton btnImage;
	TextView txtThreadName;
	TextView txtCharacterLeft;
	String threadName = "";
	String postId = "";
	String postContent = "";
	String postImage = "";
	/**
	 * When non-empty, the send goes to this post instead of postId.
	 */
	String parentRt = "";
	/**
	 * Written in onTextChanged and shown in afterTextChanged, which runs after it.
	 */
	int characterLeft = 0;
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		GlobalData.application = this;
		// Layouts, views, drawables and strings are all resolved by name at run time through
		// getIdentifier rather than through R constants.
		setContentView(getApplication().getResources().getIdentifier("fg_new_post_activity", "layout",getApplication().getPackageName()));
		// Recreated path: every key read here must match a key written in onSaveInstanceState.
		if (savedInstanceState != null) {
			/**
			 * Get data from bundle to avoid losing data
			 */
			postId = savedInstanceState.getString("postId");
			postPosition = savedInstanceState.getInt("postPosition");
			threadName = savedInstanceState.getString("threadName");
			postContent = savedInstanceState.getString("postContent");
			postImage = savedInstanceState.getString("postImage");
			parentRt = savedInstanceState.getString("parentRt");
			fromPostDetailAct = savedInstanceState.getBoolean("fromPostDetailAct");
			// Restores the shared image path, which the static field alone would lose if the
			// process was killed.
			GlobalData.IMAGE_PATH_CAMERA = savedInstanceState.getString("IMAGE_PATH_CAMERA");
			String content = savedInstanceState.getString("edtContent");
			// set up the image loader again, with a default image if an image cannot be loaded
			GlobalData.getDataInLowMemoryMode(this);									
			
			File cacheDir;
			// Disc cache directory is external storage plus /Frienger/IMGCache; mkdirs creates any
			// missing folders and its result is ignored.
			String root = Environment.getExternalStorageDirectory().toString();
			cacheDir = new File(root + "/Frienger" + "/IMGCache");
			cacheDir.mkdirs();

			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true).cacheInMemory(true)
					.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).showImageOnFail(getApplication().getResources().getIdentifier("defaultimage", "drawable", getApplication().getPackageName())).showImageForEmptyUri(getApplication().getResources().getIdentifier("defaultimage", "drawable", getApplication().getPackageName()))
					.build();
			// Three loader threads, an unbounded disc cache, and images kept on disc at no more
			// than 960 by 960.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPoolSize(3).discCache(new UnlimitedDiscCache(cacheDir)).discCacheExtraOptions(960, 960, null).memoryCache(new WeakMemoryCache())
					.defaultDisplayImageOptions(options).build();

			// ImageLoader is a process-wide singleton, so this config is applied only if nothing
			// has initialised it yet.
			if (!ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().init(config);
			}
			
			// Must run before the text views below are used, because it is what assigns them.
			initializeGUI();						
			// A restored title can be null; titles shorter than 10 characters are shown whole,
			// longer ones cut to 8 characters plus "...".
			if (threadName != null) {
				if (threadName.length() < 10) {
					txtThreadName.setText(threadName);
				} else {
					txtThreadName.setText(threadName.substring(0, 8) + "...");
				}
			}
			// setText fires the TextWatcher added in initializeGUI, so the send button style
			// follows the restored draft; a 30-character draft shows 225 left.
			edtContent.setText(content);
			txtCharacterLeft.setText(Integer.toString(255 - edtContent.getText().toString().length()));
		} else {
			// If the intent has no extras, the NullPointerException is logged and the fields keep
			// their "" defaults; a missing key makes the value null.
			try {
				Bundle receiveBundle = this.getIntent().getExtras();
				postId = receiveBundle.getString("postId");
				postPosition = receiveBundle.getInt("position");
				threadName = receiveBundle.getString("threadName");
				postContent = receiveBundle.getString("postContent");
				postImage = receiveBundle.getString("postImage");
				parentRt = receiveBundle.getString("parentRt");
				// The flag is read only when the extras hold more than five entries; if its key is
				// absent, getBoolean still gives false.
				if (receiveBundle.size() > 5) {
					fromPostDetailAct = receiveBundle.getBoolean("fromPostDetailAct");
				}
				
			} catch (Exception e) {
				Log.printLog(2, e.getMessage());
			}
			initializeGUI();			
			// Replaces any passed thread name with the position followed by a fixed six-character
			// suffix. Position 3 gives 7 characters, shown whole; position 1234 gives 10
			// characters, shown as its first 8 plus "...".
			threadName = postPosition + "の投稿を引用";

			if (threadName.length() < 10) {
				txtThreadName.setText(threadName);
			} else {
				txtThreadName.setText(threadName.substring(0, 8) + "...");
			}				
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Analytics session start, paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		/**
		 * Save activity status to avoid losing data
		 */
		savedInstanceState.putString("postId", postId);
		// The position is saved under "postPosition", not under the intent key "position", and
		// onCreate reads it back under the same key.
		savedInstanceState.putInt("postPosition", postPosition);
		savedInstanceState.putString("threadName", threadName);
		savedInstanceState.putString("postContent", postContent);
		savedInstanceState.putString("postImage", postImage);
		savedInstanceState.putString("parentRt", parentRt);
		savedInstanceState.putBoolean("fromPostDetailAct", fromPostDetailAct);
		savedInstanceState.putString("IMAGE_PATH_CAMERA", GlobalData.IMAGE_PATH_CAMERA);
		// The unsent draft text, put back into edtContent on recreation.
		savedInstanceState.putString("edtContent", edtContent.getText().toString());		
	}
	
	/**
	 * Looks up the views by name and wires them. The camera button is set to GONE here, and its
	 * click listener is still attached. Clicks from every wired view go to this activity's
	 * onClick, which tells them apart by id.
	 */
	public void initializeGUI() {
		edtContent = (EditText) findViewById(getApplication().getResources().getIdentifier("edtContent", "id", getApplication().getPackageName()));
		btnSend = (Button) findViewById(getApplication().getResources().getIdentifier("btnSend", "id", getApplication().getPackageName()));
		btnBack = (ImageView) findViewById(getApplication().getResources().getIdentifier("actionbar_menu", "id", getApplication().getPackageName()));
		btnImage = (ImageButton) findViewById(getApplication().getResources().getIdentifier("timeline_camera", "id", getApplication().getPackageName()));
		btnImage.setVisibility(View.GONE);
		imgUpload = (ImageView) findViewById(getApplication().getResources().getIdentifier("imgUpload", "id", getApplication().getPackageName()));
		txtCharacterLeft = (TextView) findViewById(getApplication().getResources().getIdentifier("txtCharacterLeft", "id", getApplication().getPackageName()));		
		txtThreadName = (TextView) findViewById(getApplication().getResources().getIdentifier("txtThreadName", "id", getApplication().getPackageName()));
		btnSend.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnImage.setOnClickListener(this);
		
		/* ###############################Limit Content################################# */
		edtContent.setHint("引用した投稿にコメント...");
		// Puts the cursor after any existing text.
		edtContent.setSelection(edtContent.getText().length());
		txtCharacterLeft.setText((255 - edtContent.getText().length()) + "");
		// The watcher only counts and restyles the send button; it does not limit input itself, so
		// 260 characters would show -5.
		edtContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
				// Both branches compute the same count; only the send button background changes,
				// active when there is text and inactive when empty.
				if (s.length() > 0) {
					characterLeft = 255 - s.length();
					btnSend.setBackgroundResource(getResources().getIdentifier("fg_buton_send_style", "drawable", getPackageName()));
				} else {
					characterLeft = 255 - s.length();
					btnSend.setBackgroundResource(getResources().getIdentifier("fg_upper_menu_send_button_inactive", "drawable", getPackageName()));

				}
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				txtCharacterLeft.setText(characterLeft + "");
			}
			
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A global quit flag closes this screen. finish() does not return, but the path has just
		// been cleared, so the preview below is skipped.
		if (GlobalData.isQuit) {
			GlobalData.IMAGE_PATH_CAMERA = "";
			finish();
		}
		
		// A preview is shown only for a non-empty path, usually the one just set by
		// onActivityResult.
		if (GlobalData.IMAGE_PATH_CAMERA != null && !GlobalData.IMAGE_PATH_CAMERA.equals("")) {
			imgUpload.setVisibility(View.VISIBLE);
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true)
					.showImageOnFail(getResources().getIdentifier("fg_chat_bg_media_00", "drawable", getPackageName())).showImageForEmptyUri(getResources().getIdentifier("fg_chat_bg_media_00", "drawable", getPackageName())).build();
			ImageLoader.getInstance().displayImage("file://" + GlobalData.IMAGE_PATH_CAMERA, imgUpload, options, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// move the text field to the right of the loaded image
					RelativeLayout.LayoutParams layoutParams =
		                    new RelativeLayout.LayoutParams(
		                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		            // Moves the text field right of the preview. A 200px image at density 2.0
		            // gives margins of 240px left, 30px top and 20px right.
		            layoutParams.setMargins(view.getWidth()+dpToPx(20), dpToPx(15), dpToPx(10), 0);
		            edtContent.setLayoutParams(layoutParams);
					Log.printLog(2, "WIDTH="+view.getWidth() + "HEIGHT=" + view.getHeight() + " " + imageUri);
					// The preview becomes clickable, which opens the delete dialog, only once an
					// image has actually loaded.
					imgUpload.setOnClickListener(RetweetActivity.this);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
			
		}
		
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Ids are resolved by name on each click and compared with the clicked view's id.
		int id = v.getId();
		if (id == getApplication().getResources().getIdentifier("btnSend", "id", getApplication().getPackageName())) {
			// A non-empty parentRt sends the retweet to that post; otherwise it goes to postId.
			// Both branches refuse to send when there is neither text nor an image.
			if (parentRt != null && !parentRt.equals("")) {
				if (edtContent.getText().toString().length() <= 0 && GlobalData.IMAGE_PATH_CAMERA.equals("")) {
					showDialogError();
				} else {
					// URL shape:
					// BASE_URL/api/v1/apps/{APP_ID}/user/{USER_ID}/post/{target}/retweet/?h={authentication}.
					NewRetweet newRetweet = new NewRetweet(
					RetweetActivity.this,
							GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID + "/user/" + GlobalData.USER_ID + "/post/" + parentRt + "/retweet/?h=" + GlobalData.getAuthentication(),
							edtContent.getText().toString(), GlobalData.IMAGE_PATH_CAMERA);
					// The screen stays open here; it is callbackAfterReply that finishes it or
					// shows an error.
					newRetweet.execute();					
				}				
			} else {
				if (edtContent.getText().toString().length() <= 0 && GlobalData.IMAGE_PATH_CAMERA.equals("")) {
					showDialogError();
				} else {
					NewRetweet newRetweet = new NewRetweet(
					RetweetActivity.this,
							GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID + "/user/" + GlobalData.USER_ID + "/post/" + postId + "/retweet/?h=" + GlobalData.getAuthentication(),
							edtContent.getText().toString(), GlobalData.IMAGE_PATH_CAMERA);
					newRetweet.execute();	
				}
			}			
		} else if (id == getApplication().getResources().getIdentifier("actionbar_menu", "id", getApplication().getPackageName())) {
			// Same exit as onBackPressed: clear the shared image path, then finish, returning
			// postId with code 2 only when opened from the detail screen.
			GlobalData.IMAGE_PATH_CAMERA = "";
			if (!fromPostDetailAct) {
				finish();
			} else {
				Intent i = new Intent();
				i.putExtra("postId", postId);
				setResult(2, i);
				finish();
			}
		} else if (id == getApplication().getResources().getIdentifier("timeline_camera", "id", getApplication().getPackageName())) {
			// Request code 0 is the value onActivityResult checks for.
			Intent i = new Intent(this, GalleryActivity.class);
			startActivityForResult(i,0);
			
		} else if (id == getResources().getIdentifier("imgUpload", "id", getPackageName())) {
			// This id is reachable only after onLoadingComplete has set the preview's listener.
			showDialogDeleteImage();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Clearing the static path keeps the next compose screen from showing this one's image.
		GlobalData.IMAGE_PATH_CAMERA = "";
		if (!fromPostDetailAct) {
			finish();
		} else {
			Intent i = new Intent();
			i.putExtra("postId", postId);
			setResult(2, i);
			finish();
		}
	}
	
	
	/**
	 * Callback method after attempt to reply post.
	 * @param success reply post successful or not
	 * @param result new post data
	 */
	public void callbackAfterReply(boolean success, String result) {
		// On success both branches use result code 2. The detail screen gets postId back, while
		// other callers get the server result under "newReplyData".
		if (success) {
			GlobalData.IMAGE_PATH_CAMERA = "";
			if (!fromPostDetailAct) {
				Intent return_intent = new Intent();
				return_intent.putExtra("newReplyData", result);
				setResult(2, return_intent);
				finish();
			} else {
				Intent i = new Intent();
				i.putExtra("postId", postId);
				setResult(2, i);
				finish();
			}
		} else {
			// The failure toast is posted to the UI thread, so this callback can be called from
			// any thread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(RetweetActivity.this, getApplication().getResources().getIdentifier("fg_retweet_post_error", "string", getApplication().getPackageName()), 1000).show();
				}
			});			
		}
	}
	
	/**
	 * Show error dialog if input post is empty
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showDialogError(){
		AlertDialog.Builder builder;
		// The Holo light dialog theme is used only on Honeycomb and later; older versions get the
		// default theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(RetweetActivity.this, AlertDialog.THEME_HOLO_LIGHT);
		} else {
			builder = new AlertDialog.Builder(RetweetActivity.this);
		}
		builder.setTitle(getApplication().getResources().getIdentifier("fg_txtError", "string", getApplication().getPackageName()));
		builder.setMessage(getApplication().getResources().getIdentifier("fg_post_not_empty", "string", getApplication().getPackageName()));

		builder.setPositiveButton(getResources().getString(getApplication().getResources().getIdentifier("fg_btnOK", "string", getApplication().getPackageName())), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog d = builder.create();
		d.show();
	}
	
	/**
	 * Show Delete image Dialog if click in button image
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showDialogDeleteImage(){
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(RetweetActivity.this, AlertDialog.THEME_HOLO_LIGHT);
		} else {
			builder = new AlertDialog.Builder(RetweetActivity.this);
		}
		builder.setTitle(getApplication().getResources().getIdentifier("fg_post_delete_image", "string", getApplication().getPackageName()));
		

		builder.setPositiveButton(getResources().getString(getApplication().getResources().getIdentifier("fg_btnDelete", "string", getApplication().getPackageName())), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Undoes the preview: clears the shared path, hides the image, and resets the left
				// margin to 20dp, as it is before any image is loaded.
				GlobalData.IMAGE_PATH_CAMERA = "";
				imgUpload.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams layoutParams =
	                    new RelativeLayout.LayoutParams(
	                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	            layoutParams.setMargins(dpToPx(20), dpToPx(15), dpToPx(10), 0);
	            edtContent.setLayoutParams(layoutParams);
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(getResources().getString(getApplication().getResources().getIdentifier("fg_btnCancel", "string", getApplication().getPackageName())), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog d = builder.create();
		d.show();
	}
	
	/**
	 * Convert DP to PX (Density Pixel to Display Pixel)
	 * @param dp : DP number need to convert
	 * @return PX value
	 */
	public int dpToPx(int dp) 
	{
	    DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
	    // Scales by the display density, e.g. density 2.0 turns 20dp into 40px.
	    int px = Math.round(dp * displayMetrics.density);       
	    return px;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The same quit check as onResume. finish() does not return, so the lines below still run.
		if (GlobalData.isQuit) {
			GlobalData.IMAGE_PATH_CAMERA = "";
			finish();
		}
		
		// Only gallery results (request code 0) are handled, whatever the result code. If data is
		// null, for example when the pick is cancelled, the exception is caught and the path stays
		// as it was. onResume runs next and previews any new path.
		if (requestCode == 0) {
			try {
				GlobalData.IMAGE_PATH_CAMERA = data.getStringExtra("img_choose");
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}			
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Ends the analytics session started in onStart.
		EasyTracker.getInstance(this).activityStop(this);
	}
}
