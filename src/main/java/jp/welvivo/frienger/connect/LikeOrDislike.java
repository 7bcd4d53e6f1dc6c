/*
 * Sends a like or dislike for a thread or a post and routes the numeric answer back to the screen
 * that asked. Each constructor stores one calling activity and the type, and builds the request
 * url from GlobalData's base url, app id, user id, the target id and the auth hash. doInBackground
 * fetches it and reads the int under data, falling back to -1. onPostExecute picks a callback by
 * type and by whichever activity field is set and still running, or shows an error toast on -1.
 */
package jp.welvivo.frienger.connect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.MyTimelineActivity;
import jp.welvivo.frienger.OtherTimelineActivity;
import jp.welvivo.frienger.PostDetailActitity;
import jp.welvivo.frienger.ThreadDetailActivity;
import jp.welvivo.frienger.ThreadTimeLineActivity;
import jp.welvivo.frienger.adapter.ThreadTimelineAdapter;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Like or Dislike connector
 */
@SuppressLint("ShowToast") 
public class LikeOrDislike extends AsyncTask<String, Void, Integer> {

	private String url;
	private ThreadTimeLineActivity timelineAct;
	private ThreadDetailActivity detailAct;
	private PostDetailActitity postDetailAct;
	private MyTimelineActivity myTimelineAct;
	private OtherTimelineActivity otherTimelineAct;
	private String threadId;
	private Context mContext;
	/**
	 * Only the ThreadTimeLineActivity constructor sets it, and only the LIKE_POST callback uses
	 * it.
	 */
	private ThreadTimelineAdapter.TimeLineViewHolder holder;
	private String postId;

	private int type;

	/**
	 * The like and dislike pairs share the values 1 and 0; none of the four is read in this class.
	 */
	public static final int RESULT_LIKE = 1;
	public static final int RESULT_UNLIKE = 0;
	public static final int RESULT_DISLIKE = 1;
	public static final int RESULT_UNDISLIKE = 0;

	/**
	 * Values for type; each picks both the url path (group or post, like or dislike) and the
	 * callback in onPostExecute.
	 */
	public static final int LIKE_THREAD = 1;
	public static final int DISLIKE_THREAD = 2;
	public static final int LIKE_POST = 3;
	public static final int DISLIKE_POST = 4;

	/**
	 * Only LIKE_POST and DISLIKE_POST build a url; any other type leaves url null, and
	 * doInBackground still passes it to getDataFromServer.
	 */
	public LikeOrDislike(MyTimelineActivity act, int type, String postIds) {
		this.myTimelineAct = act;
		this.mContext = act;
		this.type = type;
		this.postId = postIds;

		switch (this.type) {
		case LIKE_POST:
			this.postId = postIds;
			// Example: postId p1 gives BASE_URL + /api/v1/apps/ + APP_ID + /user/ + USER_ID +
			// /post/p1/like/?h= + the auth hash.
			url = GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID
					+ "/user/" + GlobalData.USER_ID + "/post/" + postId
					+ "/like/?h=" + GlobalData.getAuthentication();

			break;
		case DISLIKE_POST:
			this.postId = postIds;
			url = GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID
					+ "/user/" + GlobalData.USER_ID + "/post/" + postId
					+ "/dislike/?h=" + GlobalData.getAuthentication();

			break;
		}
	}

	/**
	 * Same url rules as the MyTimelineActivity constructor: post types only.
	 */
	public LikeOrDislike(PostDetailActitity act, int type, String postIds) {
		this.postDetailAct = act;
		this.mContext = act;
		this.type = type;
		this.postId = postIds;

		switch (this.type) {
		case LIKE_POST:
			this.postId = postIds;
			url = GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID
					+ "/user/" + GlobalData.USER_ID + "/post/" + postId
					+ "/like/?h=" + GlobalData.getAuthentication();

			break;
		case DISLIKE_POST:
			this.postId = postIds;
			url = GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID
					+ "/user/" + GlobalData.USER_ID + "/post/" + postId
					+ "/dislike/?h=" + GlobalData.getAuthentication();

			break;
		}
	}

	/**
	 * Thread types only; a post type leaves url null and postId unset.
	 */
	public LikeOrDislike(ThreadDetailActivity act, int type, String id) {
		this.detailAct = act;
		this.mContext = act;
		this.threadId = id;
		this.type = type;

		switch (this.type) {
		case LIKE_THREAD:
			url = GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID
					+ "/user/" + GlobalData.USER_ID + "/group/" + threadId
					+ "/like/?h=" + GlobalData.getAuthentication();
			break;

		case DISLIKE_THREAD:
			url = GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID
					+ "/user/" + GlobalData.USER_ID + "/group/" + threadId
					+ "/dislike/?h=" + GlobalData.getAuthentication();
			break;
		}
	}

	public LikeOrDislike(OtherTimelineActivity act, int type, String postIds) {
		this.otherTimelineAct = act;
		this.mContext = act;
		this.type = type;
		this.postId = postIds;

		switch (this.type) {
		case LIKE_POST:
			this.postId = postIds;
			url = GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID
					+ "/user/" + GlobalData.USER_ID + "/post/" + postId
					+ "/like/?h=" + GlobalData.getAuthentication();

			break;
		case DISLIKE_POST:
			this.postId = postIds;
			url = GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID
					+ "/user/" + GlobalData.USER_ID + "/post/" + postId
					+ "/dislike/?h=" + GlobalData.getAuthentication();

			break;
		}
	}

