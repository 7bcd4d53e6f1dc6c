/*
 * Fetches suggested friends as a JSON array from a caller-built URL and converts each element into
 * a User. Each parsed user also advances SUGGEST_FRIEND_INDEX on whichever of the two search
 * activities created the task. The list and a success flag are delivered to that activity once the
 * maintenance, lost-connection and finishing gates pass.
 */
package jp.welvivo.frienger.connect;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.ThreadAndFriendSearchActivity;
import jp.welvivo.frienger.ThreadAndFriendSearchAdvancedActivity;
import jp.welvivo.frienger.baseclass.User;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * search suggested friend.
 * 
 */

public class SearchFriendSuggest extends AsyncTask<String, Void, ArrayList<User>> {
    ThreadAndFriendSearchActivity act = null;
    ThreadAndFriendSearchAdvancedActivity act1 = null;
    String mUrl;
    Context mContext;
    /**
     * Starts true and is cleared only when parsing or fetching throws.
     */
    boolean success = true;

    public SearchFriendSuggest(ThreadAndFriendSearchActivity ctl, String u) {
        act = ctl;
        mUrl = u;
        mContext = ctl;
    }

    public SearchFriendSuggest(ThreadAndFriendSearchAdvancedActivity ctl, String u) {
        act1 = ctl;
        mUrl = u;
        mContext = ctl;
    }

    @Override
    protected ArrayList<User> doInBackground(String... arg0) {
        ArrayList<User> result = new ArrayList<User>();
        try {
            String response = GlobalData.getDataFromServer(mUrl, mContext);
            Log.printLog(2, response);
            JSONArray mList = new JSONArray(response);
            for (int i = 0; i < mList.length(); i++) {
                JSONObject item = mList.getJSONObject(i);
                // "introduce" is optional and defaults to ""; a missing oid, name, avatar or
                // is_follow throws and ends the loop.
                String introduce = "";
                if (item.has("introduce"))
                    introduce = item.getString("introduce");
                User u = new User(item.getString("oid"), item.getString("name"), item.getString("avatar"), item.getBoolean("is_follow"), introduce);
                result.add(u);
                // Only one activity field is set, so each user raises exactly one index by one,
                // from the worker thread.
                if (act != null)
                    act.SUGGEST_FRIEND_INDEX++;
                if (act1 != null)
                    act1.SUGGEST_FRIEND_INDEX++;
            }
            return result;
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        // On failure, this returns the users parsed before the bad item, so the count matches what
        // was added to the index.
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<User> result) {
        super.onPostExecute(result);
        if (!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION) {
            // The two activities use differently named callbacks for the same (success, list)
            // result.
            if (act != null && !act.isFinishing())
                act.callbackAfterSearchFriend(success, result);
            if (act1 != null && !act1.isFinishing())
                act1.callbackAfterFriendSearch(success, result);
        }
    }

}
