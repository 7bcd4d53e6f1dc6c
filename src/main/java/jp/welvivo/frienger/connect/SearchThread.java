/*
 * Fetches a JSON array of threads from the server URL on a background thread, turns each element
 * into the app's Thread object and returns the list to whichever of three search screens started
 * the task. Each constructor fills only one of the three activity fields and points mContext at
 * that same activity, so only one callback target is non-null. doInBackground parses the response
 * and, for the advanced and category screens, writes the last element's oid into that screen's
 * SEARCH_THREAD_INDEX. onPostExecute passes the success flag and the list to that screen's
 * callbackAfterSearchThread, unless the global maintenance or lost-connection flags are set or the
 * screen is finishing.
 */
package jp.welvivo.frienger.connect;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.ThreadAndFriendSearchActivity;
import jp.welvivo.frienger.ThreadAndFriendSearchAdvancedActivity;
import jp.welvivo.frienger.ThreadSearchCategoryActivity;
import jp.welvivo.frienger.baseclass.Thread;
import jp.welvivo.frienger.baseclass.User;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Thread here is the imported jp.welvivo.frienger.baseclass.Thread, not java.lang.Thread.
 */
public class SearchThread extends AsyncTask<String, Void, ArrayList<Thread>>{
	
	ThreadAndFriendSearchActivity act;
	ThreadAndFriendSearchAdvancedActivity advancedAct;
	ThreadSearchCategoryActivity categoryAct;
    String mUrl;
	/**
	 * Starts true and is cleared only when the fetch or parse throws, so an empty array reports
	 * success with an empty list.
	 */
	boolean success = true;
	
	Context mContext;
	
	public SearchThread(ThreadAndFriendSearchActivity act , String url){
		this.act = act;
		mUrl = url;
		mContext = act;
	}

	public SearchThread(ThreadAndFriendSearchAdvancedActivity act, String url) {
		this.advancedAct = act;
		mUrl = url;
		mContext = act;
	}
	
	public SearchThread(ThreadSearchCategoryActivity act, String url) {
		this.categoryAct = act;
		mUrl = url;
		mContext = act;
	}
	
	
	@Override
	protected ArrayList<Thread> doInBackground(String... paramss) {
		// Returned even when an exception stops the loop, so elements parsed before the failure
		// reach the callback together with success false.
		ArrayList<Thread>mList = new ArrayList<Thread>();
		try {
			String jsonResult = GlobalData.getDataFromServer(mUrl, mContext);
			Log.printLog(1, jsonResult);
			JSONArray moArray = new JSONArray(jsonResult);
            for (int i = 0; i < moArray.length(); i++) {
                JSONObject mObj = moArray.getJSONObject(i);
                // A missing or mistyped required key throws JSONException, which ends the whole
                // loop rather than skipping just this element.
                String oid = mObj.getString("oid");
                String title = mObj.getString("title");
                String description = mObj.getString("description");
                String avatar = mObj.getString("avatar");
                String cover = mObj.getString("cover");
                int number_members = mObj.getInt("number_members");
                int number_posts = mObj.getInt("number_posts");
                int total_likes = mObj.getInt("total_likes");
                int total_dislikes = mObj.getInt("total_dislikes");
                int updated_at = mObj.getInt("updated_at");

                // The author must be a nested object carrying oid, name and avatar.
                User author = new User(mObj.getJSONObject("author").getString("oid"), mObj.getJSONObject("author").getString("name"), mObj.getJSONObject("author").getString("avatar"));
                boolean is_joined = mObj.getBoolean("is_joined");
                boolean is_liked =  mObj.getBoolean("is_liked");
                boolean is_disliked = mObj.getBoolean("is_disliked");
                
                // visited is optional and stays 0 when the key is absent.
                int visited = 0;
                if(mObj.has("visited")){
                	visited = mObj.getInt("visited");
                }
                // The constant false and 0 arguments fill Thread fields that this response does
                // not supply.
                mList.add(new Thread(oid, title, description, avatar, cover,
                		number_members, number_posts, total_likes, total_dislikes, updated_at, false, author, 0, is_joined, is_liked, is_disliked, visited));
                
                // Runs only for the final element; an empty array writes nothing, so the screen
                // keeps its previous SEARCH_THREAD_INDEX.
                if(i == moArray.length()-1){
                	if(advancedAct != null)
                		advancedAct.SEARCH_THREAD_INDEX =  mObj.getString("oid");
                	if(categoryAct != null)
                		categoryAct.SEARCH_THREAD_INDEX =  mObj.getString("oid");
                }
	         }
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}
		
		return mList;
	}

    @Override
    protected void onPostExecute(ArrayList<Thread> result) {
            super.onPostExecute(result);
            // Under maintenance or lost connection no screen is called back at all, not even with
            // a failure.
            if(GlobalData.IS_MAINTAINCE || GlobalData.LOST_CONNECTION)
            	return;
            // The isFinishing check keeps results from being delivered to a screen that is
            // closing.
            if (act != null && !act.isFinishing()) 
            	act.callbackAfterSearchThread(success, result) ;
            if (categoryAct != null && !categoryAct.isFinishing()) 
            	categoryAct.callbackAfterSearchThread(success, result) ;
            if (advancedAct != null && !advancedAct.isFinishing()) 
            	advancedAct.callbackAfterSearchThread(success, result) ;
    }
	

}
