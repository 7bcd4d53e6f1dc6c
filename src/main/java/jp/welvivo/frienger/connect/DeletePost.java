/*
 * Deletes one post on the server in the background and reports the outcome to whichever of three
 * screens started the task. Each constructor records one screen and the post ID. doInBackground
 * builds the delete URL from GlobalData values and reads the boolean "data" field of the reply
 * into success. onPostExecute then passes success and the post ID to that screen's
 * callbackAfterDeletePost.
 */
package jp.welvivo.frienger.connect;

import android.content.Context;
import android.os.AsyncTask;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.MyTimelineActivity;
import jp.welvivo.frienger.PostDetailActitity;
import jp.welvivo.frienger.ThreadTimeLineActivity;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONObject;

public class DeletePost extends AsyncTask<String, Void, String>{
	String mUrl;
	ThreadTimeLineActivity act;
	PostDetailActitity act2;
	Context mContext;
	String postId;
	/**
	 * Set in doInBackground and read in onPostExecute; it is false when the reply is not JSON or
	 * has no boolean data field.
	 */
	boolean success;
	MyTimelineActivity act1;
	public DeletePost(ThreadTimeLineActivity act, String postId) {
		super();
		this.act = act;
		this.mContext=act;
		this.postId=postId;
	}
	
	public DeletePost(PostDetailActitity act, String postId) {
		super();
		this.act2 = act;
		this.mContext=act;
		this.postId=postId;
	}
	
	public DeletePost(MyTimelineActivity act, String postId) {
		super();
		this.act1 = act;
		this.mContext=act;
		this.postId=postId;
	}
	
	@Override
	protected String doInBackground(String... params) {
		// The URL is built from the base URL, app ID, current user ID, the post ID and an
		// authentication query value; params are ignored.
		String url = GlobalData.BASE_URL + "/api/v1/apps/"+ GlobalData.APP_ID +"/user/" + GlobalData.USER_ID + "/post/"+postId+"/delete/?h=" + GlobalData.getAuthentication();	
		String result = GlobalData.getDataFromServer(url, mContext);
		Log.printLog(1, result);
		try {
			JSONObject jsonObject= new JSONObject(result);
			success = jsonObject.getBoolean("data");
		}catch(Exception e) {
			success = false;
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// While the app is in maintenance or has lost its connection, no screen gets a callback.
		if(GlobalData.IS_MAINTAINCE || GlobalData.LOST_CONNECTION) {
			return;
		}
		
		// Each constructor sets only one of the three activity fields, so at most one callback
		// runs, and only when that screen is not finishing.
		if (act != null && !act.isFinishing())
			act.callbackAfterDeletePost(success,postId);
		if (act1 != null && !act1.isFinishing())
			act1.callbackAfterDeletePost(success,postId);
		if (act2 != null && !act2.isFinishing())
			act2.callbackAfterDeletePost(success,postId);
		
	}
}
