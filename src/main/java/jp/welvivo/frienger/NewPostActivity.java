/*
 * Runs the screen for writing a new post in a thread, with optional text of up to 255 characters
 * and an optional image chosen in GalleryActivity. The chosen image's path lives in the shared
 * GlobalData.IMAGE_PATH_CAMERA: onActivityResult stores it, and onResume (which Android runs after
 * onActivityResult) shows it as a thumbnail. Every exit path (back, menu, quit flag, deleted
 * image, successful post) resets that path to empty. Pressing send builds the create URL and hands
 * the text and path to NewPost, and callbackNewPost then finishes the screen or shows an error
 * toast.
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

import jp.welvivo.frienger.connect.NewPost;
import jp.welvivo.frienger.utils.Log;

@SuppressLint("ShowToast")
public class NewPostActivity extends Activity  implements View.OnClickListener{
	Button btnSend;
	EditText edtContent;
	ImageView btnBack;
    ImageView imgChoose;
	ImageButton btnImage;
	TextView txtThreadName;
	String thread_id = "";
	String thread_name = "";
	String img = "";
	Bitmap bitmap;
	/**
	 * Set from the "choose_iamge" extra; when true, the gallery opens as soon as the screen is
	 * first created.
	 */
	boolean fromChooseImage = false;
    /**
     * Written by onTextChanged and shown by afterTextChanged, which runs after it for the same
     * edit.
     */
    int characterLeft = 0;
    TextView txtCharacterLeft;
    ImageView imgUpload;
    int imgWidth = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        GlobalData.application = this;
        
        setContentView(getApplication().getResources().getIdentifier("fg_new_post_activity", "layout", getApplication().getPackageName()));

        // A saved state means the activity is being recreated. In that case the fields come from
        // the bundle written in onSaveInstanceState rather than from the intent.
        if(savedInstanceState != null)
		{
			thread_id = savedInstanceState.getString("thread_id");
			thread_name = savedInstanceState.getString("thread_name");
			GlobalData.IMAGE_PATH_CAMERA = savedInstanceState.getString("IMAGE_PATH_CAMERA");
			String content = savedInstanceState.getString("edtContent");

		    // The image loader is configured here only when it is not yet initialized, because
		    // onResume displays the thumbnail through the same ImageLoader singleton.
		    GlobalData.getDataInLowMemoryMode(this);
			
			String root = Environment.getExternalStorageDirectory().toString();
			File myDir = new File(root + "/Frienger/IMGCache");
			myDir.mkdirs();
	    	DisplayImageOptions options = new DisplayImageOptions.Builder()
	        .cacheOnDisc(true)
	        .cacheInMemory(true)
	        .bitmapConfig(Bitmap.Config.RGB_565)
	        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	        .showImageOnFail(getApplication().getResources().getIdentifier("defaultimage", "drawable", getApplication().getPackageName()))
	        .showImageForEmptyUri(getApplication().getResources().getIdentifier("defaultimage", "drawable", getApplication().getPackageName()))
	        .build();
	    	
	    	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
	        .threadPoolSize(3) 
	        .discCache(new UnlimitedDiscCache(myDir))
	        .discCacheExtraOptions(960, 960, null) //w x h size image
	        .memoryCache(new WeakMemoryCache())
	        .defaultDisplayImageOptions(options)
	        .build();
	    	
	    	if(!ImageLoader.getInstance().isInited())
	    		ImageLoader.getInstance().init(config);
    		
	    	initializeGUI();
	    	// A name under 10 characters is shown whole; otherwise its first 8 characters plus
	    	// "..." are shown, so a 12-character name becomes 11 characters.
	    	txtThreadName.setText(thread_name.length() < 10 ? thread_name : thread_name.substring(0, 8) + "...");
	    	
	    	//set data to controls retrieved from the saved instance
	    	edtContent.setText(content);
			// setText above already fired the watcher. The count is also written directly here,
			// e.g. 20 characters gives 235.
			txtCharacterLeft.setText(Integer.toString(255 - edtContent.getText().toString().length()));
		}
		else
		{
			// If the intent has no extras, the exception is only logged.
			try
			{
				Bundle receiveBundle = getIntent().getExtras();
				thread_id = receiveBundle.getString("thread_id");
				thread_name = receiveBundle.getString("thread_name");
				fromChooseImage = receiveBundle.getBoolean("choose_iamge", false);
			}
			catch (Exception e) 
			{
				Log.printLog(2, e.getMessage());
			}
			
			initializeGUI();
			
			// Same truncation rule as the restore branch: a 9-character name shows in full.
			if (thread_name.length() < 10)
	        	txtThreadName.setText(thread_name);
	        else
	        	txtThreadName.setText(thread_name.substring(0, 8) + "...");
			
			// Display Gallery Image Select Screen....
			if(fromChooseImage)
			{
				Intent i = new Intent(NewPostActivity.this, GalleryActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        // Uses request code 0, the only code onActivityResult handles.
		        startActivityForResult(i, 0);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	    super.onSaveInstanceState(savedInstanceState);
	 
	    // These four keys are exactly the ones onCreate reads back on recreation. The image path
	    // is saved because a recreated process may have lost GlobalData.
	    savedInstanceState.putString("thread_id", thread_id);
	    savedInstanceState.putString("thread_name", thread_name);
	    savedInstanceState.putString("IMAGE_PATH_CAMERA", GlobalData.IMAGE_PATH_CAMERA);
	    savedInstanceState.putString("edtContent", edtContent.getText().toString());
	}
	
	public void initializeGUI()
    {
    	edtContent = (EditText) findViewById(getResources().getIdentifier("edtContent", "id", getPackageName()));
    	btnSend = (Button) findViewById(getResources().getIdentifier("btnSend", "id", getPackageName()));
    	btnBack = (ImageView) findViewById(getResources().getIdentifier("actionbar_menu", "id", getPackageName()));
    	btnImage = (ImageButton) findViewById(getResources().getIdentifier("timeline_camera", "id", getPackageName()));
        imgChoose = (ImageView) findViewById(getResources().getIdentifier("imgChoose", "id", getPackageName()));
    	txtThreadName = (TextView) findViewById(getResources().getIdentifier("txtThreadName", "id", getPackageName()));
        txtCharacterLeft = (TextView) findViewById(getResources().getIdentifier("txtCharacterLeft", "id", getPackageName()));
        imgUpload = (ImageView) findViewById(getResources().getIdentifier("imgUpload", "id", getPackageName()));

        btnSend.setOnClickListener(this);
    	btnBack.setOnClickListener(this);
    	btnImage.setOnClickListener(this);
    	
    	// Keeps the counter and the send button style in step with the text.
    	edtContent.addTextChangedListener(new TextWatcher(){
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	
            	// With text present the button always looks active. With the text emptied it turns
            	// inactive only if no image path is set, so an image alone still counts as
            	// sendable content.
            	if(s.length() > 0)
            	{
                    characterLeft = (255 - s.length());
                    btnSend.setBackgroundResource(getResources().getIdentifier("fg_buton_send_style", "drawable", getPackageName()));
            	}
            	else
            	{
            		// Empty text gives the full 255.
            		characterLeft = 255;
            		if( (GlobalData.IMAGE_PATH_CAMERA == null) || GlobalData.IMAGE_PATH_CAMERA.equals(""))
                    {
                        btnSend.setBackgroundResource(getResources().getIdentifier("fg_upper_menu_send_button_inactive", "drawable", getPackageName()));
                    }
            	}
            }
            public void afterTextChanged(Editable s) {  
            	txtCharacterLeft.setText("" + characterLeft); 
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
         });
    }

	@Override
	public void onResume() {
		Log.printLog(2, "IMAG PATH=" + GlobalData.IMAGE_PATH_CAMERA);
		super.onResume();
		
		// When the quit flag is set, the path is cleared before finish(), so the image block below
		// is skipped.
		if(GlobalData.isQuit)
		{
			GlobalData.IMAGE_PATH_CAMERA = "";
			finish();
		}
		
		// A non-empty path, usually just stored by onActivityResult, is loaded from local storage
		// with its EXIF orientation applied.
		if(((GlobalData.IMAGE_PATH_CAMERA != null) && !GlobalData.IMAGE_PATH_CAMERA.equals("")))
		{
	    	imgUpload.setVisibility(View.VISIBLE);
	    	
			DisplayImageOptions options = new DisplayImageOptions.Builder()
	        .cacheOnDisc(true)
	        .bitmapConfig(Bitmap.Config.RGB_565)
	        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	        .considerExifParams(true)
	        .build();
			
			ImageLoader.getInstance().displayImage("file://" + GlobalData.IMAGE_PATH_CAMERA, imgUpload, options, 
					new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view)
						{}
						
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason)
						{
							// Clearing the path keeps a broken image from being sent and stops
							// later resumes from retrying it.
							GlobalData.IMAGE_PATH_CAMERA = "";
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
						{
							RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
							// Shifts the text field to the right of the thumbnail. For example, a
							// 200px-wide image at density 2.0 gives a left margin of 200 + 40 =
							// 240px.
							layoutParams.setMargins(view.getWidth() + dpToPx(20), dpToPx(15), dpToPx(10), 0);
                            edtContent.setLayoutParams(layoutParams);
                            
                            Log.printLog(2, "WIDTH=" + view.getWidth() + "HEIGHT=" + view.getHeight() + " " + imageUri);
				            
                            // tapping the image offers to remove it
							imgUpload.setOnClickListener(NewPostActivity.this);

							// change button send
							btnSend.setBackgroundResource(getResources().getIdentifier("fg_buton_send_style", "drawable", getPackageName()));
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) 
						{}
					});

		}
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) 
	{
    	super.onWindowFocusChanged(hasFocus);
    	// A view's width is known only after layout, so it is read when the window focus changes
    	// rather than in onCreate.
    	imgWidth = imgUpload.getWidth();
    }
	
	@Override
    public void onStart() 
	{
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }
	
	@Override
	public void onBackPressed()
	{
		// Clears the shared path so a later new-post screen does not start with this image.
		GlobalData.IMAGE_PATH_CAMERA = "";
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) 
	{
		int v_id = v.getId();
        // The view ids are resolved by name here in the same way initializeGUI found the views,
        // and the branches are matched in order.
        if(v_id == getApplication().getResources().getIdentifier("btnSend", "id", getApplication().getPackageName()))
        {
			Log.printLog(2, "img : " + GlobalData.IMAGE_PATH_CAMERA);
			// Sending is refused only when both the text and the image path are empty; either one
			// on its own is enough.
			if( (edtContent.getText().toString().length() <= 0) && ((GlobalData.IMAGE_PATH_CAMERA == null) || GlobalData.IMAGE_PATH_CAMERA.equals("")) )
			{
				// show error dialog
        		showDialogError();
			}
			else
			{
				String base64 = GlobalData.getAuthentication();
				// The URL combines the app id, user id and this thread's id, and passes the
				// authentication string as the h query parameter. The text and the image path
				// (possibly empty) are sent with it.
				new NewPost(this, GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID + "/user/" + 
					GlobalData.USER_ID + "/post/" + thread_id + "/create/?h=" + base64,
					edtContent.getText().toString(), GlobalData.IMAGE_PATH_CAMERA).execute();
			}
		} 
        else 
        	if(v_id == getApplication().getResources().getIdentifier("actionbar_menu", "id", getApplication().getPackageName()))
	        {
        		GlobalData.IMAGE_PATH_CAMERA = "";
				finish();
			} 
        	else 
        		if(v_id == getApplication().getResources().getIdentifier("timeline_camera", "id", getApplication().getPackageName()))
		        {	
        			Intent i = new Intent(NewPostActivity.this, GalleryActivity.class);
			        startActivityForResult(i, 0);
        		}
        		else
        			if(v_id == getResources().getIdentifier("imgUpload", "id", getPackageName()))
        			{
        				showDialogDeleteImage();
        			}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showDialogDeleteImage() 
	{
		AlertDialog.Builder builder;
		// The Holo light dialog theme exists only from Honeycomb on; older systems fall back to
		// the default builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		} 
		else 
		{
			builder = new AlertDialog.Builder(this);
		}
		builder.setTitle(getApplication().getResources().getIdentifier("fg_post_delete_image", "string", getApplication().getPackageName()));
        builder.setPositiveButton(getResources().getString(getApplication().getResources().getIdentifier("fg_btnDelete", "string", getApplication().getPackageName())),new DialogInterface.OnClickListener() 
			{
		           public void onClick(DialogInterface dialog, int which) 
		           {
		        	   // Deleting clears the path and restores the 20dp left margin, which undoes
		        	   // the thumbnail shift applied in onLoadingComplete.
		        	   GlobalData.IMAGE_PATH_CAMERA = "";
		        	   imgUpload.setVisibility(View.INVISIBLE);
		        	   RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		        	   layoutParams.setMargins(dpToPx(20), dpToPx(15), dpToPx(10), 0);
		        	   edtContent.setLayoutParams(layoutParams);
		        	   
		            	dialog.dismiss();
		            	// The button goes inactive only when no text remains, which matches the
		            	// watcher's rule.
		            	if(!(edtContent.getText().toString().length() > 0))
		            		btnSend.setBackgroundResource(getResources().getIdentifier("fg_upper_menu_send_button_inactive", "drawable", getPackageName()));
		           }
		      });
		builder.setNegativeButton(getResources().getString(getApplication().getResources().getIdentifier("fg_btnCancel", "string", getApplication().getPackageName())), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.dismiss();
			}
		});
		Dialog d = builder.create();
		d.show();
	}
	
	/**
	 * Shown when send is pressed with neither text nor an image.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showDialogError() 
	{
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        {
            builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        } 
        else 
        {
            builder = new AlertDialog.Builder(this);            
        }
        builder.setTitle(getApplication().getResources().getIdentifier("fg_txtError", "string", getApplication().getPackageName()));
        builder.setMessage(getApplication().getResources().getIdentifier("fg_post_not_empty", "string", getApplication().getPackageName()));

        builder.setPositiveButton(getResources().getString(getApplication().getResources().getIdentifier("fg_btnOK", "string", getApplication().getPackageName())),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {     
                dialog.dismiss();
            }
        });
        Dialog d = builder.create();
        d.show();
	}
	
	/**
	 * A true returnValue clears the image path and returns result to the caller under the
	 * "newPostData" extra. A false one leaves the screen open with all its content so the user can
	 * retry.
	 */
	public void callbackNewPost(boolean returnValue ,String result)
    {
		if(returnValue)
	    {
			// Reset image path
			GlobalData.IMAGE_PATH_CAMERA = "";
			
			Intent return_intent = new Intent();
			return_intent.putExtra("newPostData", result);
			setResult(1, return_intent); // OK						
			finish();
	    }
		else
		{			
			// The toast is posted to the UI thread, so this branch works whichever thread calls
			// the method.
			runOnUiThread(new Runnable() 
            {
        			@Override
        			public void run()
        			{
        				Toast toast_success = Toast.makeText(NewPostActivity.this, getApplication().getResources().getIdentifier("fg_create_post_error", "string", getApplication().getPackageName()), 1000);
        				toast_success.show();	
        			}
        	});
    	}
	}
	
	// Converts density independent pixels to device pixels.
	public int dpToPx(int dp)
	{		
	    DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();      
	    // Scales by the display density, e.g. density 2.0 turns 20dp into 40px.
	    int px = Math.round(dp * displayMetrics.density);  
	    return px;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// The quit flag ends the screen and clears the path. Control still continues into the
    	// switch below, but finish() makes the screen close anyway.
    	if(GlobalData.isQuit)
		{
    		GlobalData.IMAGE_PATH_CAMERA = "";
			finish();
		}
        switch (requestCode) 
        {
            case 0:
			{
            	try
            	{
            		// A cancelled gallery can return null data. The resulting exception is caught
            		// and the previous path stays unchanged.
            		GlobalData.IMAGE_PATH_CAMERA = data.getStringExtra("img_choose");
        		}
				catch (Exception e)
				{
					e.printStackTrace();
				}
            break;
			}
        }
    }

	@Override
	public void onStop() 
	{
	    super.onStop();
	    // Pairs with activityStart in onStart so analytics sees the matching start and stop for
	    // this screen.
	    EasyTracker.getInstance(this).activityStop(this);
	}
}
