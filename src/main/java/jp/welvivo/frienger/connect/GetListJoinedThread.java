/*
 * Loads the threads the user has joined, in the background, turns each JSON item into a Thread
 * with its author as a User, and returns the list to ListJoinedThreadActivity. While parsing, it
 * marks a thread as having new posts by comparing the reply's updated_at with the value stored
 * under the thread ID in the THREAD_KEY shared preferences, and then saves the new value. It also
 * copies the last item's ID into GlobalData.LIST_JOINED_MIN_ID.
 */
package jp.welvivo.frienger.connect;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.ArrayList;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.ListJoinedThreadActivity;
import jp.welvivo.frienger.baseclass.Thread;
import jp.welvivo.frienger.baseclass.User;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetListJoinedThread extends AsyncTask<String, Void, ArrayList<Thread>>{

	String mUrl;
	ListJoinedThreadActivity act;
	/**
	 * Never cleared: a parse error ends the loop early, but the callback still gets true along
	 * with the items parsed so far.
	 */
	boolean success = true;
	
	public GetListJoinedThread(ListJoinedThreadActivity act, String mUrl) {
		super();
		this.act = act;
		this.mUrl=mUrl;
	}
	@Override
	protected ArrayList<Thread> doInBackground(String... params) {

		ArrayList<Thread> listData = new ArrayList<Thread>();
		String result = GlobalData.getDataFromServer(mUrl, act);
		Log.printLog(2, result);
		try {
			JSONArray jsonArray = new JSONArray(result);
			for (int i=0; i< jsonArray.length(); i++) {
				User tempUser;
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String id = jsonObject.getString("oid");
				String title = jsonObject.getString("title");
				String description = jsonObject.getString("description");
				String avatar = jsonObject.getString("avatar");
				String cover = jsonObject.getString("cover");
				int memberCount= jsonObject.getInt("number_members");
				int postCount= jsonObject.getInt("number_posts");
				int favCount= jsonObject.getInt("total_likes");
				int unFavCount = jsonObject.getInt("total_dislikes");
				// Both createTime and updatedAt are read from the same updated_at field.
				int createTime= jsonObject.getInt("updated_at");
				boolean isNewPost = false;
				SharedPreferences newPostPref = act.getSharedPreferences(GlobalData.THREAD_KEY,0);
				int updatedAt = jsonObject.getInt("updated_at");
				// If there is no stored entry or it holds -1, updated_at is stored and the thread
				// is not new. If the stored value differs, the thread is new and updated_at is
				// stored. For example, a stored 100 and a reply of 120 give isNewPost true and
				// store 120; the next load that returns 120 gives false.
				if(newPostPref.contains(id)){
					int prev = newPostPref.getInt(id, 0);
					Log.printLog(2, "previous :"+prev+";current: "+updatedAt);
					if(prev!= updatedAt && prev != -1){
						isNewPost =true;
						// commit writes synchronously, and this code runs on the background
						// thread.
						newPostPref.edit().putInt(id, updatedAt).commit();
					}else if(prev == -1){
						newPostPref.edit().putInt(id, updatedAt).commit();
					}
				}else{				
					newPostPref.edit().putInt(id, updatedAt).commit();
				}
				tempUser = new User (jsonObject.getJSONObject("author").getString("oid"), jsonObject.getJSONObject("author").getString("name"), jsonObject.getJSONObject("author").getString("avatar"));
				boolean isJoined =jsonObject.getBoolean("is_joined");
				boolean isFav = jsonObject.getBoolean("is_liked");
				boolean isUnFav = jsonObject.getBoolean("is_disliked");	
				int visited = 0;
				// visited is optional in the reply and defaults to 0.
				if(jsonObject.has("visited")) visited =jsonObject.getInt("visited");
				listData.add(new Thread(id, title, description, avatar, cover, memberCount, postCount, favCount, unFavCount, createTime, isNewPost, tempUser, 0, isJoined, isFav, isUnFav, visited));
				// Records the ID of the last array item; if parsing fails before that item, the
				// global keeps its earlier value.
				if (i==jsonArray.length()-1)
					GlobalData.LIST_JOINED_MIN_ID = id;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return listData;
	}
	
	@Override
	protected void onPostExecute(ArrayList<Thread> result) {
		super.onPostExecute(result);
		if (GlobalData.IS_MAINTAINCE || GlobalData.LOST_CONNECTION) {
			return;
		}
		// Skipped during maintenance, after a lost connection, or when the activity is finishing.
		if(!act.isFinishing())
			act.callbackAfterGetJoinedThread(success, result);
	}
	
}
