/*
 * Fetches one page of users as a JSON array on a background thread, turns each entry into a User
 * and hands the list to ListUserActivity on the UI thread. An entry missing a required field is
 * skipped, and a missing introduce defaults to empty text.
 */
package jp.welvivo.frienger.connect;

import android.os.AsyncTask;

import java.util.ArrayList;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.ListUserActivity;
import jp.welvivo.frienger.baseclass.User;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetListUser extends AsyncTask<String, Void, ArrayList<User>> {

	ListUserActivity act ;
	String url ;
	int type ;

	public GetListUser(String url,ListUserActivity act,int type) {
		this.url = url ;
		this.act = act ;
		this.type = type ;
	}

	@Override
	protected ArrayList<User> doInBackground(String... params) {
		ArrayList<User> result = new ArrayList<User>() ;

		Log.printLog(1, "request url :"+url);
		String data = GlobalData.getDataFromServer(url,act) ;
		Log.printLog(1, "response data :"+data);

		try {
			JSONArray users = new JSONArray(data) ;
			for(int i = 0;i<users.length();i++){
				try{
					JSONObject user = users.getJSONObject(i) ;
					String userId = user.getString("oid") ;
					String name = user.getString("name") ;
					String avatar = user.getString("avatar") ;
					boolean isFollowed = user.getBoolean("is_follow") ;
					String introduce = "" ;
					if(user.has("introduce")) introduce = user.getString("introduce") ;
					User u = new User(userId,name,avatar,isFollowed,introduce) ;
					result.add(u) ;
					// After the last entry, the page size rather than an id is stored, e.g. 30 for
					// a 30-item page. Nothing is stored when the array is empty or its last entry
					// fails.
					if(i==users.length()-1){
						GlobalData.USER_MEMBER_LIST_MIN_ID = users.length();
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}
	/* ===================== UI CONTROL  =========================== */
	@Override
	protected void onPostExecute(ArrayList<User> result) {
		super.onPostExecute(result);
		// Unlike the thread list, an empty list is still delivered, so a failed parse reaches the
		// activity as no users.
		if(!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION && !act.isFinishing()) {
            act.callbackAfterGetUserList(result);
		}
	}

}
