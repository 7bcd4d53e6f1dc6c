/*
 * Runs the screen for writing a reply to one post: up to 255 characters of text plus an optional
 * image picked in GalleryActivity. The chosen image path lives in the shared
 * GlobalData.IMAGE_PATH_CAMERA field. onActivityResult stores that path and the following onResume
 * shows the preview. The path is cleared whenever the screen is left, a reply succeeds or the
 * image is deleted. initializeGUI must run before anything reads the view fields. Sending builds a
 * NewReply task. callbackAfterReply then either finishes with a result for the caller or shows an
 * error toast.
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

import jp.welvivo.frienger.connect.NewReply;
import jp.welvivo.frienger.utils.Log;

@SuppressLint("ShowToast")
public class ReplyActivity extends Activity implements View.OnClickListener{
	EditText edtContent;
	Button btnSend;
	ImageView btnBack;
	ImageButton btnImage;
	ImageView imgUpload;
	TextView txtCharacterLeft;
	TextView txtThreadName;
	/**
	 * Shown as the title, cut to its first 10 characters plus "..." when it is 10 or more
	 * characters long.
	 */
	String threadName = "";
	String postId = "";
	String img = "";
	int length;
	int postPosition;
	/**
	 * Decides where leaving or a successful reply goes; it stays false unless the launching extras
	 * hold more than three entries.
	 */
	boolean fromPostDetailAct ;
	/**
	 * Computed in onTextChanged and only displayed in afterTextChanged, which runs after it.
	 */
	int characterLeft = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Publishes this activity as the current one in the shared GlobalData.application field.
		GlobalData.application = ReplyActivity.this;
		// The layout is looked up by name with getIdentifier, so a misspelled name yields id 0
		// rather than a compile error.
		setContentView(getApplication().getResources().getIdentifier("fg_new_post_activity", "layout", getApplication().getPackageName()));
		
		// Restore path: the process may have been killed, so the image loader and saved fields are
		// rebuilt here.
		if(savedInstanceState != null){// khi chay ve background roi quay lai ung dung
			postId = savedInstanceState.getString("postId");
			threadName = savedInstanceState.getString("threadName");
			postPosition = savedInstanceState.getInt("postPosition");
			fromPostDetailAct = savedInstanceState.getBoolean("fromPostDetailAct");
			GlobalData.IMAGE_PATH_CAMERA = savedInstanceState.getString("IMAGE_PATH_CAMERA");
			String content = savedInstanceState.getString("edtContent");
			// load lai universalimageloader
			GlobalData.getDataInLowMemoryMode(ReplyActivity.this);
			final String root = Environment.getExternalStorageDirectory().toString();
			File myDir = new File(root + "/Frienger/IMGCache");
			// mkdirs does nothing if the cache folder already exists.
			myDir.mkdirs();
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.cacheOnDisc(true).cacheInMemory(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .showImageOnFail(getApplication().getResources().getIdentifier("defaultimage", "drawable", getApplication().getPackageName()))
            .showImageForEmptyUri(getApplication().getResources().getIdentifier("defaultimage", "drawable", getApplication().getPackageName()))
			.build();		
			// Three loader threads, an unbounded disk cache in the folder above, and disk copies
			// capped at 960 by 960.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(3)
                .discCache(new UnlimitedDiscCache(myDir))
                .discCacheExtraOptions(960, 960, null)
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
			// The loader is a process-wide singleton, so it is set up only if it did not survive.
			if(!ImageLoader.getInstance().isInited())
            	ImageLoader.getInstance().init(config);
			
			initializeGUI();
			// The saved name can be null here; for example "HelloWorldThread" (16 characters) is
			// shown as "HelloWorld...".
			if(threadName != null){
				if(threadName.length() < 10)
					txtThreadName.setText(threadName);
				else
					txtThreadName.setText(threadName.substring(0, 10)+"...");
			}
			// The text watcher is already attached by initializeGUI, so restoring text also
			// updates the send button style.
			edtContent.setText(content);
			// For example, restored text of 30 characters shows 225.
			txtCharacterLeft.setText(Integer.toString(255 - edtContent.getText().toString().length()));
		}
		else{
			initializeGUI();
			try{
				// A missing extras bundle or thread name throws inside this try; the error is only
				// printed and the fields keep their defaults.
				Bundle receiveBundle = getIntent().getExtras();
				postId = receiveBundle.getString("postId");
				postPosition = receiveBundle.getInt("position");
				threadName = receiveBundle.getString("threadName");
				// The flag is read only when the bundle carries more than the three keys read
				// above.
				if(receiveBundle.size() > 3)
					fromPostDetailAct = receiveBundle.getBoolean("fromPostDetailAct");
				// gioi han so ki tu cua thread name
				
				if(threadName.length() < 10)
					txtThreadName.setText(threadName);
				else
					txtThreadName.setText(threadName.substring(0, 10)+"...");
				
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	
	/**
	 * Nothing in this class assigns it, so it stays 0 and the checks against it mean "the text is
	 * empty".
	 */
	int initLength=0;
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop for analytics screen tracking.
		EasyTracker.getInstance(this).activityStart(this);
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These keys must match the ones read back in onCreate.
		savedInstanceState.putString("postId", postId);
		savedInstanceState.putString("threadName", threadName);
		savedInstanceState.putInt("postPosition", postPosition);
		savedInstanceState.putString("IMAGE_PATH_CAMERA", GlobalData.IMAGE_PATH_CAMERA);
		savedInstanceState.putString("edtContent", edtContent.getText().toString());
		savedInstanceState.putBoolean("fromPostDetailAct", fromPostDetailAct);
	}
	/**
	 * Looks up every view by name and wires this activity as the click handler for send, back and
	 * camera.
	 */
	public void initializeGUI(){
		edtContent = (EditText)findViewById(getApplication().getResources().getIdentifier("edtContent", "id", getApplication().getPackageName()));
		btnSend = (Button)findViewById(getApplication().getResources().getIdentifier("btnSend", "id", getApplication().getPackageName()));
		btnBack = (ImageView)findViewById(getApplication().getResources().getIdentifier("actionbar_menu", "id", getApplication().getPackageName()));
		btnImage = (ImageButton)findViewById(getApplication().getResources().getIdentifier("timeline_camera", "id", getApplication().getPackageName()));
		imgUpload = (ImageView)findViewById(getApplication().getResources().getIdentifier("imgUpload", "id", getApplication().getPackageName()));
		txtCharacterLeft = (TextView)findViewById(getApplication().getResources().getIdentifier("txtCharacterLeft", "id", getApplication().getPackageName()));
		txtThreadName = (TextView)findViewById(getApplication().getResources().getIdentifier("txtThreadName", "id", getApplication().getPackageName()));
		
		
		btnSend.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnImage.setOnClickListener(this);
		txtCharacterLeft.setText(""+(255 - edtContent.getText().length()));
		edtContent.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// For example, 200 typed characters leave 55.
				characterLeft = 255 - s.length();
				// With text the send button looks active; cleared text makes it inactive only when
				// no image is attached, since an image alone can be sent.
				if(s.length() > 0)
				{
					btnSend.setBackgroundResource(getResources().getIdentifier("fg_buton_send_style", "drawable", getPackageName()));
				}
				else{
					if(GlobalData.IMAGE_PATH_CAMERA == null || GlobalData.IMAGE_PATH_CAMERA.equals(""))
						btnSend.setBackgroundResource(getResources().getIdentifier("fg_upper_menu_send_button_inactive", "drawable", getPackageName()));
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				txtCharacterLeft.setText(""+characterLeft);
			}
		});
	}
	DisplayImageOptions options;
	@Override
	public void onResume(){
		super.onResume();
		// When a quit flag is raised elsewhere, the screen clears the image path and closes
		// itself.
		if(GlobalData.isQuit){
			GlobalData.IMAGE_PATH_CAMERA = "";
			finish();
		}
		// onResume also runs on return from GalleryActivity, after onActivityResult has stored the
		// path, so the preview appears at that point.
		if(GlobalData.IMAGE_PATH_CAMERA != null && !GlobalData.IMAGE_PATH_CAMERA.equals("")){
			imgUpload.setVisibility(View.VISIBLE);
			// Unlike the defaults, this preview skips the memory cache and applies EXIF rotation.
			options = new DisplayImageOptions.Builder()
			.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true).build();
			ImageLoader.getInstance().displayImage("file://"+GlobalData.IMAGE_PATH_CAMERA, imgUpload, options, new ImageLoadingListener(){

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
					RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
					// Pushes the text box right of the thumbnail: a 100px wide preview at density
					// 2 gives a left margin of 100 + 40 = 140px.
					layout.setMargins(view.getWidth()+dpToPx(20), dpToPx(15), dpToPx(10), 0);
			        edtContent.setLayoutParams(layout);
			        Log.printLog(2, "WIDTH="+view.getWidth()+"HEIGHT="+view.getHeight() + " " + imageUri);
					// The thumbnail becomes clickable, to offer deletion, only once it has loaded.
					imgUpload.setOnClickListener(ReplyActivity.this);
					btnSend.setBackgroundResource(getResources().getIdentifier("fg_buton_send_style", "drawable", getPackageName()));
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// Clears the shared path so the send check and later resumes treat the reply
					// as having no image.
					GlobalData.IMAGE_PATH_CAMERA = "";
				}

			});
		}
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == getResources().getIdentifier("btnSend", "id", getPackageName())){
			// Sends when there is text longer than initLength or an image path is set; otherwise
			// an error dialog is shown.
			if(edtContent.getText().toString().length() > initLength || !GlobalData.IMAGE_PATH_CAMERA.equals("")){
				
				// The post position is prefixed as a mention; position 5 with text "hi" gives "@5
				// hi".
				String threadEdit = "@"+postPosition + " " + edtContent.getText().toString();
				// The endpoint combines the base URL, app id, user id, post id and an
				// authentication query value from GlobalData.
				new NewReply(ReplyActivity.this,GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID + "/user/" + GlobalData.USER_ID + "/post/"+ postId +"/reply/?h=" + GlobalData.getAuthentication(),threadEdit,GlobalData.IMAGE_PATH_CAMERA).execute();
			}else showDialogError();
		}
		else if(v.getId() == getResources().getIdentifier("actionbar_menu", "id", getPackageName())){
			// The toolbar back button drops the image. It then either just finishes or opens
			// PostDetailActitity with this postId.
			GlobalData.IMAGE_PATH_CAMERA = "";
			if(fromPostDetailAct == false) finish();
			else{
				Intent i = new Intent(ReplyActivity.this,PostDetailActitity.class);
				i.putExtra("postId", postId);
				startActivity(i);
				finish();
			}
		}
		else if(v.getId() == getResources().getIdentifier("timeline_camera", "id", getPackageName())){
			Intent i = new Intent(ReplyActivity.this,GalleryActivity.class);	
			// Request code 0 is the one onActivityResult checks for the picked image.
			startActivityForResult(i,0);
		}
		else if(v.getId() == getResources().getIdentifier("imgUpload", "id", getPackageName())){
			showDialogDeleteImage();
		}
	}
	@Override
	public void onBackPressed(){
		// Unlike the toolbar button, the system back key returns result code 1 with the postId
		// instead of starting a new activity.
		GlobalData.IMAGE_PATH_CAMERA = "";
		if(fromPostDetailAct == false) finish();
		else{
			Intent i = new Intent();
			i.putExtra("postId", postId);
			setResult(1, i);
			finish();
		}
	}
	/**
	 * On success it clears the image and finishes. Result 2 carries the reply data when the post
	 * detail screen did not launch this one; result 1 carries the postId when it did.
	 */
	public void callbackAfterReply(boolean success,String result){
		if(success){
			GlobalData.IMAGE_PATH_CAMERA = "";
			if(fromPostDetailAct == false){
				Intent return_intent = new Intent();
				return_intent.putExtra("newReplyData", result);
				setResult(2,return_intent);
				finish();
			}			
			else{
				Intent i = new Intent();
				i.putExtra("postId", postId);
				setResult(1, i);
				finish();
			}
		}			
		else{
			// Posted to the UI thread so this callback can also be invoked from a background
			// thread.
			runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	Toast.makeText(getBaseContext(), getResources().getIdentifier("fg_retweet_post_error", "string", getPackageName()), 1000).show();
		        }
		    });
		}
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showDialogError(){
		AlertDialog.Builder builder ;			
		// API 11 and later pass a theme to the builder; older versions use the default
		// constructor.
		if(Build.VERSION.SDK_INT>=11) builder = new AlertDialog.Builder(this, 3);
		else builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getIdentifier("fg_txtError", "string", getPackageName()));
		builder.setMessage(getResources().getIdentifier("fg_post_not_empty", "string", getPackageName()));
		builder.setPositiveButton(getResources().getString(getResources().getIdentifier("fg_btnOK", "string", getPackageName())), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				dialog.dismiss();
			}
		});
		
		Dialog d = builder.create();
		d.show();
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showDialogDeleteImage(){
		AlertDialog.Builder builder ;			
		if(Build.VERSION.SDK_INT>=11) builder = new AlertDialog.Builder(this, 3);
		else builder = new AlertDialog.Builder(this);
		builder.setTitle(getApplication().getResources().getIdentifier("fg_post_delete_image", "string", getApplication().getPackageName()));
		builder.setPositiveButton(getResources().getString(getApplication().getResources().getIdentifier("fg_btnDelete", "string", getApplication().getPackageName())), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deleting clears the path, hides the preview and restores the margin without the
				// thumbnail width. The send button goes inactive if there is no text left.
				GlobalData.IMAGE_PATH_CAMERA = "";
				imgUpload.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
				layout.setMargins(dpToPx(20), dpToPx(15), dpToPx(10), 0);
		        edtContent.setLayoutParams(layout);
			    dialog.dismiss();
			    if(edtContent.getText().toString().length() <= initLength)
			    	btnSend.setBackgroundResource(getResources().getIdentifier("fg_upper_menu_send_button_inactive", "drawable", getPackageName()));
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
	public int dpToPx(int dp)
	{
	    DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
	    // Scales by the display density, e.g. density 2.0 turns 20dp into 40px.
	    int px = Math.round(dp * displayMetrics.density);       
	    return px;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick with no Intent throws here and is only printed, keeping the previous
		// path; an Intent without the extra sets the path to null.
		if(requestCode == 0){
			try{
				GlobalData.IMAGE_PATH_CAMERA = data.getStringExtra("img_choose");
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		// Ends the analytics tracking started in onStart.
		EasyTracker.getInstance(this).activityStop(this);
	}
}
