/*
 * Loads the users offered for invitation as a JSON array off the UI thread, builds a UserInvite
 * for each entry, and passes the list with a success flag to InviteFriendActivity.
 */
package jp.welvivo.frienger.connect;

import android.os.AsyncTask;

import java.util.ArrayList;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.InviteFriendActivity;
import jp.welvivo.frienger.baseclass.UserInvite;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetListUserFollowing extends AsyncTask<String, Void, ArrayList<UserInvite>> {

	InviteFriendActivity act ;
	/**
	 * Turns false only when the whole response fails to parse as an array; a skipped entry leaves
	 * it true, so an empty list with true means no users.
	 */
	boolean success = true ;
    String mUrl;
	public GetListUserFollowing(InviteFriendActivity act,String url) {
		this.act = act ;
        this.mUrl = url ;
	}

	@Override
	protected ArrayList<UserInvite> doInBackground(String... params) {
		ArrayList<UserInvite> result = new ArrayList<UserInvite>() ;
        String data = GlobalData.getDataFromServer(mUrl,act) ;
        Log.printLog(2,data);
		try {
			JSONArray users = new JSONArray(data) ;
			for(int i = 0;i<users.length();i++){
				try{
					JSONObject user = users.getJSONObject(i) ;
					String oid = user.getString("oid") ;
					String name = user.getString("name") ;
					String avatar = user.getString("avatar") ;
					boolean isFollowed = user.getBoolean("is_follow");
					UserInvite u = new UserInvite(oid,name,avatar,isFollowed) ;
					result.add(u) ;
					// Stores the number of entries on this page, e.g. 15, once the last one has
					// parsed.
					if(i==users.length()-1){
						GlobalData.INVITE_FRIEND_MIN_ID = users.length();
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
			}

		} catch (JSONException e) {
			success = false ;
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPostExecute(ArrayList<UserInvite> result) {
		super.onPostExecute(result);
        // Delivered without the global-flag or finishing checks the other loaders apply; success
        // lets the activity tell a parse failure from an empty page.
        act.callbackAfterGetListUserFollowing(success,result);

	}
}
