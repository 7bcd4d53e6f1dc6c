/*
 * Loads the next page of one HomeActivity thread list, chosen by threadType, through the public
 * Runnable loadMoreListItems. That runnable fetches and parses the page and posts a mergeThread
 * runnable to the UI thread for each entry, which updates the matching adapter item or appends to
 * the shared list more. It then posts returnRes, which adds more to the adapter, hides the
 * progress bar, ends the pull-to-refresh and clears the activity's load-more flag. Each thread's
 * updated_at is kept in SharedPreferences under its oid to flag new posts, and the paging cursors
 * in GlobalData are advanced after the last entry.
 */
package jp.welvivo.frienger.connect;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ProgressBar;

import com.android.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.HomeActivity;
import jp.welvivo.frienger.adapter.ListThreadAdapter;
import jp.welvivo.frienger.baseclass.User;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadMoreThread {

	private ProgressBar progress;
	private ListThreadAdapter mAdapter;
	private PullToRefreshListView list;
	private int threadType;
	/**
	 * Recreated at the start of each run and written only by mergeThread runnables on the UI
	 * thread. Because runOnUiThread work is handled in call order, returnRes sees every merge
	 * posted before it.
	 */
	ArrayList<jp.welvivo.frienger.baseclass.Thread> more;
	private HomeActivity act;
	public LoadMoreThread(ProgressBar progress, ListThreadAdapter adapter,
			PullToRefreshListView list,int threadType, Activity act) {
		super();
		this.progress = progress;
		this.mAdapter = adapter;
		this.list = list;
		this.threadType = threadType;
		// Throws ClassCastException unless the activity passed in is a HomeActivity.
		this.act = (HomeActivity)act;
	}
	public Runnable loadMoreListItems = new Runnable() {
		@Override
		public void run() {
			more = new ArrayList<jp.welvivo.frienger.baseclass.Thread>();
			String url = "";
			String token = GlobalData.getAuthentication();
			// Type 1 pages by an offset, type 2 by the oid of the last thread already loaded, and
			// type 3 by an offset. Any other value leaves url empty.
			switch (threadType) {
			case 1:
				url = GlobalData.BASE_URL + "/api/v1/apps/"
						+ GlobalData.APP_ID +"/user/"+GlobalData.USER_ID+
						"/group/hot_threads/?index="
						+ GlobalData.HOT_THREAD_MIN_P
						+ "&h=" + token;
				break;
			case 2:
				url = GlobalData.BASE_URL + "/api/v1/apps/"
						+ GlobalData.APP_ID +"/user/"+GlobalData.USER_ID+
						"/group/newest_threads/?min="
						+ GlobalData.NEW_THREAD_MIN_ID
						+ "&h=" + token;
				break;
			case 3:
				// USER_ID fills both the user and the group path segments.
				url = GlobalData.BASE_URL + "/api/v1/apps/"
						+ GlobalData.APP_ID +"/user/"+GlobalData.USER_ID+"/group/"+
						GlobalData.USER_ID+"/my_threads/?index="
						+ GlobalData.MY_THREAD_MIN + "&h=" + token;
				break;
			}
			Log.printLog(1,"load more data url: "+url);
			String data = GlobalData.getDataFromServer(url, list.getContext());
			Log.printLog(1,"response data: "+data);
			try {
				JSONArray array = new JSONArray(data);
				for (int i = 0; i < array.length(); i++) {
					JSONObject groupInfo = array.getJSONObject(i);
					int number_members = groupInfo.getInt("number_members");
					int number_posts = groupInfo.getInt("number_posts");
					int total_like = groupInfo.getInt("total_likes");
					int total_dislike = groupInfo.getInt("total_dislikes");
					boolean is_joined = groupInfo.getBoolean("is_joined");
					boolean like = groupInfo.getBoolean("is_liked");
					boolean dislike = groupInfo.getBoolean("is_disliked");
					String des = groupInfo.getString("description");
					String id = groupInfo.getString("oid");
					String name = groupInfo
							.getString("title");
					String icon = groupInfo.getString("avatar");
					String cover = groupInfo.getString("cover");
					int timeUpdate = 0;
					// The newest list shows created_at, while the others show updated_at.
					if(threadType!=2){
						timeUpdate = groupInfo.getInt("updated_at");
					}else{
						timeUpdate = groupInfo.getInt("created_at");
					}

					JSONObject authorInfo = groupInfo
							.getJSONObject("author");
					String authorID = authorInfo.getString("oid");
					String authorIcon = authorInfo.getString("avatar");
					String authorName = authorInfo.getString("name");
					User author = new User(authorID,
							authorName, authorIcon);
					Boolean hasNewPost = false;
					// Compare the stored update time with the current one to flag new posts
					SharedPreferences pref = list.getContext()
							.getSharedPreferences(GlobalData.THREAD_KEY, 0);
					// Detection always uses updated_at. If 100 is stored and 120 arrives, the
					// thread is flagged and 120 is saved. A stored -1 or an absent key only saves
					// the value, and an equal value writes nothing.
					int current = groupInfo.getInt("updated_at");
					if (pref.contains(id)) {
						int previous = pref.getInt(id, 0);
						Log.printLog(2,"previous :"+previous+";current: "+current);
						if (previous!=current
								&&previous!=-1) {
							hasNewPost = true;
							pref.edit().putInt(id,
									current).commit();
						}else if(previous==-1){
							pref.edit()
							.putInt(id, current)
							.commit();
						}
					} else {
						pref.edit().putInt(id, current).commit();
					}
					int permission = 0;
					// visited is optional and becomes permission, defaulting to 0.
					if(groupInfo.has("visited")){
						permission = groupInfo.getInt("visited");
					}
					jp.welvivo.frienger.baseclass.Thread group = new jp.welvivo.frienger.baseclass.Thread(id, name, des, icon, cover, number_members, number_posts, total_like, total_dislike, timeUpdate, hasNewPost, author, threadType, is_joined, like, dislike,permission);
					// Merging is posted because it reads and writes the adapter, which belongs to
					// the UI thread.
					act.runOnUiThread(mergeThread(more, group));
					// With HOT_THREAD_MIN_P at 20 and a page of 10, the last index i is 9, so the
					// cursor becomes 20 + 9 + 1 = 30. Type 2 instead stores the last thread's oid.
					// An empty page changes nothing.
					if(i==array.length()-1){
						if(threadType==1){
							GlobalData.HOT_THREAD_MIN_P = GlobalData.HOT_THREAD_MIN_P+i+1;
						}else if(threadType==2){
							GlobalData.NEW_THREAD_MIN_ID = id;
						}else if(threadType==3){
							GlobalData.MY_THREAD_MIN = GlobalData.MY_THREAD_MIN+i+1;
						}
					}

				}

			} catch (Exception e) {
				// A parse or network failure stops the loop, ends the refresh and clears the flag.
				// returnRes is still posted below when the flags allow, so threads merged before
				// the failure are still added.
				e.printStackTrace();
				act.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						setCheckLoadMore(threadType, false);
						list.onRefreshComplete();
						progress.setVisibility(View.INVISIBLE);
					}
				});
			}

			// Notify the loading more operation has finished
			if(!GlobalData.IS_MAINTAINCE){
				// When either flag is set, returnRes is never posted, so a successful load leaves
				// the progress bar and the load-more flag unchanged.
				if(!GlobalData.LOST_CONNECTION){
					act.runOnUiThread(returnRes);
				}
			}
		}
	};
	private Runnable returnRes = new Runnable() {

		@Override
		public void run() {
			// more is null only if loadMoreListItems has never run.
			if (more != null && more.size() > 0) {
				for (int i = 0; i < more.size(); i++) {
					mAdapter.add(more.get(i));
				}
			}

			progress.setVisibility(View.INVISIBLE);
			mAdapter.notifyDataSetChanged();
			list.onRefreshComplete();

			// Clearing the flag last lets the activity start another load only after this page is
			// shown.
			setCheckLoadMore(threadType, false);
		}
	};
	
	/**
	 * Maps the list type to the matching HomeActivity setter. Other types are ignored.
	 */
	private void setCheckLoadMore(int threadType,boolean check){
		switch(threadType){
		case 1:
			act.setCheckLoadMoreInHotThreadList(check);
			break;
		case 2:
			act.setCheckLoadMoreInNewThreadList(check);
			break;
		case 3:
			act.setCheckLoadMoreInMyThreadList(check);
			break;
		}
	
	}
	/**
	 * Runs on the UI thread: updates the adapter item with the same id, or queues the thread in
	 * more for returnRes to add.
	 */
	private Runnable mergeThread(final ArrayList<jp.welvivo.frienger.baseclass.Thread> more,
			final jp.welvivo.frienger.baseclass.Thread group) {
		return new Runnable() {
			@Override
			public void run() {
				int index = checkThreadIdExisted(group.getId());
				if (index == -1) {
					more.add(group);
				} else {
					// Only the fields set below are copied. Like, dislike and permission keep
					// their old values on an existing item.
					mAdapter.getItem(index).setThreadName(
							group.getThreadName());
					mAdapter.getItem(index).setThreadDescription(
							group.getThreadDescription());
					mAdapter.getItem(index).setThreadCover(
							group.getCover());
					mAdapter.getItem(index).setThreadIcon(
							group.getIcon());
					mAdapter.getItem(index).setTotalMember(group.getTotalMember());
					mAdapter.getItem(index).setTotalPost(group.getTotalPost());
					mAdapter.getItem(index).setTotalLike(group.getTotalLike());
					mAdapter.getItem(index).setTotalDislike(group.getTotalDislike());
					mAdapter.getItem(index).setTimeUpdate(group.getTimeUpdate());
					mAdapter.getItem(index).setNewPost(group.isNewPost());
					mAdapter.getItem(index).setThreadAuthor(group.getThreadAuthor());
					mAdapter.getItem(index).setThreadType(group.getThreadType());
					mAdapter.getItem(index).setJoined(group.isJoined());
				}
			}
		};
	}
	/**
	 * Linear scan by thread oid, returning the first matching position or -1.
	 */
	private int checkThreadIdExisted(String id) {

		for (int i = 0; i < mAdapter.getCount(); i++) {
			if (mAdapter.getItem(i).getId().equals(id))
				return i;
		}
		return -1;
	}
}
