/*
 * Sends a join request for a thread from either the post detail screen or the thread timeline
 * screen and reports back to the one that built it. Each constructor fills only its own activity
 * field, and both phases act on whichever field is non-null.
 */
package jp.welvivo.frienger.connect;

import android.os.AsyncTask;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.PostDetailActitity;
import jp.welvivo.frienger.ThreadTimeLineActivity;
import jp.welvivo.frienger.utils.Log;

/**
 * Join thread connector
 */
public class JoinThread extends AsyncTask<String, Void, String> {

	String mUrl;
	PostDetailActitity act1;
	ThreadTimeLineActivity act;
	boolean success = true;

	public JoinThread(PostDetailActitity act, String url) {
		this.act1 = act;
		this.mUrl = url;
	}

	public JoinThread(ThreadTimeLineActivity act, String url) {
		this.act = act;
		this.mUrl = url;
	}

	@Override
	protected String doInBackground(String... params) {
		String response = null;
		if (act != null) {
			response = GlobalData.getDataFromServer(mUrl, act);

		}
		if (act1 != null) {
			response = GlobalData.getDataFromServer(mUrl, act1);
		}
		Log.printLog(1, response);

		// The response is only logged; null is returned, so onPostExecute's result carries
		// nothing.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Maintenance or lost connection suppress the callback entirely.
		if (GlobalData.IS_MAINTAINCE || GlobalData.LOST_CONNECTION) {

		} else {

				if (act != null && !act.isFinishing()) {
					act.callbacAfterJoinGroup(success);
				}

			if (act1 != null && !act1.isFinishing()) {
				act1.callbacAfterJoinGroup(success);
			}
		}
	}

}
