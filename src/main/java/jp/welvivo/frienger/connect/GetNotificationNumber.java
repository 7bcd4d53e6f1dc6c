/*
 * Asks the server for the user's notification count in the background and reports it to the
 * activity that started the task. Each constructor stores one activity as both callback target and
 * request context, and the URL is fixed when the object is created. A count of -1 marks a failed
 * parse. onPostExecute delivers only real counts, and only when neither the maintenance flag nor
 * the lost-connection flag is set.
 */
package jp.welvivo.frienger.connect;

import android.content.Context;
import android.os.AsyncTask;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.HomeActivity;
import jp.welvivo.frienger.ListUserActivity;
import jp.welvivo.frienger.PostDetailActitity;
import jp.welvivo.frienger.ThreadDetailActivity;
import jp.welvivo.frienger.ThreadEditActivity;
import jp.welvivo.frienger.ThreadTimeLineActivity;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GetNotificationNumber extends AsyncTask<String, Void, Integer> {

	String url = GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID 
			+ "/user/" + GlobalData.USER_ID + "/notifications/?h=" 
			+ GlobalData.getAuthentication();
	HomeActivity homeAct;
	ThreadTimeLineActivity threadTimelineAct;
	ThreadDetailActivity threadDetailAct;
	ListUserActivity listUserAct;
	Context mContext;
	ThreadEditActivity threadEditAct;
	PostDetailActitity postDetailAct;
	
	public GetNotificationNumber(HomeActivity act){
		homeAct = act;
		mContext = homeAct;
	}
	
	public GetNotificationNumber(ThreadTimeLineActivity act){
		threadTimelineAct = act;
		mContext = threadTimelineAct;
	}
	
	public GetNotificationNumber(ThreadDetailActivity act){
		threadDetailAct = act;
		mContext = threadDetailAct;
	}
	
	public GetNotificationNumber(ListUserActivity act){
		listUserAct = act;
		mContext = listUserAct;
	}
	
	public GetNotificationNumber(ThreadEditActivity act){
		threadEditAct = act;
		mContext = threadEditAct;
	}
	
	public GetNotificationNumber(PostDetailActitity act){
		postDetailAct = act;
		mContext = postDetailAct;
	}

	@Override
	protected Integer doInBackground(String... params) {
		Log.printLog(2, "GET get notify number url: " + url);
		String response = GlobalData.getDataFromServer(url, mContext);
		Log.printLog(2, "GET notify response data: " + response);
		// Stays -1 when the response cannot be parsed as a JSON object or lacks
		// number_notification.
		int numberNoti = -1;
		try {
			JSONObject data = new JSONObject(response);
			numberNoti = data.getInt("number_notification");
		} catch (JSONException e) {
			Log.printLog(2, e.getMessage());
		}
		return numberNoti;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		// The Integer is auto-unboxed here, so it is compared by value.
		if(result != -1){
			if(GlobalData.IS_MAINTAINCE || GlobalData.LOST_CONNECTION)
			{
				// do nothing
			} 
			else {
				// Only the first activity that is set and not finishing, among the five checked,
				// receives the count.
				if(homeAct != null && !homeAct.isFinishing()){
					homeAct.callbackAfterGetNotificationNumber(result);
				} else if(threadTimelineAct != null && !threadTimelineAct.isFinishing()){
					threadTimelineAct.callbackAfterGetNotificationNumber(result);
				} else if(threadDetailAct != null && !threadDetailAct.isFinishing()){
					threadDetailAct.callbackAfterGetNotificationNumber(result);
				} else if(listUserAct != null && !listUserAct.isFinishing()){
					listUserAct.callbackAfterGetNotificationNumber(result);
				} else if(threadEditAct != null && !threadEditAct.isFinishing()){
					threadEditAct.callbackAfterGetNotificationNumber(result);
				}
			}
		}
	}

}
