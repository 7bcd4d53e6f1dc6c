/*
 * Loads the next page of users for a ListUserActivity from a URL supplied by the caller, through
 * the public Runnable loadMoreListItems. Each JSON entry becomes a User. One whose oid already
 * exists in the adapter has its avatar, name and follow state updated in place, and the others are
 * collected in more. After the last entry, GlobalData.USER_MEMBER_LIST_MIN_ID grows by the page
 * size, and returnRes, posted to the UI thread, appends more, hides the progress bar, ends the
 * refresh and clears the activity's load-more flag.
 */
package jp.welvivo.frienger.connect;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import com.android.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.ListUserActivity;
import jp.welvivo.frienger.adapter.ListUserAdapter;
import jp.welvivo.frienger.baseclass.User;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadMoreUser {
	private ProgressBar progress;
	private ListUserAdapter mAdapter;
	private PullToRefreshListView list;
	private String url;
	/**
	 * Recreated on each run and read by returnRes after parsing ends.
	 */
	ArrayList<User> more;
	private ListUserActivity act;
	public LoadMoreUser(ProgressBar progress,
			ListUserAdapter mAdapter, PullToRefreshListView list,Activity act, String url) {
		super();
		this.progress = progress;
		this.mAdapter = mAdapter;
		this.list = list;
		// Throws ClassCastException unless the activity is a ListUserActivity.
		this.act = (ListUserActivity)act;
		// The URL is kept as given and is not rebuilt from the paging index here.
		this.url = url;
	}
	public Runnable loadMoreListItems = new Runnable() {
		@Override
		public void run() {
			more = new ArrayList<User>();
			Log.printLog(2,"load more user url: "+url);
			String data = GlobalData.getDataFromServer(url, list.getContext());
			Log.printLog(2,"response data: "+data);
			try{
				JSONArray array = new JSONArray(data);
				for(int i=0;i<array.length();i++){
					JSONObject json = array.getJSONObject(i);
					String user_id=  json.getString("oid");
					String avatar = json.getString("avatar");
					String name = json.getString("name");
					boolean isFollow = json.getBoolean("is_follow");
					// introduce is optional and defaults to an empty string.
					String intro = "";
					if(json.has("introduce")){
						 intro = json.getString("introduce");
					}
				    User user = new User(user_id, name, avatar, isFollow,intro);
				    // Existing users are not added again, and their intro is not updated.
				    int checkId = checkUserIdExisted(user_id);
					if(checkId == -1){
						more.add(user);
					}else {
						mAdapter.getItem(checkId).setUserAvatar(avatar);
						mAdapter.getItem(checkId).setUserName(name);
						mAdapter.getItem(checkId).setFollow(isFollow);
					}
					// With the index at 40 and a page of 20 users, it becomes 60. An empty page
					// leaves it unchanged.
					if(i==array.length()-1){
						GlobalData.USER_MEMBER_LIST_MIN_ID = GlobalData.USER_MEMBER_LIST_MIN_ID+array.length();
					}
				}
			}catch(Exception e){
				// On failure, the users parsed so far remain in more, and returnRes below still
				// adds them when the flags allow.
				e.printStackTrace();
				act.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						act.setCheckLoadMore(false);
						list.onRefreshComplete();
						progress.setVisibility(View.INVISIBLE);
					}
				});
			}

			// Notify the loading more operation has finished
			if(!GlobalData.IS_MAINTAINCE){
				if(!GlobalData.LOST_CONNECTION){
					act.runOnUiThread(returnRes);
				}
			}
		}
	};
	private Runnable returnRes = new Runnable() {

		@Override
		public void run() {
			if (more != null && more.size() > 0) {
				for (int i = 0; i < more.size(); i++) {
					mAdapter.add(more.get(i));
				}
			}

			progress.setVisibility(View.INVISIBLE);
			mAdapter.notifyDataSetChanged();
			list.onRefreshComplete();

			// Clearing the flag last allows the next load to start only after the list has been
			// updated.
			act.setCheckLoadMore(false);
		}
	};
	
	private int checkUserIdExisted(String id) {

		for (int i = 0; i < mAdapter.getCount(); i++) {
			if (mAdapter.getItem(i).getUserID().equals(id))
				return i;
		}
		return -1;
	}
}