	/**
	 * The one constructor that accepts all four types; id is stored as threadId or postId
	 * depending on type, and for the post types onPostExecute later passes postId back. Example:
	 * LIKE_POST with id 42 builds .../post/42/like/?h=... and sets postId to 42.
	 */
	public LikeOrDislike(ThreadTimeLineActivity act, int type, String id,
			ThreadTimelineAdapter.TimeLineViewHolder viewHolder) {
		this.timelineAct = act;
		this.mContext = act;
		this.type = type;
		this.holder = viewHolder;

		switch (this.type) {
		case LIKE_THREAD:
			threadId = id;

			url = GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID
					+ "/user/" + GlobalData.USER_ID + "/group/" + threadId
					+ "/like/?h=" + GlobalData.getAuthentication();
			break;

		case DISLIKE_THREAD:
			threadId = id;

			url = GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID
					+ "/user/" + GlobalData.USER_ID + "/group/" + threadId
					+ "/dislike/?h=" + GlobalData.getAuthentication();
			break;
		case LIKE_POST:
			postId = id;
			url = GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID
					+ "/user/" + GlobalData.USER_ID + "/post/" + postId
					+ "/like/?h=" + GlobalData.getAuthentication();

			break;
		case DISLIKE_POST:
			postId = id;
			url = GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID
					+ "/user/" + GlobalData.USER_ID + "/post/" + postId
					+ "/dislike/?h=" + GlobalData.getAuthentication();

			break;
		}
	}

	@Override
	protected Integer doInBackground(String... params) {
		// the query carries the auth hash, so only the path is logged
		Log.printLog(1, "like/dislike req url :"
				+ (url != null ? url.split("\\?")[0] : null));
		String response = GlobalData.getDataFromServer(url, mContext);
		Log.printLog(1, "response from like/dislike req: " + response);
		// -1 doubles as the failure marker, so a missing data key, a parse error and a server data
		// value of -1 all end up in the same branch of onPostExecute.
		Integer result = -1;
		try {
			JSONObject object = new JSONObject(response);
			result = object.getInt("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		// Maintenance or lost connection silence both the success callbacks and the error toast.
		if (result != -1) {
			if (GlobalData.IS_MAINTAINCE || GlobalData.LOST_CONNECTION) {
			} else {
				// Each constructor sets one activity field, so at most one branch of each chain
				// fires; a finishing activity gets nothing.
				if (type == LIKE_THREAD) {
					if (timelineAct != null && !timelineAct.isFinishing()) {
						timelineAct.callbackAfterLikeThread(result);
					} else {
						if (detailAct != null && !detailAct.isFinishing())
							detailAct.callbackAfterLikeThread(result);
					}
				} else if (type == DISLIKE_THREAD) {
					if (timelineAct != null && !timelineAct.isFinishing()) {
						timelineAct.callbackAfterDislikeThread(result);
					} else {
						if (detailAct != null && !detailAct.isFinishing())
							detailAct.callbackAfterDislikeThread(result);
					}
				} else if (type == LIKE_POST) {
					if (timelineAct != null && !timelineAct.isFinishing()) {
						// The timeline like callback needs the view holder; with holder null the
						// result is dropped, with no fall-through to the other activities.
						if (holder != null){
							timelineAct.callbackAfterLikePost(postId, result, holder);
						}
					} else {
						if (postDetailAct != null && !postDetailAct.isFinishing()) {
							postDetailAct.callbackAfterLikePost(postId, result);
						} else {
							if (myTimelineAct != null && !myTimelineAct.isFinishing()) {
								
								myTimelineAct.callbackAfterLikePost(postId, result);
								
							} else {
								
								if (otherTimelineAct != null && !otherTimelineAct.isFinishing()) {
									otherTimelineAct.callbackAfterLikePost(postId, result);
								}
							}
						}
					}

				} else if (type == DISLIKE_POST) {
					if (timelineAct != null && !timelineAct.isFinishing()) {
						// Unlike the like case, the timeline dislike callback takes no holder.
						timelineAct.callbackAfterDisLikePost(postId, result);
					} else {
						if (postDetailAct != null && !postDetailAct.isFinishing()){
							postDetailAct.callbackAfterDisLikePost(postId, result);
						} else {
							if (myTimelineAct != null && !myTimelineAct.isFinishing()) {
								myTimelineAct.callbackAfterDisLikePost(postId, result);
							} else {
								if (otherTimelineAct != null && !otherTimelineAct.isFinishing()) {
									otherTimelineAct.callbackAfterDisLikePost(postId, result);
								}
							}
						}
					}
				}
			}
		} else {
			// On failure only ThreadDetailActivity, ThreadTimeLineActivity and PostDetailActitity
			// get a toast; a MyTimelineActivity or OtherTimelineActivity caller gets neither a
			// callback nor a message.
			if (GlobalData.IS_MAINTAINCE || GlobalData.LOST_CONNECTION) {
			} else {
				if (detailAct != null && !detailAct.isFinishing()) {
					detailAct.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// makeText receives the resource id from getIdentifier, so the
							// fg_like_error string is resolved by name at run time.
							Toast.makeText(
									detailAct,
									detailAct
											.getResources()
											.getIdentifier(
													"fg_like_error",
													"string",
													detailAct
															.getPackageName()),
									1000).show();

						}
					});

				} else if (timelineAct != null && !timelineAct.isFinishing()) {
					timelineAct.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(
									timelineAct,
									timelineAct
											.getResources()
											.getIdentifier(
													"fg_like_error",
													"string",
													timelineAct
															.getPackageName()),
									1000).show();

						}
					});
				} else if (postDetailAct != null
						&& !postDetailAct.isFinishing()) {
					postDetailAct.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(
									postDetailAct,
									postDetailAct
											.getResources()
											.getIdentifier(
													"fg_like_error",
													"string",
													postDetailAct
															.getPackageName()),
									1000).show();

						}
					});

				}
			}
		}

	}

}
