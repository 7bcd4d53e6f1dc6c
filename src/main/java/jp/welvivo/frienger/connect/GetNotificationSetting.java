/*
 * Downloads the user's notification settings in the background and passes them as a raw JSONObject
 * to the settings activity, unless maintenance or lost connection is flagged. The URL is fixed
 * when the task object is created.
 */
package jp.welvivo.frienger.connect;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.NotificationSettingActivity;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class GetNotificationSetting extends AsyncTask<String, Void, JSONObject> {


	String url = GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID 
			+ "/user/" + GlobalData.USER_ID + "/get_setting/?h="			
			+ GlobalData.getAuthentication();

	NotificationSettingActivity notifiAct;
	public GetNotificationSetting(NotificationSettingActivity act){
		notifiAct = act;
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {
		Log.printLog(1, "get notify setting url: " + url);
		String response = GlobalData.getDataFromServer(url, notifiAct);
		Log.printLog(1, "notify setting response: " + response);
		// Remains null when the response is not a JSON object, and that null is still delivered to
		// the callback.
		JSONObject setting = null;
		try {
			setting = new JSONObject(response);
		} catch (JSONException e) {
			Log.printLog(2, e.getMessage());
		}
		return setting;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if(GlobalData.IS_MAINTAINCE || GlobalData.LOST_CONNECTION)
		{
			// do nothing
		} 
		else {
			// Delivery is skipped once the settings activity is finishing.
			if(!notifiAct.isFinishing())
				notifiAct.callbackAfterGetNotificationSetting(result);
		}
		
		
	}

}
