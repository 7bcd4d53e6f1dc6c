/*
 * Sends a follow request to a URL built by the caller, in the background. It hands the integer
 * "data" value of the reply and a success flag back to the screen or list adapter that created the
 * task. Each constructor sets one target, and onPostExecute checks the targets in order: timeline
 * activity, adapter, then user list activity.
 */
package jp.welvivo.frienger.connect;

import android.content.Context;
import android.os.AsyncTask;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.ListUserActivity;
import jp.welvivo.frienger.OtherTimelineActivity;
import jp.welvivo.frienger.adapter.ListUserAdapter;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONObject;

public class FollowRequest extends AsyncTask<String, Void, String>{
	String mUrl;
	OtherTimelineActivity act;
	ListUserActivity listUserAct;
	Context mContext;
	String userId;
	ListUserAdapter mAdapter;
	/**
	 * Starts true and turns false only when the reply cannot be parsed; in that case retu stays 0.
	 */
	boolean success = true;
	int retu = 0;
	
	//1. OtherTimelineActivity
	public FollowRequest(OtherTimelineActivity act, String mUrl) {
		super();
		this.act = act;
		this.mUrl=mUrl;
		this.mContext=act;
	}
	
	//2. ListUserAdapter
	public FollowRequest(ListUserAdapter adapter, String mUrl,String userId) {	
		super();
		this.mUrl=mUrl;
		this.mContext=adapter.getContext();
		this.mAdapter= adapter;
		this.userId = userId;
	}
	
	//3. ListUserActivity
	public FollowRequest(ListUserActivity act, String mUrl) {
		super();
		this.listUserAct = act;
		this.mUrl=mUrl;
		this.mContext=act;
	}
	
	@Override
	protected String doInBackground(String... params) {
		String result = GlobalData.getDataFromServer(mUrl, mContext);
		Log.printLog(1, result);
		try {
			JSONObject jsonObject = new JSONObject(result);
			retu = jsonObject.getInt("data");
		}catch(Exception e) {
			success = false;
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// No target is called back during maintenance or after a lost connection.
		if(GlobalData.IS_MAINTAINCE || GlobalData.LOST_CONNECTION) {
			return;
		}
		
		// The adapter is called without any finishing check, and it also gets the user ID so it
		// can match the reply to a row.
		if(act!=null && !act.isFinishing())
			act.callbackAfterFollow(success,retu);
		else if(mAdapter!=null)
			mAdapter.callbackAfterFollow(success,retu,userId);
		else if(listUserAct != null && !listUserAct.isFinishing())
			listUserAct.callbackAfterFollow(success,retu);
	}
}
