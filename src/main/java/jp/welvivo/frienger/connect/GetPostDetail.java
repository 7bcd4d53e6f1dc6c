/*
 * Fetches the posts at a caller-supplied URL in the background, turns each JSON entry into a Post
 * and returns them to the post detail activity together with a success flag. success starts true
 * and turns false on any exception while parsing. Posts already read are still delivered. Delivery
 * is skipped during maintenance, after a lost connection, or once the activity is finishing.
 */
package jp.welvivo.frienger.connect;

import android.os.AsyncTask;

import java.util.ArrayList;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.PostDetailActitity;
import jp.welvivo.frienger.baseclass.Post;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPostDetail extends AsyncTask<String, Void, ArrayList<Post>>{

	PostDetailActitity act;
	String mUrl;
	JSONObject threadInfo;
	boolean success = true;
	public GetPostDetail(PostDetailActitity act, String mUrl){
		this.act = act;
		this.mUrl = mUrl;
	}
	
	@Override
	protected ArrayList<Post> doInBackground(String... params) {
		ArrayList<Post> listPosts = new ArrayList<Post>();
		String response = GlobalData.getDataFromServer(mUrl, act);
		Log.printLog(1, "postDetail response:" + response + "||||" + mUrl);
		try{
			JSONArray array = new JSONArray(response);
			for(int i = 0; i < array.length(); i ++){
				JSONObject postObject = array.getJSONObject(i);
				JSONObject userObject = postObject.getJSONObject("author");
				JSONObject contentObject = postObject.getJSONObject("content");
				String id = postObject.getString("oid");
				String userId = userObject.getString("oid");
				String userName = userObject.getString("name");
				String userAvatar = userObject.getString("avatar");
				int order = postObject.getInt("order");
				String text = contentObject.getString("text");
				String image = contentObject.getString("image");
				int numberLike = postObject.getInt("number_like");
				int numberDislike = postObject.getInt("number_dislike");
				int totalReply = postObject.getInt("total_reply");
				int totalRetweet = postObject.getInt("total_retweet");
				// The time passed to Post is the server's updated_at value.
				int createdTime = postObject.getInt("updated_at");
				boolean isLiked = postObject.getBoolean("is_liked");
				boolean isDisliked = postObject.getBoolean("is_dislike");
				String parentRetweet = postObject.getString("parent_retweet");
				int type = postObject.getInt("type");
				Post post = new Post(id, userId, userName, userAvatar, order, text, image,
						numberLike, numberDislike, totalReply, totalRetweet, createdTime,
						isLiked, isDisliked, parentRetweet, type);
				listPosts.add(post);
				// After the last entry, the number of posts read is stored, so 15 posts set
				// POST_DETAIL_MIN_ID to 15. An empty response, or a failure before the last entry,
				// leaves it unchanged.
				if(i == array.length() - 1){
					GlobalData.POST_DETAIL_MIN_ID = array.length();
				}
			}
			
		} catch(Exception e){
			success = false;
			e.printStackTrace();
		}
		
		return listPosts;
	}
	
	@Override
	protected void onPostExecute(ArrayList<Post> result) {
		super.onPostExecute(result);
		if(GlobalData.IS_MAINTAINCE || GlobalData.LOST_CONNECTION)
		{
			// do nothing
		} 
		else {
			if(!act.isFinishing())
				act.callbackAfterGetPostDetail(success, result);
		}
		
		
	}

}
