/*
 * Sets up Parse push behind static calls. Init reads the application and client IDs from the
 * manifest meta-data, and also the channel when none is passed. It then initializes Parse,
 * subscribes to the channel and saves the installation. Init also stores the activity that
 * RegisterChannel and UnRegisterChannel need, so it must be called first. If anything in Init
 * throws, it retries once through ParseProxyActivity.
 */
package jp.welvivo.pushnotification;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.PushService;

public class ParseManager {
	/*
	 * Manager Parse
	 */
	public static boolean DEBUG = false;
	private static final String TAG = "GWParseManager";
	/**
	 * Set at the start of Init even if Init then fails. The channel methods do nothing while it is
	 * null.
	 */
	private static Activity activity = null;
	/*
	 * Init parse
	 */
	public static void Init(Activity mainactivity, String channel) {
		String thisChannel  = channel;
		try{
			activity = mainactivity;
			if(DEBUG) Log.i(TAG, "Start Init...");
			
			String appID = null, clientID = null;
			
			ApplicationInfo ai;
			// An app with no meta-data gives a null metaData; the resulting exception leads to the
			// retry path below.
			ai = mainactivity.getPackageManager().getApplicationInfo(mainactivity.getPackageName(), PackageManager.GET_META_DATA);
			appID = ai.metaData.getString("ParseApplicationID");
			clientID = ai.metaData.getString("ParseClientID");
		    if(thisChannel == null)
		    {
		    	//Get chanel from manifest file
		    	thisChannel = ai.metaData.getString("Chanel");
		    }
		    
		    if(DEBUG) Log.i(TAG, "application ID: " + appID);
		    if(DEBUG) Log.i(TAG, "client ID: " + clientID);
		    if(DEBUG) Log.i(TAG, "channel: " + thisChannel);
		    
			  Parse.setLogLevel(Parse.LOG_LEVEL_VERBOSE);
			  Parse.initialize(mainactivity, appID, clientID);
			  ParseUser.enableAutomaticUser();
			  ParseACL defaultACL = new ParseACL();
			  defaultACL.setPublicReadAccess(true);
			  ParseACL.setDefaultACL(defaultACL, true);
			  // With no channel from the caller or the manifest, the subscription uses an empty
			  // channel name.
			  if(thisChannel == null)
			  {
				  PushService.subscribe(mainactivity, "", mainactivity.getClass());
			  }else{
				  PushService.subscribe(mainactivity, thisChannel, mainactivity.getClass());
			  }
			  // Pushes open the calling activity's class by default.
			  PushService.setDefaultPushCallback(mainactivity, mainactivity.getClass());
			  // The save runs in the background, so a failure while saving never reaches this
			  // catch.
			  ParseInstallation.getCurrentInstallation().saveInBackground();
		}catch(Exception e){
			// On failure, the caller's original channel argument, not the one read from the
			// manifest, is handed to ParseProxyActivity, which calls Init again from its own
			// context, once: a failure there does not start another proxy.
			if(mainactivity != null && !(mainactivity instanceof ParseProxyActivity)){
				Log.d(TAG, "Start parse proxy activity");
				Intent i = new Intent(mainactivity, ParseProxyActivity.class);
				i.putExtra("channel", channel);
				mainactivity.startActivity(i);
			}else{
				Log.d(TAG, "Cannot register parse");
			}
		}
	}
	
	public static void RegisterChannel(String thisChannel){
		if(activity != null)
		{
			PushService.subscribe(activity, thisChannel, activity.getClass());
			if(DEBUG) Log.i(TAG, "register channel: " + thisChannel);
		}else{
			if(DEBUG) Log.d(TAG, "Activity null... First call this plugin, you should call Init function");
		}
	}
	
	public static void UnRegisterChannel(String channel){
		if(activity != null)
		{
			PushService.unsubscribe(activity, channel);
			if(DEBUG) Log.i(TAG, "unregister channel: " + channel);
		}else{
			if(DEBUG) Log.d(TAG, "Activity null... First call this plugin, you should call Init function");
		}
	}
	
	public static void SetDebug(boolean isDebug)
	{
		DEBUG = isDebug;
		if(DEBUG) Log.i(TAG, "Debug is " + DEBUG);
	}
}
