/*
 * Downloads one thread's timeline in the background and hands it to ThreadTimeLineActivity.
 * doInBackground fetches mUrl and turns each entry of the response's data array into a Post,
 * nesting a parent Post for reposts. It keeps the thread's group object and join flag in fields
 * and updates the shared paging ids GlobalData.TL_MAX_ID and TL_MIN_ID. onPostExecute reads those
 * fields on the UI thread: a deleted thread gets an error dialog that closes the activity,
 * maintenance, lost connection or a finishing activity only clear the requesting flag, and
 * otherwise the activity's callback receives the posts.
 */
package jp.welvivo.frienger.connect;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.ThreadTimeLineActivity;
import jp.welvivo.frienger.baseclass.Post;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Thread timeline connector
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GetThreadTimeline extends AsyncTask<String, Void, ArrayList<Post>> {

	String mUrl;
	ThreadTimeLineActivity act;
	/**
	 * Starts true and turns false only when parsing throws; it is passed to the activity callback
	 * as the outcome.
	 */
	boolean success = true;
	boolean isJoined;
	String threadId;
	/**
	 * Set when the server answers with result_code 2001; it makes onPostExecute show the
	 * deleted-thread dialog instead of the normal callback.
	 */
	boolean isDeleted = false;
	/**
	 * Parsed group object of the response; stays null if parsing fails before it or the thread is
	 * deleted.
	 */
	JSONObject threadInfo;

	public GetThreadTimeline(ThreadTimeLineActivity act, String url,
			String threadId) {
		this.act = act;
		this.mUrl = url;
		this.threadId = threadId;
	}

	@Override
	protected ArrayList<Post> doInBackground(String... params) {
		ArrayList<Post> datas = new ArrayList<Post>();
		
		long tStart = System.currentTimeMillis();
		Log.printLog(2, "URL=" + mUrl);
		String response = GlobalData.getDataFromServer(mUrl, act);
		Log.printLog(2,
				"server response time: "
						+ (System.currentTimeMillis() - tStart));

		Log.printLog(2, response);

		try {

			// A response that is not a JSON object throws here and goes to the catch, which leaves
			// an empty list and success false.
			JSONObject object = new JSONObject(response);
			// Only code 2001 stops parsing; any other result_code falls through to the normal
			// group and data parsing.
			if (object.has("result_code")) {
				int result_code = object.getInt("result_code");
				isDeleted = result_code == 2001;
				if (isDeleted) {
					return null;
				}
			}

			Log.printLog(2, "GROUP=" + object.getString("group"));
			// getString coerces a nested object to its JSON text, so re-parsing accepts either an
			// embedded object or a string holding JSON.
			JSONObject jsonGroup = new JSONObject(object.getString("group"));
			threadInfo = jsonGroup;
			JSONArray jsonArray = new JSONArray(object.getString("data"));
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				JSONObject jsonAuthor = json.getJSONObject("author");
				JSONObject jsonContent = json.getJSONObject("content");

				// Built in one of three ways: plain post, repost whose parent is deleted, or
				// repost with a live parent; the two repost forms differ only in how the parent
				// Post is built.
				Post p;

				// if post have retweet comment
				if (!json.getString("parent_retweet").equals("")) {
					JSONObject parent = json.getJSONObject("parent");

					// if post's parent is deleted
					if (parent.getBoolean("deleted")) {
						JSONObject jsonAuthorReposted = parent
								.getJSONObject("author");
						// The deleted parent's content object is never read: its text becomes the
						// fg_post_deleted string resource, looked up by name, and its image an
						// empty string, while counts and flags still come from the parent.
						Post parentReposted = new Post(
								parent.getString("oid"),
								jsonAuthorReposted.getString("oid"),
								jsonAuthorReposted.getString("name"),
								jsonAuthorReposted.getString("avatar"),
								parent.getInt("order"),
								act.getResources().getString(
										act.getResources().getIdentifier(
												"fg_post_deleted", "string",
												act.getPackageName())),
								"",
								parent.getInt("number_like"),
								parent.getInt("number_dislike"),
								parent.getInt("total_reply"),
								parent.getInt("total_retweet"),
								parent.getInt("updated_at"),
								parent.getBoolean("is_liked"),
								parent.getBoolean("is_dislike"),
								parent.getString("parent_retweet"),
								parent.getInt("type"));
						// The reposting entry keeps its own text and image and carries the parent
						// Post as an extra argument.
						p = new Post(json.getString("oid"),
								jsonAuthor.getString("oid"),
								jsonAuthor.getString("name"),
								jsonAuthor.getString("avatar"),
								json.getInt("order"),
								jsonContent.getString("text"),
								jsonContent.getString("image"),
								json.getInt("number_like"),
								json.getInt("number_dislike"),
								json.getInt("total_reply"),
								json.getInt("total_retweet"),
								json.getInt("updated_at"),
								json.getBoolean("is_liked"),
								json.getBoolean("is_dislike"),
								json.getString("parent_retweet"),
								parentReposted,
								json.getInt("type"));

					} else {
						JSONObject jsonAuthorReposted = parent
								.getJSONObject("author");
						JSONObject jsonContentReposted = parent
								.getJSONObject("content");

						Post parentReposted = new Post(
								parent.getString("oid"),
								jsonAuthorReposted.getString("oid"),
								jsonAuthorReposted.getString("name"),
								jsonAuthorReposted.getString("avatar"),
								parent.getInt("order"),
								jsonContentReposted.getString("text"),
								jsonContentReposted.getString("image"),
								parent.getInt("number_like"),
								parent.getInt("number_dislike"),
								parent.getInt("total_reply"),
								parent.getInt("total_retweet"),
								parent.getInt("updated_at"),
								parent.getBoolean("is_liked"),
								parent.getBoolean("is_dislike"),
								parent.getString("parent_retweet"),
								parent.getInt("type"));
						p = new Post(json.getString("oid"),
								jsonAuthor.getString("oid"),
								jsonAuthor.getString("name"),
								jsonAuthor.getString("avatar"),
								json.getInt("order"),
								jsonContent.getString("text"),
								jsonContent.getString("image"),
								json.getInt("number_like"),
								json.getInt("number_dislike"),
								json.getInt("total_reply"),
								json.getInt("total_retweet"),
								json.getInt("updated_at"),
								json.getBoolean("is_liked"),
								json.getBoolean("is_dislike"),
								json.getString("parent_retweet"),
								parentReposted,
								json.getInt("type"));
					}

				} else {
					// Without parent_retweet the parent key is not read, and this constructor
					// takes no parent argument.
					p = new Post(json.getString("oid"),
							jsonAuthor.getString("oid"),
							jsonAuthor.getString("name"),
							jsonAuthor.getString("avatar"),
							json.getInt("order"),
							jsonContent.getString("text"),
							jsonContent.getString("image"),
							json.getInt("number_like"),
							json.getInt("number_dislike"),
							json.getInt("total_reply"),
							json.getInt("total_retweet"),
							json.getInt("updated_at"),
							json.getBoolean("is_liked"),
							json.getBoolean("is_dislike"),
							json.getString("parent_retweet"),
							json.getInt("type"));
				}
				datas.add(p);
				// The first entry's oid becomes TL_MAX_ID and the last's may become TL_MIN_ID, so
				// a one-entry array can set both to the same oid; an empty array leaves both
				// untouched.
				if (i == 0) {
					GlobalData.TL_MAX_ID = json.getString("oid");
				}
				if (i == jsonArray.length() - 1) {
					
					// With sortType 3 the lower bound moves only while the activity reports a
					// request in progress; any other sortType updates it. Example: sortType 3 with
					// isRequesting2Server false keeps the previous TL_MIN_ID.
					if (act.sortType != 3 ) {
						GlobalData.TL_MIN_ID = json.getString("oid");
					} else {
						if (act.isRequesting2Server()) {
							if (act.isRequesting2Server() && act.sortType == 3) {
								GlobalData.TL_MIN_ID = json.getString("oid");
							}
								
						} 
					}
						
				}

			}
			// Read after the loop, so a missing is_joined key throws even when every post parsed,
			// turning success false while datas keeps all posts.
			isJoined = object.getBoolean("is_joined");

		} catch (Exception e) {
			// Posts added before the failure stay in datas and are still returned.
			success = false;
			isJoined = false;
			
			e.printStackTrace();
		}

		return datas;
	}

	@Override
	protected void onPostExecute(ArrayList<Post> result) {
		// All four conditions skip callbackAfterGetThreadTimeLine, so the null list returned for a
		// deleted thread never reaches the activity.
		if (GlobalData.IS_MAINTAINCE || GlobalData.LOST_CONNECTION
				|| isDeleted || act.isFinishing()) {
			if (isDeleted && !act.isFinishing()) {

				act.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						AlertDialog.Builder builder = null;

						// API level 11 is the first with Theme_Holo_Light; older devices get the
						// default dialog theme.
						if (android.os.Build.VERSION.SDK_INT >= 11) {
							builder = new AlertDialog.Builder(
									new ContextThemeWrapper(act,
											android.R.style.Theme_Holo_Light));
						} else {
							builder = new AlertDialog.Builder(act);
						}

						builder.setTitle(act.getResources().getIdentifier(
								"fg_txtError", "string", act.getPackageName()));
						builder.setMessage(act.getResources().getIdentifier(
								"fg_thread_deleted", "string",
								act.getPackageName()));
						builder.setPositiveButton(
								act.getString(act.getResources().getIdentifier(
										"fg_btnOK", "string",
										act.getPackageName())),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();

										Intent data = new Intent();
										data.putExtra("threadId", threadId);
										// Result code 1 with the threadId extra is what the
										// activity hands back to its caller when it closes for a
										// deleted thread.
										act.setResult(1, data);
										act.finish();

									}
								});
						builder.create().show();

					}
				});
				// Cleared as soon as the dialog is shown, not when the user dismisses it.
				act.setRequesting2Server(false);
			} else {
				// Maintenance or lost connection only clear the requesting flag, and only while
				// the activity is still running.
				if (!act.isFinishing()) {
					act.setRequesting2Server(false);
				}
			}

		} else {
			act.callbackAfterGetThreadTimeLine(success, result, isJoined,
					threadInfo);
		}
	}

}
