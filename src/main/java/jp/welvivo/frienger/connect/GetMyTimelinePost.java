/*
 * Loads a page of timeline posts as a JSON array and delivers them to whichever of the two
 * timeline activities built the task. Each entry carries the post, its author, its content and a
 * group object, from which a Thread is built. A retweet also carries its parent, which is parsed
 * into a separate Post and linked in. The last parsed post's oid is kept in
 * GlobalData.MY_TL_MIN_ID, and the list is delivered only outside maintenance or lost connection,
 * while the activity is alive.
 */
package jp.welvivo.frienger.connect;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.MyTimelineActivity;
import jp.welvivo.frienger.OtherTimelineActivity;
import jp.welvivo.frienger.baseclass.Post;
import jp.welvivo.frienger.baseclass.User;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMyTimelinePost extends AsyncTask<String, Void, ArrayList<Post>>{

	/**
	 * Exactly one of act and otherAct is set, depending on the constructor used; mContext is that
	 * same activity.
	 */
	MyTimelineActivity act = null ;
    OtherTimelineActivity otherAct = null ;
    String mUrl ;
    Context mContext ;
    public GetMyTimelinePost(MyTimelineActivity act,String url){
        this.act = act ;
        this.mContext  = act ;
        this.mUrl = url ;
    }
	boolean success = true ;

	public GetMyTimelinePost(OtherTimelineActivity act,String url){
        this.otherAct = act ;
        this.mContext = act ;
        this.mUrl = url ;
	}


	/* ================= FUNGSI UNTUK MENDAPATKAN DATA DARI URL =============== */
	@Override
	protected ArrayList<Post> doInBackground(String... arg0) {

		String data ;
		ArrayList<Post> results = new ArrayList<Post>() ;

		data = GlobalData.getDataFromServer(mUrl,mContext) ;

		Log.printLog(1, data);
        try {
            // A single try wraps the whole loop, so the first post with a missing or mistyped
            // field ends parsing. Posts already added are kept and the rest of the page is
            // dropped.
            JSONArray dataArray = new JSONArray(data) ;
            for(int i = 0 ; i < dataArray.length();i++){
                JSONObject post = dataArray.getJSONObject(i) ;
                String parentRetweetId = post.getString("parent_retweet") ;
                JSONObject jg = post.getJSONObject("group") ;
                String background = jg.getString("cover");
                String avata = jg.getString("avatar");
                String threadName = jg.getString("title");
                String tId = jg.getString("oid") ;
                String introduction = jg.getString("description");
                int numberMember = jg.getInt("number_members") ;
                int like = jg.getInt("total_likes") ;
                int unlike = jg.getInt("total_dislikes") ;
                int numberPost = jg.getInt("number_posts") ;
                int updatedAt = jg.getInt("updated_at") ;
                boolean isJoined = jg.getBoolean("is_joined") ;
                boolean isLiked = jg.getBoolean("is_liked") ;
                boolean isUnLiked = jg.getBoolean("is_disliked") ;
                String uId = jg.getJSONObject("author").getString("oid");
                String uName = jg.getJSONObject("author").getString("name") ;
                String uAvata = jg.getJSONObject("author").getString("avatar") ;
                // visited is optional and defaults to 0.
                int visited = 0;
                if(jg.has("visited")){
                    visited = jg.getInt("visited");
                }
                // The group's avatar goes in the fourth argument and its cover in the fifth, the
                // same placement GetListThread uses. The flag is fixed false and the type code is
                // 0, outside the 1 to 6 codes of the thread list.
                jp.welvivo.frienger.baseclass.Thread t = new jp.welvivo.frienger.baseclass.Thread(
                        tId,threadName,introduction,avata,background,numberMember,numberPost,like,unlike,
                        updatedAt,false,new User(uId,uName,uAvata),0,isJoined,isLiked,isUnLiked,visited) ;

                Post p ;
                // A non-empty parent_retweet marks a retweet. Its parent object, with its own
                // author and content, becomes a separate Post passed to the longer constructor.
                // The parent reads no group, so only the outer post gets the Thread.
                if(!parentRetweetId.equals("")){
                    JSONObject parentPost = post.getJSONObject("parent") ;

                    JSONObject author = parentPost.getJSONObject("author") ;
                    JSONObject content = parentPost.getJSONObject("content") ;
                    Post parent = new Post(parentPost.getString("oid"), author.getString("oid"), author.getString("name"), author.getString("avatar"),
                            parentPost.getInt("order"), content.getString("text"), content.getString("image"), parentPost.getInt("number_like"), parentPost.getInt("number_dislike"),
                            parentPost.getInt("total_reply"), parentPost.getInt("total_retweet"), parentPost.getInt("updated_at"),parentPost.getBoolean("is_liked"),
                            parentPost.getBoolean("is_dislike"),parentPost.getString("parent_retweet"),parentPost.getInt("type")) ;
                    p = new Post(post.getString("oid"), post.getJSONObject("author").getString("oid"), post.getJSONObject("author").getString("name"), post.getJSONObject("author").getString("avatar"),
                            post.getInt("order"), post.getJSONObject("content").getString("text"), post.getJSONObject("content").getString("image"), post.getInt("number_like"), post.getInt("number_dislike"),
                            post.getInt("total_reply"), post.getInt("total_retweet"), post.getInt("updated_at"),post.getBoolean("is_liked"),post.getBoolean("is_dislike"),
                            post.getString("parent_retweet"),t,parent,post.getInt("type"));
                }else{
                    // A plain post uses the constructor without a parent.
                    p = new Post(post.getString("oid"), post.getJSONObject("author").getString("oid"), post.getJSONObject("author").getString("name"), post.getJSONObject("author").getString("avatar"),
                            post.getInt("order"), post.getJSONObject("content").getString("text"), post.getJSONObject("content").getString("image"), post.getInt("number_like"), post.getInt("number_dislike"),
                            post.getInt("total_reply"), post.getInt("total_retweet"), post.getInt("updated_at"),post.getBoolean("is_liked"),post.getBoolean("is_dislike"),
                            post.getString("parent_retweet"),t,post.getInt("type"));
                }

                results.add(p) ;

                // Set only when the last element is reached without error, so a page cut short
                // keeps the previous value.
                if(i==dataArray.length()-1)
                    GlobalData.MY_TL_MIN_ID = post.getString("oid") ;
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }


		return results;
	}

	/* ===================== UI CONTROL  =========================== */
	@Override
	protected void onPostExecute(ArrayList<Post> result) {
		super.onPostExecute(result);

		// Both activity fields are checked, but only the one set by the constructor can receive
		// the list.
		if(!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION){

			if(act!=null && !act.isFinishing())
				act.callbackAfterGetMyTimelinePost(success,result);
			if(otherAct!=null && !otherAct.isFinishing())
				otherAct.callbackAfterGetMyTimelinePost(success,result);
		}
	}

}
