/*
 * Fetches a page of discussion threads from the server in the background and merges them into a
 * list shown by a pull-to-refresh view. The constructor takes the shared thread list, the adapter
 * over it and the view. doInBackground builds the URL for the chosen thread type, parses each JSON
 * entry into a Thread and collects it in fetchedThreads. onPostExecute then merges those threads
 * on the UI thread and refreshes the adapter. For type 2 the task also advances the global
 * NEW_THREAD_MAX_ID, which the next type-2 request sends.
 */
package jp.welvivo.frienger.connect;

import android.os.AsyncTask;

import com.android.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.adapter.ListThreadAdapter;
import jp.welvivo.frienger.baseclass.Thread;
import jp.welvivo.frienger.baseclass.User;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetNewThread extends AsyncTask<String, Void, String> {

	private PullToRefreshListView list;
	/**
	 * The caller's list is modified in place in onPostExecute, and then only notifyDataSetChanged
	 * is called on the adapter.
	 */
	private ArrayList<Thread> listThreads;
	private int threadType;
	private ListThreadAdapter threadAdapter;
	/**
	 * Filled on the background thread and read only in onPostExecute, after doInBackground has
	 * returned.
	 */
	private ArrayList<Thread> fetchedThreads = new ArrayList<Thread>();
	
	public GetNewThread(ArrayList<Thread> threads, int type, ListThreadAdapter adapter, PullToRefreshListView myList){
		listThreads = threads;
		threadType = type;
		threadAdapter = adapter;
		list = myList;
	}
	
	/**
	 * Linear scan by id that returns the first matching index, or -1 when no thread in listThreads
	 * has that id.
	 */
	private int checkThreadIdExisted(String id) {
		int result = -1;
		for(int i = 0; i < listThreads.size(); i ++){
			if(listThreads.get(i).getId().equals(id)){
				result = i;
				break;
			}
		}
		return result;
	}
	
	@Override
	protected String doInBackground(String... params) {
		String authenticator = GlobalData.getAuthentication();
		String url = "";
		// Types 1, 2 and 3 select the hot, newest and own-thread endpoints, and any other value
		// leaves url empty. Only type 2 sends the max parameter.
		switch(threadType){
		case 1:
			//get hot threads
			url = GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID + "/user/" + GlobalData.USER_ID + "/group/hot_threads/?h=" + authenticator;
			break;
		case 2:
			url = GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID + "/user/" + GlobalData.USER_ID + "/group/newest_threads/?max=" + GlobalData.NEW_THREAD_MAX_ID + "&h=" + authenticator;
			break;
		case 3:
			url = GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID + "/user/" + GlobalData.USER_ID + "/group/" + GlobalData.USER_ID + "/my_threads/" + "?h=" + authenticator;
			break;
		}
		Log.printLog(1, "get new data url: " + url);
		String result = GlobalData.getDataFromServer(url, list.getContext());
		Log.printLog(1, "response data: " + result);
		try{
			JSONArray arr = new JSONArray(result);
			for(int i = 0; i < arr.length(); i ++){
				JSONObject obj = arr.getJSONObject(i);
				int numberMembers = obj.getInt("number_members");
				int numberPosts = obj.getInt("number_posts");
				int totalLike = obj.getInt("total_likes");
				int totalDislike = obj.getInt("total_dislikes");
				boolean isJoined = obj.getBoolean("is_joined");
				boolean isLiked = obj.getBoolean("is_liked");
				boolean isDisliked = obj.getBoolean("is_disliked");
				String description = obj.getString("description");
				String oid = obj.getString("oid");
				String title = obj.getString("title");
				String avatar = obj.getString("avatar");
				String coverThread = obj.getString("cover");
				int updatedTime = 0;
				// Newest threads are timed by creation and the other types by last update.
				if(threadType == 2){
					updatedTime = obj.getInt("created_at");
				} else{
					updatedTime = obj.getInt("updated_at");
				}
				JSONObject userObj = obj.getJSONObject("author");
				String userId = userObj.getString("oid");
				String userAvatar = userObj.getString("avatar");
				String userName = userObj.getString("name");
				User user = new User(userId, userName, userAvatar);
				Boolean fromInvitation = false;
				int visited = 0;
				// visited is optional in the response and defaults to 0.
				if(obj.has("visited")){
					visited = obj.getInt("visited");
				}
				Thread thread = new Thread(oid, title, description, avatar, coverThread, numberMembers,
						numberPosts, totalLike, totalDislike, updatedTime, fromInvitation, user, threadType, 
						isJoined, isLiked, isDisliked, visited);
				fetchedThreads.add(thread);
				// The first entry's oid is stored so that the next newest-threads request passes
				// it as max.
				if(i == 0 && threadType == 2){
					GlobalData.NEW_THREAD_MAX_ID = oid;
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Unknown ids are inserted at the front one at a time, so their order is reversed: new
		// threads fetched as A then B end up as B, A at the top. Known ids are replaced at their
		// current position.
		for(Thread thread : fetchedThreads){
			int index = checkThreadIdExisted(thread.getId());
			if(index == -1){
				listThreads.add(0, thread);
			} else{
				listThreads.set(index, thread);
			}
		}
		// The pull-to-refresh indicator is completed only when neither flag is set.
		if(GlobalData.IS_MAINTAINCE || GlobalData.LOST_CONNECTION)
		{
			// do nothing
		} 
		else {
			try{
				threadAdapter.notifyDataSetChanged();
				list.onRefreshComplete();
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
}
