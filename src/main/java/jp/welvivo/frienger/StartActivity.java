/*
 * The launch screen that bootstraps the app. onCreate forces the UI language to English or
 * Japanese, copies the launch intent's extras into the static GlobalData fields, decides whether
 * this is a first run, sets up the shared ImageLoader with an external-storage disk cache, and
 * then starts GetSettingFile. The callbacks below, which the inline comments tie to the connect
 * tasks, continue the chain: setting file, then Login, then an optional UpdateGameInfo, then
 * HomeActivity, or ErrorActivity if login fails. GlobalData and SharedPreferences carry all state
 * between these steps.
 */
package jp.welvivo.frienger;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.Locale;

import jp.welvivo.frienger.connect.GetSettingFile;
import jp.welvivo.frienger.connect.Login;
import jp.welvivo.frienger.connect.UpdateGameInfo;
import jp.welvivo.frienger.utils.Log;

@SuppressLint("ShowToast")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class StartActivity extends Activity {
	/**
	 * Set in onCreate: true when the device uuid changed or no user_id is stored under
	 * SETTING_KEY.
	 */
	boolean firstTime = false;
	/**
	 * True when the incoming uuid differs from the stored one; this also forces firstTime to true.
	 */
	boolean isDataTransfer = false;
	
	/**
	 * Every branch ends by starting Login. On failure it first falls back on the "api" base URL
	 * saved in preferences: if none is saved, it stores GlobalData.BASE_URL as that value;
	 * otherwise it restores BASE_URL and USER_ID from preferences.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void callbackAfterGetSettingFile(boolean isOK){//use for connect.GetSettingFile
		if(isOK){
			// executeOnExecutor only exists from API 11, and there plain execute() runs tasks one
			// at a time, so the thread pool lets this task run in parallel; older devices use
			// execute().
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
				new Login(StartActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "Test");
			}else{
				new Login(StartActivity.this).execute();
			}
		}else{	
			SharedPreferences preference = getSharedPreferences(GlobalData.SETTING_KEY, MODE_PRIVATE);
			String baseURL = preference.getString("api", "");	
			if(baseURL.equals("")){
				// First Time in the device => Use default baseURL and call login api
				preference.edit().putString("api", GlobalData.BASE_URL).commit();

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
					new Login(StartActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "Test");
				}else{
					new Login(StartActivity.this).execute();
				}
			}else{
				// Not First Time in the device => Use saved baseURL => call Login
				GlobalData.BASE_URL = baseURL;
				GlobalData.USER_ID  = preference.getString("user_id", "");
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
					new Login(StartActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "Test");
				}else{
					new Login(StartActivity.this).execute();
				}
			}
		}
	}

	/**
	 * When the user exists, UPDATE_GAME (set in onCreate from the extras count) chooses between
	 * running UpdateGameInfo and going straight to HomeActivity. Otherwise a toast is shown and
	 * ErrorActivity opens. Each path that changes screen calls finish() so Back does not return
	 * here.
	 */
	public void callbackAfterLogin(boolean isUserExistInThisDevice){//use for connect.Login
		if(isUserExistInThisDevice){
			if(GlobalData.UPDATE_GAME){
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
					new UpdateGameInfo(StartActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "Test");
				}else{
					new UpdateGameInfo(StartActivity.this).execute();
				}
			}
			else{
				Intent intent = new Intent(StartActivity.this, HomeActivity.class);
				startActivity(intent);
				finish();
			}
		}
		else{
			// The message resource is looked up by name through getIdentifier rather than a
			// generated R constant.
			Toast toast = Toast.makeText(this, (getApplication().getResources().getIdentifier("fg_login_fail_toast", "string", getApplication().getPackageName())), 1000);
			toast.show();
			
			Intent intent = new Intent(StartActivity.this, ErrorActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * The final step after a game update; it replaces this screen with HomeActivity.
	 */
	public void callbackAfterUpdateGameInfo(){//use for connect.UpdateGameInfo
		Intent intent = new Intent(StartActivity.this, HomeActivity.class);
		startActivity(intent);
		finish();
	}
	
    @Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getApplication().getResources().getIdentifier("fg_startactivity_layout", "layout", getApplication().getPackageName()));
		
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenHeightPixels = metrics.heightPixels;
		int screenWidthPixels = metrics.widthPixels;
		
		Log.printLog(2, "is low memory in start: " + GlobalData.IS_LOW_MEMORY + ";" + screenWidthPixels + "," + screenHeightPixels);		
		// Stores this activity in a static field so that other code can reach a Context.
		GlobalData.application = StartActivity.this;
		
		// Resets the global status flags on every launch so that flags left from an earlier run in
		// the same process do not carry over.
		GlobalData.IS_MAINTAINCE    = false;
		GlobalData.LOST_CONNECTION  = false;
		GlobalData.isQuit = false;
		GlobalData.isRunning = true;
		GlobalData.ISBLOCKED = false;
		
		String languague = Locale.getDefault().getLanguage();
		Log.printLog(2,"system language :" + languague);
		// Any language other than "en" or "ja" falls back to English, e.g. "fr" becomes "en".
		if(!languague.equals("en") && !languague.equals("ja")){
			languague = "en";
		}
		Locale locale = new Locale(languague);
		Locale.setDefault(locale);
		Configuration localeConfig = new Configuration();
		localeConfig.locale = locale;
		// Pushes the chosen locale into the base context's resources so that later string lookups
		// use it.
		getBaseContext().getResources().updateConfiguration(localeConfig, getBaseContext().getResources().getDisplayMetrics());
		GlobalData.LANGUAGE = languague;
		
		// getExtras() returns null when the intent carries no extras. The resulting exception is
		// caught and printed, and the GlobalData fields after the failing line keep their earlier
		// values.
		try{
			Bundle extras = getIntent().getExtras();	
			GlobalData.UPDATE_GAME = false;
			GlobalData.ParamsValue.clear();
			// More than five extras marks a game update, e.g. six keys sets UPDATE_GAME, which
			// later makes callbackAfterLogin run UpdateGameInfo.
			if(extras.size()>5){					
				GlobalData.UPDATE_GAME = true;					
			}
			
			if(extras.containsKey("app_id")){
				GlobalData.APP_ID = extras.getString("app_id");
			}
			
			GlobalData.UUID = extras.getString("uuid");
			GlobalData.OS = extras.getString("os");
			
			if(extras.containsKey("app_secret_key")){
				GlobalData.APP_SECRET_KEY = extras.getString("app_secret_key");
			}
			
			GlobalData.USER_NAME = extras.getString("userName");
			
			SharedPreferences preferences = getSharedPreferences(GlobalData.LOW_MEMORY, MODE_PRIVATE);		
			preferences.edit().putString("app_id", GlobalData.APP_ID).commit();
			preferences.edit().putString("app_secret_key", GlobalData.APP_SECRET_KEY).commit();
			
			// On a first install the stored uuid defaults to "", so any incoming uuid differs and
			// stored data is reset.
			if(!GlobalData.UUID.equals(preferences.getString("uuid", ""))){
				isDataTransfer = true;
				
				// different device id than the stored one: reset stored data.
				GlobalData.resetAllData(StartActivity.this);
			}
			
			// Saved after the comparison and reset, so the next launch compares against this
			// value.
			preferences.edit().putString("uuid", GlobalData.UUID).commit();
		    preferences.edit().putString("userDeviceId", GlobalData.USER_DEVICE_ID).commit();
		    
			// "updateGame" lists the names of further extras; their string values are appended to
			// ParamsValue in the same order, and ParamsValue was cleared above.
			GlobalData.arr = extras.getStringArrayList("updateGame");
			for(int i = 0; i < GlobalData.arr.size(); i ++){
				GlobalData.ParamsValue.add(extras.getString(GlobalData.arr.get(i)));
			}
		}
	    catch(Exception e){
	    	e.printStackTrace();
	    }
				
		//get data from low memory.
		if(GlobalData.IS_LOW_MEMORY){
			Log.printLog(2, "in low memory mode");
			GlobalData.getDataInLowMemoryMode(StartActivity.this);
		}
		
		SharedPreferences preferences = getSharedPreferences(GlobalData.SETTING_KEY, MODE_PRIVATE);
		// A transferred device counts as a first run even when a user_id is stored.
		if(!isDataTransfer && !preferences.getString("user_id", "").equals("")){
			// user already known on this device
			firstTime = false;
		}
		else{
			firstTime = true; 
		}
		
		String path =   Environment.getExternalStorageDirectory().toString(); 
		
		// mkdirs() creates missing parent folders and does nothing if the folder already exists.
		File Dir = new File(path + "/Frienger/IMGCache");
		Dir.mkdirs();

		// RGB_565 uses 2 bytes per pixel instead of 4, which halves bitmap memory at the cost of
		// alpha.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		 		.cacheOnDisk(true)
		 		.cacheInMemory(true)		 		
		 		.bitmapConfig(Bitmap.Config.RGB_565)
		 		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		 		.showImageOnFail((getApplication().getResources().getIdentifier("defaultimage", "drawable", getApplication().getPackageName())))
		 		.showImageForEmptyUri((getApplication().getResources().getIdentifier("defaultimage", "drawable", getApplication().getPackageName())))
		 		.build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(StartActivity.this)
	        .threadPoolSize(3)
	        .diskCache(new UnlimitedDiscCache(Dir))
	        .diskCacheExtraOptions(960, 960, null)
	        .memoryCache(new WeakMemoryCache())
	        .defaultDisplayImageOptions(defaultOptions)
	        .build();
		
		// ImageLoader is a process-wide singleton, so only the first launch's configuration takes
		// effect.
		if(!ImageLoader.getInstance().isInited()){
			ImageLoader.getInstance().init(config);
		}
		
		Log.printLog(2, "dir: " + Dir + ";config: " + config);
		
		// Starts the async chain; the steps continue in the callback methods above.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			new GetSettingFile(StartActivity.this, GlobalData.CONFIG_FILE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "Test");
		}else{
			new GetSettingFile(StartActivity.this, GlobalData.CONFIG_FILE).execute();
		}
		
		Log.printLog(2, "done loading");
    }
    
    @Override
	public void onResume() {
    	Log.printLog(2, "is low memory in onresume: " + GlobalData.IS_LOW_MEMORY);
    	// Restores the credentials and user id saved under LOW_MEMORY, then clears the flag so
    	// this happens only once.
    	if(GlobalData.IS_LOW_MEMORY){
			Log.printLog(2, "in low memory mode");

			SharedPreferences preferences = getSharedPreferences(GlobalData.LOW_MEMORY, MODE_PRIVATE);
			GlobalData.APP_ID = preferences.getString("app_id", "");
			GlobalData.APP_SECRET_KEY = preferences.getString("app_secret_key", "");

			GlobalData.USER_ID = preferences.getString("user_id", "");
			GlobalData.IS_LOW_MEMORY = false;
		}
    	
    	// When a quit was requested elsewhere, this screen closes as soon as it returns to the
    	// foreground.
    	if(GlobalData.isQuit){
    		finish();
    	}   
    	
		super.onResume();
	}
    
    @Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Marks the app as not in the foreground once this screen stops.
		GlobalData.isRunning = false;
		EasyTracker.getInstance(this).activityStop(this);
	}
}
