/*
 * Tells the server that a notification was viewed and passes the server's boolean data flag,
 * together with that notification item, to the NotificationUI that owns it.
 */
package jp.welvivo.frienger.connect;

import android.os.AsyncTask;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.baseclass.Notification;
import jp.welvivo.frienger.ui.NotificationUI;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewNotification extends AsyncTask<String, Void, Boolean> {
	String url;
	NotificationUI uiView;
	Notification item;

	public ViewNotification(String url, NotificationUI uiView, Notification item) {
		this.url = url;
		this.uiView = uiView;
		this.item = item;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		boolean success = false;
		Log.printLog(1, "view notification url :" + url);
		String response = GlobalData.getDataFromServer(url, uiView.getContext());
		Log.printLog(1, "view notification response :" + response);
		try {
			JSONObject jsonObject = new JSONObject(response);
			// A JSONException, including one from a missing data key, leaves success false.
			success = jsonObject.getBoolean("data");
		} catch (JSONException e) {
			Log.printLog(1, e.getMessage());
		}
		return success;
	}

	protected void onPostExecute(Boolean result) {
		// No isFinishing check applies here; only the global maintenance and connection flags gate
		// the callback.
		if (!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION) {
			this.uiView.callbackFromViewNotification(item, result);
		}
	}

}
