/*
 * Fetches the next page of notifications and hands the ones not yet listed to the notification
 * screen. The request URL is fixed in the constructor from the shared paging index
 * GlobalData.NOTIFICATION_LIST_MIN_ID, so a new task must be built after each page for the
 * advanced index to take effect. doInBackground turns each JSON entry into a Notification, updates
 * adapter items that share its oid in place, and collects the rest. After the last entry it
 * advances the index by the page size, and onPostExecute passes the collected list to
 * NotificationUI.updateView unless the maintenance or lost-connection flag is set.
 */
package jp.welvivo.frienger.connect;

import android.os.AsyncTask;

import java.util.ArrayList;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.adapter.NotificationAdapter;
import jp.welvivo.frienger.baseclass.Notification;
import jp.welvivo.frienger.ui.NotificationUI;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadMoreNotification extends AsyncTask<String, Void, ArrayList<Notification>> {
	NotificationAdapter mAdapter;
	NotificationUI UIview;
	String url;

	public LoadMoreNotification(NotificationAdapter adapter, NotificationUI ui) {
		mAdapter = adapter;
		UIview = ui;
		// The paging index is read once here, so later changes to it do not affect this task's
		// request.
		url = GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID+"/user/"+GlobalData.USER_ID+"/notifications/all/?index="+GlobalData.NOTIFICATION_LIST_MIN_ID+"&h="+GlobalData.getAuthentication();
	}
	
	/**
	 * Linear scan of the adapter by oid, returning the position of the first match or -1; it runs
	 * up to twice per parsed entry.
	 */
	private int checkNotifyIdExisted(String oid) {
		for (int i = 0; i < mAdapter.getCount(); i++) {
			if (mAdapter.getItem(i).getId().equals(oid)) {
				return i;
			}
		}
		return -1;

	}

	@Override
	protected ArrayList<jp.welvivo.frienger.baseclass.Notification> doInBackground(
			String... params) {
		Log.printLog(1,"load more notify url: "+url);
		String data = GlobalData
				.getDataFromServer(url,mAdapter.getContext());
		
		Log.printLog(1,"load more notify response: "+data);
		ArrayList<jp.welvivo.frienger.baseclass.Notification> more = new ArrayList<Notification>();
		try {
			JSONArray array = new JSONArray(data);
			for (int i = 0; i < array.length(); i++) {
				JSONObject notify_item = array.getJSONObject(i);
				String time = GlobalData.getStandardTime((notify_item
						.getInt("created")));
				JSONObject actor = notify_item.getJSONObject("from_user");
				String authorName = actor.getString("name");
				String authorAvatar = actor.getString("avatar");
				int event_type = notify_item.getInt("type");
				int viewed = notify_item.getInt("viewed");
				// The author name is prefixed to the server message with no separator.
				String content = authorName + notify_item.getString("message");
				String post_id = notify_item.getString("obj_event");
				String oid = notify_item.getString("oid");
				Notification notify;
				// Only types 1, 3, 4 and 5 read group_title and use the constructor that takes a
				// group name, so entries of other types need not carry that key.
				if (event_type == 4 || event_type == 3 || event_type == 5 || event_type ==1) {
					String group_name = notify_item.getString("group_title");
					notify = new Notification(oid, post_id, authorAvatar, time,
							authorName, event_type, content,
							notify_item.getString("obj_event"),group_name, viewed);
				} else {
					notify = new Notification(oid, post_id, authorAvatar, time,
							authorName, event_type, content,
							notify_item.getString("obj_event"),viewed);
				}
				// Known entries are updated in place and left out of more, so the screen never
				// gets a duplicate. The group name and the second obj_event argument are not
				// copied onto the existing item.
				if (checkNotifyIdExisted(oid) == -1) {
					more.add(notify);
				} else {
					int index = checkNotifyIdExisted(oid);
					mAdapter.getItem(index).setPost_id(post_id);
					mAdapter.getItem(index).setUserAvatar(authorAvatar);
					mAdapter.getItem(index).setCreated_time(time);
					mAdapter.getItem(index).setUserName(authorName);
					mAdapter.getItem(index).setType(event_type);
					mAdapter.getItem(index).setContent(content);
					mAdapter.getItem(index).setViewed(viewed);
				}
				// With the index at 20 and a page of 10 entries, the last entry sets it to 30. An
				// empty array skips the loop and leaves the index unchanged.
				if(i==array.length()-1){
					GlobalData.NOTIFICATION_LIST_MIN_ID = GlobalData.NOTIFICATION_LIST_MIN_ID+array.length();
				}
			}

		} catch (JSONException e) {

			// A bad or missing key stops the loop. Entries parsed before it are still returned,
			// but the index is not advanced.
			e.printStackTrace();
		}

		return more;
	}

	@Override
	protected void onPostExecute(
			ArrayList<jp.welvivo.frienger.baseclass.Notification> result) {

		super.onPostExecute(result);
		if(!GlobalData.IS_MAINTAINCE){
			if(!GlobalData.LOST_CONNECTION){
				UIview.updateView(result);
			}
		}

	}

}
