/*
 * Loads the user's full notification list in the background and hands it to whichever activity
 * started the task. Each constructor records one activity and uses it as the context for the
 * request. The URL is built from GlobalData when the task object is created, so it uses the base
 * URL, ids and authentication in effect at that moment. doInBackground turns the JSON array into
 * Notification objects, and onPostExecute passes the list to that activity's callback unless the
 * app is in maintenance or has lost its connection.
 */
package jp.welvivo.frienger.connect;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.HomeActivity;
import jp.welvivo.frienger.ListUserActivity;
import jp.welvivo.frienger.PostDetailActitity;
import jp.welvivo.frienger.ThreadDetailActivity;
import jp.welvivo.frienger.ThreadEditActivity;
import jp.welvivo.frienger.ThreadTimeLineActivity;
import jp.welvivo.frienger.baseclass.Notification;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
public class GetNotificationList extends AsyncTask<String, Void, ArrayList<Notification> > {

	/**
	 * Evaluated when the object is constructed, not when the task executes.
	 */
	String url = GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID 
			+ "/user/" + GlobalData.USER_ID + "/notifications/all/?h=" 
			+ GlobalData.getAuthentication();
	/**
	 * Only one of these activity fields is set, by the constructor that was called, and the others
	 * stay null.
	 */
	HomeActivity homeAct;
	ThreadTimeLineActivity threadTimelineAct;
	ThreadDetailActivity threadDetailAct;
	ListUserActivity listUserAct;
	ThreadEditActivity threadEditAct;
	PostDetailActitity postDetailAct;
	Context context;
	ProgressDialog dialog;

	public GetNotificationList(HomeActivity act){
		homeAct = act;
		context = homeAct;
	}
	public GetNotificationList(ThreadTimeLineActivity act){
		threadTimelineAct = act;
		context = threadTimelineAct;
	}
	public GetNotificationList(ThreadDetailActivity act){
		threadDetailAct = act;
		context = threadDetailAct;
	}
	public GetNotificationList(ListUserActivity act){
		listUserAct = act;
		context = listUserAct;
	}
	public GetNotificationList(ThreadEditActivity act){
		threadEditAct = act;
		context = threadEditAct;
	}

	public GetNotificationList(PostDetailActitity act) {
		postDetailAct = act;
		context = postDetailAct;
	}
	
	@Override
	protected ArrayList<Notification> doInBackground(String... params) {
		Log.printLog(1, "req notify url: " + url);
		String result = GlobalData.getDataFromServer(url, context);
		Log.printLog(1, "notifi result: " + result);
		ArrayList<Notification> listNotification = new ArrayList<Notification>();
		try {
			JSONArray arrayResult = new JSONArray(result);
			for(int i=0; i<arrayResult.length(); i++){
				JSONObject objectResult = arrayResult.getJSONObject(i);
				// The created value is converted to a display string before the Notification is
				// built.
				int time = objectResult.getInt("created");
				String createdTime = GlobalData.getStandardTime(time);
				
				JSONObject objectUser = objectResult.getJSONObject("from_user");
				String name = objectUser.getString("name");
				String message = objectResult.getString("message");
				// The sender's name and the message are joined with nothing between them. For
				// example, name "Ann" and message " replied" give "Ann replied", so any spacing
				// must come from the message itself.
				String messageAll = name.concat(message);
				// objViewId and target are both read from obj_event.
				String objViewId = objectResult.getString("obj_event");
				String oid = objectResult.getString("oid");
				int type = objectResult.getInt("type");
				int viewed = objectResult.getInt("viewed");
				String target = objectResult.getString("obj_event");
				
				Notification  noti;
				// Types 1, 3, 4 and 5 carry a group_title and use the constructor that takes it.
				// All other types omit it.
				if(type == 4 || type == 3 || type == 5 || type == 1){
					String groupTitle = objectResult.getString("group_title");
					noti = new Notification(oid, objViewId, objectUser.getString("avatar"), createdTime, 
							objectUser.getString("name"), type, messageAll, target, groupTitle, viewed);
				} else{
					noti = new Notification(oid, objViewId, objectUser.getString("avatar"), createdTime, 
							objectUser.getString("name"), type, messageAll, target, viewed);
				}
				listNotification.add(noti);
				// When the last entry is reached, the number of entries is stored, so 20 entries
				// set NOTIFICATION_LIST_MIN_ID to 20. An empty array leaves it unchanged.
				if(i == arrayResult.length() - 1){
					GlobalData.NOTIFICATION_LIST_MIN_ID = arrayResult.length();
				}
				
			}
			
		}catch (JSONException e) {
			e.printStackTrace();
		}		
		return listNotification;
	}
	
	@Override
	protected void onPostExecute(ArrayList<Notification> result) {
		if(GlobalData.IS_MAINTAINCE || GlobalData.LOST_CONNECTION)
		{
			// do nothing
		} 
		else {
			// The chain picks the first activity that is set and not finishing. If the
			// constructing activity is finishing, nothing is delivered, because every other field
			// is null.
			if(homeAct != null && !homeAct.isFinishing()){
				homeAct.callbackAfterGetNotificationList(result);
			} else if(threadTimelineAct != null && !threadTimelineAct.isFinishing()){
				threadTimelineAct.callbackAfterGetNotificationList(result);
			} else if(threadDetailAct != null && !threadDetailAct.isFinishing()){
				threadDetailAct.callbackAfterGetNotificationList(result);
			} else if(listUserAct != null && !listUserAct.isFinishing()){
				listUserAct.callbackAfterGetNotificationList(result);
			} else if(threadEditAct != null && !threadEditAct.isFinishing()){
				threadEditAct.callbackAfterGetNotificationList(result);
			} else if(postDetailAct != null && !postDetailAct.isFinishing()){
				postDetailAct.callbackAfterGetNotificationList(result);
			}
		}
		
	}
	
	
}
