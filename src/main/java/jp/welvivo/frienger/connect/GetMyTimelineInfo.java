/*
 * Fetches profile data for a timeline screen. One constructor serves the user's own timeline and
 * the other another user's, so only one activity field is set. The background step fills fields
 * instead of its return value, which stays an empty list. onPostExecute hands success, the
 * joined-thread avatars and the profile object to whichever activity is set, adding follow state
 * for the other-user screen.
 */
package jp.welvivo.frienger.connect;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.MyTimelineActivity;
import jp.welvivo.frienger.OtherTimelineActivity;
import jp.welvivo.frienger.baseclass.Post;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMyTimelineInfo extends AsyncTask<String, Void, ArrayList<Post>>{

    /**
     * Only one of these is non-null; mContext holds that same object for the request.
     */
    MyTimelineActivity act = null;
    OtherTimelineActivity otherAct = null;
    Context mContext ;
    String mUrl ;
    boolean isFollow = false;
    boolean isFollowed = false;

    public GetMyTimelineInfo(MyTimelineActivity act,String url){
        this.act = act ;
        this.mContext = act;
        this.mUrl = url ;
    }

    boolean success = true ;

    public GetMyTimelineInfo(OtherTimelineActivity act,String url){
        this.otherAct = act ;
        this.mContext = act;
        this.mUrl = url ;
    }

    JSONObject myInfo ;
    ArrayList<String> joinedThread ;
    @Override
    protected ArrayList<Post> doInBackground(String... arg0) {
        String data ;
        ArrayList<Post> results = new ArrayList<Post>();

        // Recreated on each run; after a mid-loop failure it can still hold the avatars read so
        // far.
        joinedThread = new ArrayList<String>() ;

        data = GlobalData.getDataFromServer(mUrl, mContext);
        Log.printLog(2,data);
        try{
            JSONObject jData = new JSONObject(data) ;
            // Any missing key here or below sets success false; myInfo stays null when the failure
            // comes before this assignment.
            myInfo = jData.getJSONObject("my_info") ;
            JSONArray threadArr = jData.getJSONArray("joined_thread") ;

            for(int i = 0; i<threadArr.length();i++){
                JSONObject post = threadArr.getJSONObject(i) ;
                String decodedValue = post.getString("avatar") ;
                joinedThread.add(decodedValue) ;
            }

            // Follow state is read only for another user's timeline, so the own-timeline response
            // need not contain these keys.
            if(otherAct!=null){
                isFollow = jData.getBoolean("is_follow") ;
                isFollowed = jData.getBoolean("is_followed") ;
            }
        }catch(Exception e){
            success = false ;
            e.printStackTrace();
        }

        return results;
    }

    @Override
    protected void onPostExecute(ArrayList<Post> result) {
        super.onPostExecute(result);

        if(!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION){
            if(act!=null && !act.isFinishing())
                act.callbackAfterGetMyTimelineInfo(success,joinedThread,myInfo);
            if(otherAct!=null && !otherAct.isFinishing())
                otherAct.callbackAfterGetMyTimelineInfo(success,joinedThread,myInfo,isFollow,isFollowed);
        }
    }
}
