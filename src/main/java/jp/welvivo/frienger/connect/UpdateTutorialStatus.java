/*
 * Reports a tutorial status update to the server on a background thread and returns the boolean
 * outcome to whichever activity created the task. Exactly one of act and act1 is set, depending on
 * the constructor used, and both the request and the callback pick the activity by checking them
 * in the same order.
 */
package jp.welvivo.frienger.connect;

import android.os.AsyncTask;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.HomeActivity;
import jp.welvivo.frienger.TutorialActivity;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONObject;

public class UpdateTutorialStatus extends AsyncTask<String, Void, String> {
	private String mUrl;
	/**
	 * Starts true but is overwritten with the response's data flag, or with false if fetching or
	 * parsing throws.
	 */
	boolean success = true;
	TutorialActivity act;
	HomeActivity act1;

	public UpdateTutorialStatus(TutorialActivity act, String mUrl) {
		this.act = act;
		this.mUrl = mUrl;
	}

	public UpdateTutorialStatus(HomeActivity act, String mUrl) {
		this.act1 = act;
		this.mUrl = mUrl;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			Log.printLog(2, GlobalData.getLogMessage(mUrl));
			String dataServer = "";
			if (act != null) {
				dataServer = GlobalData.getDataFromServer(mUrl, act);
			} else if (act1 != null) {
				dataServer = GlobalData.getDataFromServer(mUrl, act1);
			}
			Log.printLog(1, dataServer);
			JSONObject jsonObject = new JSONObject(dataServer);

			success = jsonObject.getBoolean("data");
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}
		// The outcome travels to onPostExecute through success, not through this return value.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION) {
			if (act != null) {
				if (!act.isFinishing()) {
					act.callbackUpdateTutorialStatus(success);
				}
			} else if (act1 != null) {
				if (!act1.isFinishing()) {
					act1.callbackAfterUpdateTutorialStatus(success);
				}
			}
		}
	}

}
