/*
 * Entry point for a host app. init copies the app id, secret key, user id, device id, user name,
 * debug flag and config file name into its own fields and into GlobalData's static fields.
 * startCommunity then launches StartActivity with those values as intent extras, so init must be
 * called first or the extras carry empty strings. getNotificationNumber asks the server for the
 * notification count of the user saved in shared preferences, and isRunningCommunity reads
 * GlobalData's running and quit flags.
 */
package jp.welvivo.frienger;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;

import jp.welvivo.frienger.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FriengerPlugin {

	private String app_id = "";
	private String app_secret_key = "";
	private String userId = "";
	private String userName = "";

	public int getNotificationNumber(Activity context) {
		// Defaults to 1. That value is also returned when no user_id is saved, or when the
		// response can't be parsed as JSON holding an integer number_notification.
		int number = 1;
		SharedPreferences setting = context.getSharedPreferences(GlobalData.SETTING_KEY, Activity.MODE_PRIVATE);
		if (setting.getString("user_id", "").equals("")) {
			return 1;
		}
		// Uses the APP_ID that init stored in GlobalData, plus an h query parameter built by
		// GlobalData.getAuthentication().
		String url = GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID + "/user/" + setting.getString("user_id", "") + "/notifications/?h="
				+ GlobalData.getAuthentication();
		Log.printLog(2, "get notify url: " + url);
		String response = GlobalData.getDataFromServer(url, context, 1);
		Log.printLog(2, "notify response data: " + response);
		try {
			JSONObject jsonObject = new JSONObject(response);
			number = jsonObject.getInt("number_notification");
		} catch (JSONException e1) {
			Log.printLog(2, e1.getMessage());
		}
		
		return number;
	}
	
	public void init(String app_id, String app_secret_key, String uuid, String user_device_id, String userName,boolean debugMode,String configFileName) {
		this.app_id = app_id;
		this.app_secret_key = app_secret_key;
		this.userId = uuid;
		this.userName = userName;
		GlobalData.USER_DEVICE_ID = user_device_id;
		GlobalData.APP_ID = this.app_id;
		GlobalData.APP_SECRET_KEY = this.app_secret_key;
		GlobalData.UUID = uuid;
		GlobalData.USER_NAME = this.userName;
		GlobalData.DEBUG_MODE = debugMode;
		GlobalData.CONFIG_FILE = configFileName;
	}

	/**
	 * Same as the full init, with an empty string as the device id.
	 */
	public void init(String app_id, String app_secret_key, String uuid, String userName, boolean debugMode,String configFileName) {
		this.init(app_id, app_secret_key, uuid, "", userName, debugMode, configFileName);
	}

	public boolean isRunningCommunity() {
		Log.printLog(2, "running: " + GlobalData.isRunning + ";quit: " + GlobalData.isQuit);
		// True only when GlobalData.isRunning is set and isQuit is not.
		return GlobalData.isRunning && !GlobalData.isQuit;
	}

	public void startCommunity(Activity me, String[] updateGame) {
		Intent intent = new Intent(me, StartActivity.class);
		// CLEAR_TOP removes any activities above an existing StartActivity in its task, so only
		// one community start screen stays on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("app_id", this.app_id);
		intent.putExtra("app_secret_key", this.app_secret_key);
		intent.putExtra("uuid", this.userId);
		intent.putExtra("os", "android");
		intent.putExtra("userName", this.userName);
		Log.printLog(2, "username: " + this.userName + ";userId: " + this.userId + ";Unity activity: " + me);
		if (updateGame != null && updateGame.length > 0) {
			// the array holds key/value pairs one after the other
			int length = updateGame.length / 2;
			// Pairs are read by index. For ["level","5","score","120"], length is 2, the extras
			// level=5 and score=120 are added, and keyList becomes [level, score]. An odd trailing
			// key has no value and is dropped, because length rounds down.
			ArrayList<String> keyList = new ArrayList<String>(length);
			for (int i = 0; i < length; i++) {
				Log.printLog(2, "key: " + updateGame[i * 2] + ";value: " + updateGame[i * 2 + 1]);
				keyList.add(updateGame[i * 2]);
				intent.putExtra(updateGame[i * 2], updateGame[i * 2 + 1]);
			}
			// Records which extra names came from updateGame, alongside the fixed extras above.
			intent.putExtra("updateGame", keyList);
		}
		me.startActivity(intent);
	}
}
