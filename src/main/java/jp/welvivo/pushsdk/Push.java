/*
 * Drives push registration. It checks Google Play Services, gets a GCM registration id (reusing
 * the stored one while the app version matches) and posts the uuid, id and device language to a
 * register URL. Init does this directly; InitWithSettings first fetches the register URL from a
 * settings endpoint on a background task and then calls Init. State lives in static fields and in
 * StoreData, whose saves need mActivity, so the Set methods store nothing until Init or
 * InitWithSettings has run.
 */
package jp.welvivo.pushsdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Push {
	public static final String mSenderID = "YOUR_GCM_SENDER_ID";
	private static GoogleCloudMessaging mGCM = null;
	/**
	 * Empty means no usable id; getRegistrationId returns empty on any miss, and callers test for
	 * that.
	 */
	private static String mRegId = "";
	public final static String 	PROPERTY_REG_ID 				= "registration_id";
	private static final String PROPERTY_APP_VERSION 			= "appVersion";
	public static final String  PROPERTY_UUID 					= "uuid";
	private final static int 	PLAY_SERVICES_RESOLUTION_REQUEST 	= 9000;
	/**
	 * Current register endpoint; Init, both downloadRegistrationSettings overloads and
	 * RegisterPush write it, and sendRegistrationIdToBackend posts to it.
	 */
	private static String mRegisterURL = "";
	public static final String EXTRA_MESSAGE = "message";
	public static final String DEFAULT_OPEN_ACTIVITY = "DEFAULT_OPEN_ACTIVITY";
	public static final String PACKAGE_NAME = "PACKAGE_NAME";
	public static final String SETTING_AUTO_CANCEL = "SETTING_AUTO_CANCEL";
	public static final String SETTING_SHOW_NOTIF = "SETTING_SHOW_NOTIF";
	public static final String SETTING_SHOW_POPUP = "SETTING_SHOW_POPUP";
	public static final String CALLBACK_CLASS = "callback_class";
	/**
	 * Read by every static method here and through getActivity by StoreData.save, which logs and
	 * does nothing while this is null.
	 */
	private static Activity mActivity = null;
	
	/**
	 * 
	 * DEFAULT CALLBACK IS jp.welvivo.pushsdk.SimpleCallback
	 * 
	 * @param act
	 * @param uuid
	 * @param registerURL
	 */
	public static void Init(Activity act, String uuid, String registerURL) {
		Init(act, uuid, registerURL, "jp.welvivo.pushsdk.SimpleCallback");
	}
	
	/**
	 * 
	 * @param act
	 * @param uuid
	 * @param registerURL
	 * @param callbackClass
	 */
	public static void Init(Activity act, String uuid, String registerURL, String callbackClass) {
		if (act == null) {
			Log.log("Activity is required");
			return;
		}
		// Set first because each StoreData.save below goes through getActivity.
		mActivity = act;
		
		StoreData.save(PACKAGE_NAME, act.getPackageName());
		// A null callback class leaves any previously stored class in place.
		if (callbackClass != null) {
			Log.log("callback class: " + callbackClass);
			StoreData.save(CALLBACK_CLASS, callbackClass);
		}
		
		// Only an empty string returns here; a null registerURL passes this check.
		if ("".equals(registerURL)) {
			Log.log("Need a register URL");
			return;
		}
		// Saved so downloadRegistrationSettings can fall back to it when a settings fetch fails.
		mRegisterURL = registerURL;
		StoreData.save("REGISTER_URL", mRegisterURL);
		
		// Returning here, like the two checks above, also skips the SetAutoCancel(true) at the
		// end.
		if (uuid == null) {
			Log.log("uuid is required!");
			return;
		}
		StoreData.save(PROPERTY_UUID, uuid);
		
		if (checkGooglePlayServices()) {
			mGCM = GoogleCloudMessaging.getInstance(mActivity);
			mRegId = getRegistrationId(mActivity);
			
			// With no valid stored id, Register starts a fresh GCM registration, which also posts
			// to the backend; otherwise the known id is re-posted on a new thread, keeping the
			// blocking HTTP post off the calling thread.
			if ("".equalsIgnoreCase(mRegId)) {
				Register();
			} else {
				new Thread(new Runnable() {
					public void run() {
						sendRegistrationIdToBackend();
					}
				}).start();
			}
		}
		else {
			Log.log("No valid Google Play Services APK found.");
		}
		
		// Any Init that gets this far turns auto-cancel back on, overriding an earlier
		// SetAutoCancel(false).
		SetAutoCancel(true);
	}
	
	/**
	 * 
	 * DEFAULT CALLBACK IS jp.welvivo.pushsdk.SimpleCallback
	 * 
	 * @param act
	 * @param uuid
	 * @param downloadURL
	 */
	public static void InitWithSettings(Activity act, String uuid, String downloadURL) {
		mActivity = act;
		// Runs on an AsyncTask because the settings download is a blocking HTTP GET; Init is then
		// called from that worker thread.
		new RegisterPush(act, uuid, downloadURL).execute();
	}
	/**
	 * @param act
	 * @param uuid
	 * @param downloadURL
	 * @param registerURL
	 */
	public static void InitWithSettings(Activity act, String uuid, String downloadURL, String registerURL) {
		mActivity = act;
		new RegisterPush(act, uuid, downloadURL, registerURL).execute();
	}
	
	/**
	 * Register to GCM server
	 */
	public static void Register() {
		mGCM = GoogleCloudMessaging.getInstance(mActivity);
		mRegId = getRegistrationId(mActivity);
		
		// Registers only when getRegistrationId finds no valid id; registerInBackground saves the
		// new one.
		if ("".equalsIgnoreCase(mRegId)) {
			registerInBackground();
		}
	}
	
	/**
	 * Set automatically cancel notification when click.
	 * Default is TRUE
	 * 
	 * @param autocancel
	 */
	public static void SetAutoCancel(boolean autocancel) {
		StoreData.save(SETTING_AUTO_CANCEL, autocancel);
	}
	
	/**
	 * Set default activity will open when click notification
	 * 
	 * @param c
	 */
	public static void SetOpenDefaultActivity(Class<? extends Activity> c) {
		
		// Stores package name plus simple name, which Presentation passes to Class.forName to
		// build the tap intent.
		StoreData.save(DEFAULT_OPEN_ACTIVITY, c.getPackage().getName() + "." + c.getSimpleName());
	}
	
	/**
	 * Set showing notification when receive a message
	 * 
	 * @param show
	 */
	public static void SetShowNotif(boolean show) {
		StoreData.save(SETTING_SHOW_NOTIF, show);
	}
	
	/**
	 * Set popup a notification dialog
	 * Default is FALSE
	 * 
	 * @param show
	 */
	public static void SetShowPopup(boolean show) {
		StoreData.save(SETTING_SHOW_POPUP, show);
	}
	
	/**
	 * Check device valid or not
	 * @return
	 */
	public static boolean checkGooglePlayServices() {
		// Reads mActivity, so it must be set first; the recoverable-error dialog is posted to the
		// UI thread because this can run from RegisterPush's worker thread.
		final int iCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
		
		if (iCode != ConnectionResult.SUCCESS) {
			if(GooglePlayServicesUtil.isUserRecoverableError(iCode)) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						GooglePlayServicesUtil.getErrorDialog(iCode, mActivity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
					}
				});
			} else {
				Log.log("This device is not supported.");
			}
			// Any non-success code, recoverable or not, returns false, and Init then skips
			// registration.
			return false;
		}
		return true;
	}

	/**
	 * Check device valid or not
	 * @param act
	 * @return
	 */
	public static boolean checkGooglePlayServices(Activity act) {
		mActivity = act;
		return checkGooglePlayServices();
	}
	
	/* ################################################################################
	 * FOR REGISTER SERVER
	 ######################################################################## */
	
	
	public static void downloadRegistrationSettings(String downloadURL) {
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(downloadURL);
		
        try {
            HttpResponse responseGet = client.execute(get);
            
            // Any status other than 200 keeps the last saved register URL instead of a downloaded
            // one.
            if (responseGet.getStatusLine().getStatusCode() != 200) {
            	Log.log("not found settings.");
            	mRegisterURL = StoreData.getString("REGISTER_URL");
            	return;
            }

            HttpEntity resEntityGet = responseGet.getEntity();  
            InputStream in = resEntityGet.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            String  line = null;
            while ((line = reader.readLine()) != null) {
              sb.append(line);
            }
            
            Log.log(sb.toString());
            
            JSONObject jsonObj = new JSONObject(sb.toString());
            Log.log(jsonObj.getString("url"));
            
            // The body must be a JSON object with a url field, and /android is appended to it: a
            // url value of base becomes base/android.
            mRegisterURL = jsonObj.getString("url") + "/android";
            StoreData.save("REGISTER_URL", jsonObj.getString("url") + "/android");
        } catch (Exception e) {
        	Log.log(e);
        	// Network, read or JSON errors also fall back to the stored register URL, which is
        	// null if none was ever saved.
        	mRegisterURL = StoreData.getString("REGISTER_URL");
        }
	}
	
	/**
	 * Saves the caller's URL first, so a failed download falls back to it rather than to an older
	 * value.
	 */
	public static void downloadRegistrationSettings(String url, String registerURL) {
		Log.log(registerURL);
		Log.log("---------->>>>>>>>>>>");
		StoreData.save("REGISTER_URL", registerURL);
		Log.log(StoreData.getString("REGISTER_URL"));
		mRegisterURL = registerURL;
		downloadRegistrationSettings(url);
	}
	
	public static Activity getActivity() throws Exception {
		if (mActivity != null) {
			return mActivity;
		}
		throw new Exception("You must call Init function first!");
	}
	
	private static String getRegistrationId(Context context) {
		String prefs = null;
		
		try {
			StoreData.mContext = context;
			prefs = StoreData.getString(PROPERTY_REG_ID);
			// A missing key yields null, not empty, so it passes this test; the version check
			// below then returns empty unless the stored version matches.
			if ("".equalsIgnoreCase(prefs)) {
				return "";
			}
			
			int registeredVersion = StoreData.getInt(PROPERTY_APP_VERSION);
			int currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			
			// Returning empty after a version change forces a new GCM registration once the app is
			// updated.
			if (registeredVersion != currentVersion) {
				return "";
			}
		} catch (Exception e) {
			Log.log(e);
			return "";
		} 
		
		return prefs;
	}
	
	private static void registerInBackground() {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				String msg = "";
				try {
					if (mGCM == null) {
						mGCM = GoogleCloudMessaging.getInstance(mActivity);
					}
					
					// A blocking call, run here inside doInBackground; an IOException skips both
					// the backend post and saving the id.
					mRegId = mGCM.register(mSenderID);
					msg = "Device registered, registration ID=" + mRegId;
					Log.log(msg);
					// Posting happens before saving, and post failures are caught inside
					// sendRegistrationIdToBackend, so the id is saved even when the post fails.
					sendRegistrationIdToBackend();
					
					StoreData.save(PROPERTY_REG_ID, mRegId);
				} catch (IOException e) {
					Log.log(e);
				}
				
				return msg;
			}
			
			@Override
			protected void onPostExecute(Object msg) {
				super.onPostExecute(msg);
			}
		}.execute(null, null, null);
	}
	
	private static void sendRegistrationIdToBackend() {
		Log.log("Send Registration Id");
		
		HttpClient client = new DefaultHttpClient();
		HttpPost post;
		
		Log.log(mRegisterURL);
		post = new HttpPost(mRegisterURL);

		try {
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
			
			// Throws if mActivity is null, and the catch below then skips the post.
			StoreData.mContext = Push.getActivity();
			
			nameValuePair.add(new BasicNameValuePair(PROPERTY_UUID, StoreData.getString(PROPERTY_UUID)));
			nameValuePair.add(new BasicNameValuePair("reg_id", mRegId));
			// Sends the default locale's language, for example ja for a Japanese locale.
			String lang = Locale.getDefault().getLanguage();
			
			if (lang == null) {
				lang = "en";
			}
			
			nameValuePair.add(new BasicNameValuePair("lang", lang));
			
			Log.log("Languague: " + lang);
			
			post.setEntity(new UrlEncodedFormEntity(nameValuePair));
			
			//Response from the server
			HttpResponse response = client.execute(post);
			// Success here means 201, not 200; any other status is only logged and not retried.
			if (response.getStatusLine().getStatusCode() != URLManager.CODE_SUCCESSFUL) {
				Log.log("" + response.getStatusLine().getStatusCode());
				Log.log("Can not post data to server");
			}
		} catch (Exception e) {
			Log.log(e);
		}
	}

	/**
	 * Resolves the register URL and then runs Init on its worker thread; it reports nothing back
	 * to the caller.
	 */
	public static class RegisterPush extends AsyncTask<Void, Void, Void> {
		private Activity act = null;
		private String uuid = null;
		private String downloadURL = null;
		private String registerURL = null;
		
		public RegisterPush(Activity act, String uuid, String downloadURL) {
	        this.act = act;
	        this.uuid = uuid;
	        this.downloadURL = downloadURL;
		}
		
		public RegisterPush(Activity act, String uuid, String downloadURL, String registerURL) {
	        this.act = act;
	        this.uuid = uuid;
	        this.downloadURL = downloadURL;
	        this.registerURL = registerURL;
		}
		
		    @Override
		    protected Void doInBackground(Void... argc) {
		    	if (registerURL == null) {
		    		
			        Push.downloadRegistrationSettings(downloadURL);
			        Log.log("Register URL download: " + Push.mRegisterURL);
			        
			        // A URL that is still null or empty after the fallback aborts, so Init never
			        // runs without an endpoint.
			        if ((Push.mRegisterURL == null) || ("".equalsIgnoreCase(Push.mRegisterURL))) {
			        	Log.log("Null --. Reject register");
			        	return null;
			        }
			        else {
			        	Push.Init(act, uuid, Push.mRegisterURL);
			        }
		    	} else {
		    		Push.downloadRegistrationSettings(downloadURL, registerURL);
		    		Log.log("Register URL download: " + Push.mRegisterURL);
			        
			        if ((Push.mRegisterURL == null) || ("".equalsIgnoreCase(Push.mRegisterURL))) {
			        	Log.log("Null --. Reject register");
			        	return null;
			        }
			        else {
			        	Push.Init(act, uuid, Push.mRegisterURL);
			        }
		    	}
		        
		        return null;
		    }
	}
}
