/*
 * Fetches a JSON array of users from a caller-built URL and turns each element into a User. The
 * list is delivered to the search activity that created the task. The two search activities
 * receive the callback; a task built for ThreadSearchCategoryActivity delivers nothing.
 */
package jp.welvivo.frienger.connect;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.ThreadAndFriendSearchActivity;
import jp.welvivo.frienger.ThreadAndFriendSearchAdvancedActivity;
import jp.welvivo.frienger.ThreadSearchCategoryActivity;
import jp.welvivo.frienger.baseclass.User;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * search friend.
 * 
 */

public class SearchFriend extends AsyncTask<String, Void, ArrayList<User>> {
    ThreadAndFriendSearchActivity act = null;
    ThreadSearchCategoryActivity act1 = null;
    ThreadAndFriendSearchAdvancedActivity act2 = null;
    String mUrl = "";
    Context mContext;
    /**
     * Starts true and becomes false on any exception, such as a reply that is not an array or an
     * item missing a required field.
     */
    boolean success = true;

    public SearchFriend(ThreadAndFriendSearchActivity ctl, String u) {
        act = ctl;
        mUrl = u;
        mContext = ctl;
    }

    public SearchFriend(ThreadAndFriendSearchAdvancedActivity ctl, String u) {
        act2 = ctl;
        mUrl = u;
        mContext = ctl;
    }

    public SearchFriend(ThreadSearchCategoryActivity ctl, String u) {
        act1 = ctl;
        mUrl = u;
        mContext = ctl;
    }

    @Override
    protected ArrayList<User> doInBackground(String... arg0) {
        ArrayList<User> result = new ArrayList<User>();
        try {
            String response = GlobalData.getDataFromServer(mUrl, mContext);
            Log.printLog(1, response);
            JSONArray mList = new JSONArray(response);

            for (int i = 0; i < mList.length(); i++) {
                JSONObject item = mList.getJSONObject(i);
                // Only "introduce" is optional, defaulting to ""; oid, name, avatar and is_follow
                // must all be present.
                String introduce = "";
                if (item.has("introduce"))
                    introduce = item.getString("introduce");
                User u = new User(item.getString("oid"), item.getString("name"), item.getString("avatar"), item.getBoolean("is_follow"),introduce);
                result.add(u);
                // Incremented once per parsed user on the worker thread, so a reply of 20 users
                // raises the index by 20.
                if (act2 != null)
                    act2.SUGGEST_FRIEND_INDEX++;
            }
            return result;
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        // After an exception, the users parsed so far are still returned; for example, if item 3
        // of 5 lacks "name", the list holds 2 users, the index has grown by 2, and success is
        // false.
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<User> result) {
        super.onPostExecute(result);
        if (!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION) {
            if (act != null && !act.isFinishing())
                act.callbackAfterSearchFriend(success, result);
            if (act1 != null)
                act1.isFinishing();

            if (act2 != null && !act2.isFinishing())
                act2.callbackAfterFriendSearch(success, result);
        }
    }

}
