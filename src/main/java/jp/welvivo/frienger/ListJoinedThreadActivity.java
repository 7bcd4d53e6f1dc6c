/*
 * Shows the threads joined within a group identified by the userId extra, loading them page by
 * page. onCreate starts a GetListJoinedThread task for the first page, and
 * callbackAfterGetJoinedThread takes a result list, installs the adapter and sets the tap and
 * end-of-list listeners. Reaching the last item runs loadMoreListItems on a new worker thread,
 * which fetches and parses the next page and passes it to postPage. postPage switches to the UI
 * thread, where returnRes appends the page. Tapping a row opens ThreadTimeLineActivity with the
 * thread's details, and onResume then clears that thread's new-post flag and records its update
 * time.
 */
package jp.welvivo.frienger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.pulltorefresh.library.PullToRefreshBase;
import com.android.pulltorefresh.library.PullToRefreshListView;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import jp.welvivo.frienger.adapter.ListThreadAdapter;
import jp.welvivo.frienger.baseclass.User;
import jp.welvivo.frienger.connect.GetListJoinedThread;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListJoinedThreadActivity extends Activity implements View.OnClickListener
{
	PullToRefreshListView list;
	View footerView;
	ListThreadAdapter mAdapter;
	/**
	 * mThread backs the adapter once the first load succeeds, and more holds the latest page
	 * handed to returnRes on the UI thread.
	 */
	ArrayList<jp.welvivo.frienger.baseclass.Thread> mThread, more;
	ProgressBar progress;
	/**
	 * userId stays "" when the launching intent has no extras, because the exception from the null
	 * bundle is swallowed in onCreate.
	 */
	String userId = "";
	String previousThreadId = "";
	ImageView imgBackToGame;
	/**
	 * The flag is set on the UI thread when a page load starts and cleared in postPage, so a
	 * second load cannot start while one is pending.
	 */
	boolean isLoadingMore = false;
	
	private final String LOAD_MORE_THREADS = "Load more threads in ListJoinedThread";
	
	/**
	 * This runs on a worker thread. The index parameter is the number of threads already held, so
	 * with 20 loaded it asks for index=20 and the next page follows on.
	 */
	private Runnable loadMoreListItems = new Runnable() {
		@Override
		public void run() 
		{
			final ArrayList<jp.welvivo.frienger.baseclass.Thread> page = new ArrayList<jp.welvivo.frienger.baseclass.Thread>();
			Log.printLog(2, "SIZE OF LIST : " + ListJoinedThreadActivity.this.mThread.size());
			String json = GlobalData.getDataFromServer(GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID + "/user/" + GlobalData.USER_ID + "/group/" + userId + "/my_threads/?h=" + GlobalData.getAuthentication()
					+ "&index=" + ListJoinedThreadActivity.this.mThread.size(), ListJoinedThreadActivity.this);
			
			try
			{
				// A parse error or a missing key throws, and the exception is caught below.
				// An empty page is then posted, so no rows from this page are added.
				JSONArray arrThread = new JSONArray(json);
				
				for (int j = 0; j < arrThread.length(); j++) 
				{
					JSONObject jsonThread = arrThread.getJSONObject(j);

					String id = jsonThread.getString("oid");
					String title = jsonThread.getString("title");
					String description = jsonThread.getString("description");
					String icon = jsonThread.getString("avatar");
					String bg = jsonThread.getString("cover");
					int totalMember = jsonThread.getInt("number_members");
					int totalPost = jsonThread.getInt("number_posts");
					int totalLike = jsonThread.getInt("total_likes");
					int totalDislike = jsonThread.getInt("total_dislikes");
					int timeUpdate = jsonThread.getInt("updated_at");
					
					User user = new User(jsonThread.getJSONObject("author").getString("oid"), jsonThread.getJSONObject("author").getString("name"), jsonThread.getJSONObject("author").getString("avatar"));
					boolean isJoined = jsonThread.getBoolean("is_joined");
					boolean isLiked = jsonThread.getBoolean("is_liked");
					boolean isDisliked = jsonThread.getBoolean("is_disliked");
					// visited is optional in the response and defaults to 0. Any other missing key
					// throws and drops the whole page.
					int visited = 0;
					if(jsonThread.has("visited")){
						visited = jsonThread.getInt("visited");
					}
										
					jp.welvivo.frienger.baseclass.Thread thr = new jp.welvivo.frienger.baseclass.Thread(id, title, description, icon, bg,
							totalMember, totalPost, totalLike, totalDislike,
							timeUpdate, false, user, 0, isJoined,isLiked,isDisliked, visited);
					page.add(thr);
					// remember the id of the last loaded thread
					if (j == arrThread.length() - 1)
					{
						// This is overwritten with the id of the last thread in each page, so a
						// page of three sets the third id. An empty page leaves it unchanged.
						GlobalData.LIST_JOINED_MIN_ID = id;
					}
				}
				
				// During maintenance or a lost connection, null is posted. That clears the loading
				// flag but leaves the list, the progress bar and the refresh state untouched.
				if (!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION)
					postPage(page);
				else
					postPage(null);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				postPage(new ArrayList<jp.welvivo.frienger.baseclass.Thread>());
			}
		}
	};
	
	private void postPage(final ArrayList<jp.welvivo.frienger.baseclass.Thread> page)
	{
		// Both the success path and the exception path pass through here, so isLoadingMore is
		// reset on the UI thread and the next scroll to the end can load again.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isLoadingMore = false;
				if (page != null)
				{
					more = page;
					returnRes.run();
				}
			}
		});
	}

	private Runnable returnRes = new Runnable()
	{
		@Override
		public void run() {
		
			// Rows are appended rather than replaced, so earlier pages stay in place and the new
			// ones follow them.
			if (more != null && more.size() > 0)
			{
				for (int i = 0; i < more.size(); i++)
				{
					mThread.add(more.get(i));
				}
			}
			progress.setVisibility(View.INVISIBLE);
			mAdapter.notifyDataSetChanged();
			// This ends the refresh indicator even though pull-to-refresh is disabled in
			// callbackAfterGetJoinedThread.
			list.onRefreshComplete();
		}
	};

	/**
	 * Only a successful result installs the list, adapter and listeners. On failure the list stays
	 * empty and scrolling to the end never loads more.
	 */
	public void callbackAfterGetJoinedThread(boolean success, ArrayList<jp.welvivo.frienger.baseclass.Thread> result) 
	{
		if (success)
		{
			mThread = result;
			mAdapter = new ListThreadAdapter(
					getApplication(),
					getApplication().getResources().getIdentifier("fg_thread_list_item", "layout", getApplication().getPackageName()),
					mThread);
			list.setAdapter(mAdapter);

			list.setPullToRefreshEnabled(false);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,long rowId)
				{
					try
					{
						Intent intent = new Intent(ListJoinedThreadActivity.this,ThreadTimeLineActivity.class);
						
						// position counts header views, so it is shifted to an index into mThread:
						// with one header, position 1 maps to index 0. The id is kept so that
						// onResume can find this thread. Tapping the footer gives an index one
						// past the end, and the catch below absorbs the resulting exception.
						previousThreadId = mThread.get(position
								- list.getRefreshableView().getHeaderViewsCount()).getId();
						
						intent.putExtra("threadId", previousThreadId);
						intent.putExtra("threadName", mThread.get(position- list.getRefreshableView().getHeaderViewsCount()).getThreadName());
						intent.putExtra("threadDes",  mThread.get(position- list.getRefreshableView().getHeaderViewsCount()).getThreadDescription());
						intent.putExtra("threadAvatar", mThread.get(position- list.getRefreshableView().getHeaderViewsCount()).getIcon());
						intent.putExtra("threadBg", mThread.get(position
								- list.getRefreshableView().getHeaderViewsCount()).getCover());
						intent.putExtra("threadAuthorId", mThread.get(position
								- list.getRefreshableView().getHeaderViewsCount()).getThreadAuthor().getUserID());

						intent.putExtra("timeUpdate", mThread.get(position
								- list.getRefreshableView().getHeaderViewsCount()).getTimeUpdate());
						intent.putExtra("totalLike",	mThread.get(position
								- list.getRefreshableView().getHeaderViewsCount()).getTotalLike());
						intent.putExtra("totalDislike",	mThread.get(position
								- list.getRefreshableView().getHeaderViewsCount()).getTotalDislike());
						intent.putExtra("totalMember", mThread.get(position
								- list.getRefreshableView().getHeaderViewsCount()).getTotalMember());
						intent.putExtra("totalPost", mThread.get(position
								- list.getRefreshableView().getHeaderViewsCount()).getTotalPost());
						intent.putExtra("isJoined", mThread.get(position
								- list.getRefreshableView().getHeaderViewsCount()).isJoined());
						intent.putExtra("isLiked", mThread.get(position
								- list.getRefreshableView().getHeaderViewsCount()).isLiked());
						intent.putExtra("isDisliked", mThread.get(position
								- list.getRefreshableView().getHeaderViewsCount()).isDisliked());
						startActivity(intent);
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}
			});
			list.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
			{
				@Override
				public void onLastItemVisible() 
				{
					// This callback can fire repeatedly while the end stays visible, and the flag
					// makes later calls return until postPage clears it.
					if (isLoadingMore)
						return;
					isLoadingMore = true;
					GlobalData.trackUserBehavior(LOAD_MORE_THREADS, ListJoinedThreadActivity.this);
					
					progress.setVisibility(View.VISIBLE);
					// This is java.lang.Thread, not the app's thread model, which is why the model
					// type is written fully qualified throughout this class.
					Thread thread = new Thread(null, loadMoreListItems);
					thread.start();
				}
			});
		}
	}

	/**
	 * A linear search returns the index of the first thread whose id matches, or -1 when none
	 * does.
	 */
	private int getThreadIndex(String id) 
	{
		for (int i = 0; i < mThread.size(); i++) 
		{
			if (mThread.get(i).getId().equals(id))
				return i;
		}

		return -1;
	}

	@Override
	public void onClick(View v) 
	{
		int btnId = v.getId();
		if(btnId == getApplication().getResources().getIdentifier("imgBack", "id", getApplication().getPackageName()))
		{
			finish();
		}
		else if(btnId == getResources().getIdentifier("imgBackToGame", "id", getPackageName()))
		{
			// The shared flag makes the screens that check it in onResume close themselves in
			// turn, including this one if it resumes.
			GlobalData.isQuit = true;
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// isRunning stays true from creation until onStop clears it.
		GlobalData.isRunning = true;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The previous value marks a cold start: when GlobalData.application was null, resetApp is
		// called and no views or load are set up.
		Context tempContext = GlobalData.application;
		GlobalData.application = this;
		
		setContentView(getApplication().getResources().getIdentifier("fg_list_joined_thread_layout", "layout", getApplication().getPackageName()));
		if(tempContext == null)
		{
			GlobalData.resetApp(this);
		}
		else
		{
			try
			{
				Bundle bundle = getIntent().getExtras();
				userId = bundle.getString("userId");
			} 
			catch (Exception ex) {}
			
			list = (PullToRefreshListView) findViewById(getApplication().getResources().getIdentifier("lvListThread", "id", getApplication().getPackageName()));
			LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			footerView = inflater.inflate(getApplication().getResources().getIdentifier("footerlistview", "layout", getApplication().getPackageName()), null, false);
			list.getRefreshableView().addFooterView(footerView);
			progress = (ProgressBar) findViewById(getApplication().getResources().getIdentifier("progressbar_more", "id", getApplication().getPackageName()));
			progress.setVisibility(View.INVISIBLE);
			
			ImageView imgBack = (ImageView)findViewById(getApplication().getResources().getIdentifier("imgBack", "id", getApplication().getPackageName()));
			imgBack.setOnClickListener(this);
			
			imgBackToGame = (ImageView)findViewById(getResources().getIdentifier("imgBackToGame", "id", getPackageName()));
			imgBackToGame.setOnClickListener(this);
			
			// The first page uses the same URL as loadMoreListItems but without an index
			// parameter.
			GetListJoinedThread getList = new GetListJoinedThread(this, GlobalData.BASE_URL
					+ "/api/v1/apps/"
					+ GlobalData.APP_ID
					+ "/user/"
					+ GlobalData.USER_ID + "/group/" + userId
					+ "/my_threads/?h=" + GlobalData.getAuthentication());
			getList.execute();
		}
	}

	@Override
	public void onResume() 
	{
		if(GlobalData.isQuit == true)
			finish();
		
		// Both are null until the first load succeeds, so before then only the isQuit check has
		// any effect here.
		if (mThread != null && mAdapter != null) 
		{
			int position = getThreadIndex(previousThreadId);
	
			// Only a thread flagged with a new post is cleared. Its update time is then stored
			// under its id in the THREAD_KEY preferences.
			if (position != -1 && mThread.get(position).isNewPost) 
			{
				mThread.get(position).setNewPost(false);
	
				// store the update time of the thread just viewed
				SharedPreferences preferences = getSharedPreferences(GlobalData.THREAD_KEY, Context.MODE_PRIVATE);
				String key = mThread.get(position).getId();
				int value = mThread.get(position).getTimeUpdate();
				preferences.edit().putInt(key, value).commit();
			}
			
			mAdapter.notifyDataSetChanged();
		}
		
		super.onResume();
	}
	
	@Override
	  public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	  }
	
	@Override
	  public void onStop() {
		super.onStop();
		GlobalData.isRunning = false;
	    EasyTracker.getInstance(this).activityStop(this);
	  }
}
