/*
 * Android screen with two search tabs: a category list for finding threads and a paged list of
 * suggested friends. Views are looked up by resource name in onCreate, which also starts the
 * category fetch. The callbackAfter… methods put fetched lists into adapters and show the matching
 * list. For friend paging, reaching the last row runs loadMoreListItems on a background thread; it
 * fills the shared field more, and returnRes then appends it on the UI thread. The flags
 * loadingMore and checkLoadingListFriend, and SUGGEST_FRIEND_INDEX, keep overlapping requests and
 * paging offsets in step.
 */
package jp.welvivo.frienger;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.pulltorefresh.library.PullToRefreshBase;
import com.android.pulltorefresh.library.PullToRefreshListView;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import jp.welvivo.frienger.adapter.ListCategoryAdapter;
import jp.welvivo.frienger.adapter.ListThreadAdapter;
import jp.welvivo.frienger.adapter.ListUserAdapter;
import jp.welvivo.frienger.baseclass.Category;
import jp.welvivo.frienger.baseclass.User;
import jp.welvivo.frienger.connect.GetListCategory;
import jp.welvivo.frienger.connect.SearchFriendSuggest;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Covers executeOnExecutor, which exists only from API 11; the SDK_INT check in onCreate picks
 * plain execute on older devices.
 */
@TargetApi(11)
public class ThreadAndFriendSearchActivity extends Activity implements View.OnClickListener{
	/**
	 * All three lists share one area of the layout, and each screen state makes one visible and
	 * the other two invisible.
	 */
	PullToRefreshListView lvCategory,lvSearchResult,lvFriend;
	ArrayList<jp.welvivo.frienger.baseclass.Thread> mThread;
	ArrayList<Category> mCategory;
	ListCategoryAdapter mCategoryAdapter;
	ListThreadAdapter mThreadAdapter;
	ListUserAdapter mUserAdapter;
	ArrayList<User> mUser;
	/**
	 * Sent unchanged as the "mode" extra when the search box opens the advanced search screen.
	 */
	int searchMode = 1; // 1 : thread, 2: friend
	ImageView imgBack;
	ImageView imgHome;
	TextView txtTitle;
	EditText edtSearch;
	View footerView;
	ProgressBar progress;
	LinearLayout llUserSuggest;
	TextView txtThreadTab,txtFriendTab;
	
	/**
	 * Paging offset sent as the index query parameter. Each friend that loadMoreListItems parses
	 * adds one, so a page of 20 parsed from index 0 makes the next request ask for index=20.
	 * Opening the friend tab with no list reset it to 0.
	 */
	public int SUGGEST_FRIEND_INDEX = 0;
	
	/**
	 * Event labels passed to GlobalData.trackUserBehavior when a tab is chosen or more friends are
	 * loaded.
	 */
	private final String THREAD_TAB_SEARCH = "Thread Search";
	private final String FRIEND_TAB_SEARCH = "Friend Search";
	private final String LOAD_MORE_FRIENDS = "Load more friends in friend search";
	
	/**
	 * True while the first friend-suggestion request is pending. It blocks the switch back to the
	 * thread tab, and callbackAfterSearchFriend clears it whether or not the request succeeded.
	 */
	private boolean checkLoadingListFriend;
	
	/**
	 * Remembers that the keyboard was open, so the home icon is made visible again only once, on
	 * the layout pass where the keyboard closes.
	 */
	private boolean showKeyboard = false;
	
	/**
	 * Detects the soft keyboard by comparing the window root's height with the content view's
	 * height on every layout pass. For example, a root of 1920 px and content of 1200 px gives
	 * 720, which is over 100, so the keyboard counts as shown.
	 */
	private void handleKeyBoardShown() {
		final View activityRootView = getWindow().getDecorView()
                .findViewById(android.R.id.content);
        ViewTreeObserver vto = activityRootView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

        private static final int SOFT_KEY_BOARD_MIN_HEIGHT = 100;

                    public void onGlobalLayout() {
                            int heightDiff = activityRootView
                                            .getRootView().getHeight()
                                            - activityRootView.getHeight();
                            
                            if (heightDiff > SOFT_KEY_BOARD_MIN_HEIGHT)
                            {
                                    /*
                                     * Keyboard is shown
                                     */
                                    showKeyboard = true;
                                    // Hides the home button while typing. INVISIBLE keeps its
                                    // space, so the header layout does not shift.
                                    imgHome.setVisibility(View.INVISIBLE);
                            } else {
                                    /*
                                     * Keyboard is hidden
                                     */
                                if(showKeyboard)
                                {
                                	showKeyboard = false;
                                	imgHome.setVisibility(View.VISIBLE);
                                }
                            }
                    }
            });
    }
	
	/**
	 * Sets the follow flag on every adapter row whose user ID matches, so duplicate rows all
	 * change, then redraws the list. If mUserAdapter is still null this throws, and the catch in
	 * onActivityResult prints it.
	 */
	private void updateUserList(String userID, boolean isFollow)
	{
		Log.printLog(2, "userID :"+userID);
		for(int i=0;i<mUserAdapter.getCount();i++)
		{
			if(mUserAdapter.getItem(i).getUserID().equals(userID))
			{
				Log.printLog(2, "update list");
				mUserAdapter.getItem(i).setFollow(isFollow);
			}
		}
		mUserAdapter.notifyDataSetChanged();
	}
	
	/**
	 * On failure nothing changes. On success the category list is shown, the new list replaces
	 * mCategory, and tapping a row opens ThreadSearchCategoryActivity with that category's id,
	 * name and whether it has children.
	 */
	public void callbackAfterGetCategory(boolean isSuccess, ArrayList<Category> mCategory)
	{
		if(isSuccess)
		{
			lvCategory.setVisibility(View.VISIBLE);
			lvSearchResult.setVisibility(View.INVISIBLE);
			lvFriend.setVisibility(View.INVISIBLE);
			this.mCategory = mCategory;
			mCategoryAdapter = new ListCategoryAdapter(ThreadAndFriendSearchActivity.this, getApplication().getResources().getIdentifier("fg_category_item_layout", "layout", getApplication().getPackageName()), this.mCategory);
			lvCategory.setAdapter(mCategoryAdapter);
			lvCategory.setPullToRefreshEnabled(false);
			lvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					try
					{
						// The click position counts the list's header views, so their number is
						// subtracted to get the data index. With one header, position 3 maps to
						// mCategory index 2. A position outside the list throws and is only
						// printed.
						if(ThreadAndFriendSearchActivity.this.mCategory.get(pos-lvCategory.getRefreshableView().getHeaderViewsCount()).hasChild())
						{
							Intent intent = new Intent(ThreadAndFriendSearchActivity.this,ThreadSearchCategoryActivity.class);
							intent.putExtra("haschild", true);
							intent.putExtra("categoryId", ThreadAndFriendSearchActivity.this.mCategory.get(pos-lvCategory.getRefreshableView().getHeaderViewsCount()).getCategoryId());
							intent.putExtra("categoryName", ThreadAndFriendSearchActivity.this.mCategory.get(pos-lvCategory.getRefreshableView().getHeaderViewsCount()).getCategoryName());
							startActivity(intent);
						}
						else
						{
							Intent intent = new Intent(ThreadAndFriendSearchActivity.this,ThreadSearchCategoryActivity.class);
							intent.putExtra("haschild", false);
							intent.putExtra("categoryId", ThreadAndFriendSearchActivity.this.mCategory.get(pos-lvCategory.getRefreshableView().getHeaderViewsCount()).getCategoryId());
							intent.putExtra("categoryName", ThreadAndFriendSearchActivity.this.mCategory.get(pos-lvCategory.getRefreshableView().getHeaderViewsCount()).getCategoryName());
							startActivity(intent);
						}
					}catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * The flag is cleared before the success check, so a failed request also unblocks the thread
	 * tab. On success the screen is forced into friend-tab state, and the received list replaces
	 * mUser rather than being merged into it.
	 */
	public void callbackAfterSearchFriend(boolean isSuccess, ArrayList<User> mUser)
	{
		checkLoadingListFriend = false;
		if(isSuccess)
		{
			lvCategory.setVisibility(View.INVISIBLE);
			lvSearchResult.setVisibility(View.INVISIBLE);
			lvFriend.setVisibility(View.VISIBLE);
			llUserSuggest.setVisibility(View.VISIBLE);
			txtTitle.setText(this.getResources().getString(this.getResources().getIdentifier("fg_friend_search", "string", this.getPackageName())));
			txtThreadTab.setBackgroundResource(getApplication().getResources().getIdentifier("fg_search_thread_button", "drawable", getApplication().getPackageName()));
			txtFriendTab.setBackgroundResource(getApplication().getResources().getIdentifier("fg_search_friend_button_pr", "drawable", getApplication().getPackageName()));
			this.mUser = mUser;
			mUserAdapter = new ListUserAdapter(ThreadAndFriendSearchActivity.this, getApplication().getResources().getIdentifier("fg_user_item_layout", "layout", getApplication().getPackageName()), this.mUser);
			lvFriend.setAdapter(mUserAdapter);
			lvFriend.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					try
					{
						// Tapping your own entry opens your own timeline. Other users open with
						// request code 1, so a follow change made there comes back through
						// onActivityResult.
						if(ThreadAndFriendSearchActivity.this.mUser.get(pos-lvFriend.getRefreshableView().getHeaderViewsCount()).getUserID().equals(GlobalData.USER_ID))
						{
							Intent intent = new Intent(ThreadAndFriendSearchActivity.this,MyTimelineActivity.class);
							startActivity(intent);
						}
						else
						{
							Intent intent = new Intent(ThreadAndFriendSearchActivity.this,OtherTimelineActivity.class);
							intent.putExtra("userId", ThreadAndFriendSearchActivity.this.mUser.get(pos-lvFriend.getRefreshableView().getHeaderViewsCount()).getUserID());
							startActivityForResult(intent,1);
						}
					}catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
			
			lvFriend.setPullToRefreshEnabled(false);
			// Registered again each time a friend search succeeds. loadingMore rejects repeat
			// triggers while a page is in flight, so only one background load runs at a time.
			lvFriend.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){

				@Override
				public void onLastItemVisible() {
					if(loadingMore) return;
					loadingMore = true;
					GlobalData.trackUserBehavior(LOAD_MORE_FRIENDS, ThreadAndFriendSearchActivity.this);
					progress.setVisibility(View.VISIBLE);
					// The network call runs on a plain thread because it blocks. Its result
					// reaches the UI only through runOnUiThread(returnRes).
					new Thread(null, loadMoreListItems).start();
				}});
		}
	}
	
	/**
	 * On failure the current list stays on screen. On success the results replace mThread in a new
	 * adapter; no row click handler is set here.
	 */
	public void callbackAfterSearchThread(boolean isSuccess, ArrayList<jp.welvivo.frienger.baseclass.Thread> mThread)
	{
		if(isSuccess)
		{
			lvCategory.setVisibility(View.INVISIBLE);
			lvSearchResult.setVisibility(View.VISIBLE);
			lvFriend.setVisibility(View.INVISIBLE);
			this.mThread = mThread;
			mThreadAdapter = new ListThreadAdapter(this, getApplication().getResources().getIdentifier("thread_list_item", "layout", getApplication().getPackageName()), this.mThread);
			lvSearchResult.setAdapter(mThreadAdapter);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Matches the request code used for OtherTimelineActivity. If data is null, for example
		// when the user backs out without a result, the call throws and the catch prints it.
		if(requestCode == 1)
		{
			try {
				updateUserList(data.getStringExtra("userId"), data.getBooleanExtra("isUserFollow", false));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each click compares the view id with ids looked up by resource name. Views with none of
		// these names do nothing.
		if(v.getId() == getApplication().getResources().getIdentifier("imgBack", "id", getApplication().getPackageName()))
		{
			finish();
		}
		else if(v.getId() == getApplication().getResources().getIdentifier("txtThread", "id", getApplication().getPackageName()))
		{
			// searchMode changes only when the switch is accepted, so the advanced search keeps
			// the mode of the list that stays on screen.
			if(checkLoadingListFriend)
			{
				Log.printLog(2, "disable when loading list friend");
			}
			else
			{
				searchMode = 1;
				txtTitle.setText(this.getResources().getString(this.getResources().getIdentifier("fg_thread_search", "string", this.getPackageName())));
				llUserSuggest.setVisibility(View.GONE);
				txtThreadTab.setBackgroundResource(getApplication().getResources().getIdentifier("fg_search_thread_button_pr", "drawable", getApplication().getPackageName()));
				txtFriendTab.setBackgroundResource(getApplication().getResources().getIdentifier("fg_search_friend_button", "drawable", getApplication().getPackageName()));
				lvCategory.setVisibility(View.VISIBLE);
				lvSearchResult.setVisibility(View.INVISIBLE);
				lvFriend.setVisibility(View.INVISIBLE);
				try {
					GlobalData.trackUserBehavior(THREAD_TAB_SEARCH, this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else if(v.getId() == getApplication().getResources().getIdentifier("txtFriend", "id", getApplication().getPackageName()))
		{
			// Reuses the friend list if it already has users. Otherwise it fetches suggestions
			// from index 0 and marks the load pending, so the thread tab ignores taps until the
			// callback arrives.
			searchMode = 2;
			txtTitle.setText(this.getResources().getString(this.getResources().getIdentifier("fg_friend_search", "string", this.getPackageName())));
			llUserSuggest.setVisibility(View.VISIBLE);
			lvCategory.setVisibility(View.INVISIBLE);
			txtThreadTab.setBackgroundResource(getApplication().getResources().getIdentifier("fg_search_thread_button", "drawable", getApplication().getPackageName()));
			txtFriendTab.setBackgroundResource(getApplication().getResources().getIdentifier("fg_search_friend_button_pr", "drawable", getApplication().getPackageName()));
			if(mUser!=null && mUser.size()>0)
				lvFriend.setVisibility(View.VISIBLE);
			else
			{
				SUGGEST_FRIEND_INDEX = 0;
				new SearchFriendSuggest(ThreadAndFriendSearchActivity.this,GlobalData.BASE_URL+"/api/v1/apps/"+GlobalData.APP_ID+"/user/"+GlobalData.USER_ID+"/friend/suggest/?h="+GlobalData.getAuthentication()+"&index="+SUGGEST_FRIEND_INDEX).execute();
				checkLoadingListFriend = true;
			}
			try {
				GlobalData.trackUserBehavior(FRIEND_TAB_SEARCH, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(v.getId() == getApplication().getResources().getIdentifier("edtSearch", "id", getApplication().getPackageName()))
		{
			Intent intent = new Intent(this, ThreadAndFriendSearchAdvancedActivity.class);
			intent.putExtra("mode", searchMode);
			startActivity(intent);
		}
		else if(v.getId() == this.getApplication().getResources().getIdentifier("imgLeavePlugin", "id", this.getApplication().getPackageName()))
		{
			// GlobalData.isQuit is checked in this screen's onResume, which finishes the screen
			// when the flag is set.
			GlobalData.isQuit = true;
			finish();
		}
		else if(v.getId() == this.getApplication().getResources().getIdentifier("imgHome", "id", this.getApplication().getPackageName()))
		{
			Intent intent = new Intent(this, HomeActivity.class);
			// CLEAR_TOP reuses a HomeActivity already in the task and closes the activities above
			// it; finish() then removes this screen too.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Runs off the UI thread. It rebuilds more from one page of the response. A JSON error stops
	 * parsing silently and keeps the rows read so far, and the index only moves forward for rows
	 * that parsed fully. A missing introduce becomes an empty string.
	 */
	private Runnable loadMoreListItems = new Runnable() {
		public void run() {
			more = new ArrayList<User>();
			String response = GlobalData.getDataFromServer(GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID + "/user/"+GlobalData.USER_ID+"/friend/suggest/?h="+GlobalData.getAuthentication()+"&index="+SUGGEST_FRIEND_INDEX, ThreadAndFriendSearchActivity.this);
	  		Log.printLog(2, "More : "+response);
	  		try {
	  			JSONArray arrFriend = new JSONArray(response);
	  			for(int i=0;i<arrFriend.length();i++)
	  			{
	  				JSONObject objFriend = arrFriend.getJSONObject(i);
	  				String introduce = "";
	  				if (objFriend.has("introduce"))
	  					introduce = objFriend.getString("introduce");
	  				User user = new User(objFriend.getString("oid"),objFriend.getString("name"),objFriend.getString("avatar"),objFriend.getBoolean("is_follow"),introduce);
	  				more.add(user);
	  				
	  				SUGGEST_FRIEND_INDEX++;
	  			}
	  		} catch (Exception e) {
	  		}
	  		// In maintenance or connection loss the UI update is skipped and only loadingMore is
	  		// cleared, so a later scroll can try again.
	  		if(GlobalData.IS_MAINTAINCE || GlobalData.LOST_CONNECTION)
	  		{
	  			loadingMore = false;
	  			return;
	  		}
	  		// Adapter data and views may only be changed on the UI thread, so the append is posted
	  		// there.
	  		runOnUiThread(returnRes);
		}
	};
	
	/**
	 * Appends the fetched page to mUser, which backs mUserAdapter, and refreshes the list.
	 * loadingMore is cleared last, so a new load cannot begin before this append is done.
	 */
	private Runnable returnRes = new Runnable() {

        public void run() {
            if(more != null && more.size() > 0){
                for(int i=0; i<more.size(); i++)
                    mUser.add(more.get(i));
            }
            progress.setVisibility(View.INVISIBLE);
            mUserAdapter.notifyDataSetChanged();
            lvFriend.onRefreshComplete();
            loadingMore = false;
        }
    };
    
    ArrayList<User> more;
    /**
     * volatile because it is written on the loader thread and read by the scroll listener on the
     * UI thread.
     */
    private volatile boolean loadingMore = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			
	    GlobalData.isRunning = true;
	    // The previous GlobalData.application is kept before this activity replaces it. When none
	    // was set, resetApp is called and none of the view setup or fetching below runs.
	    Context old = GlobalData.application;
	    GlobalData.application = this;
	    checkLoadingListFriend = false;
	    this.setContentView(getApplication().getResources().getIdentifier("fg_thread_and_friend_search_layout", "layout", getApplication().getPackageName()));
	    if (old == null)
	    {
	    	GlobalData.resetApp(this);
	    }
	    else
	    {
	    	this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    	llUserSuggest = (LinearLayout)findViewById(getApplication().getResources().getIdentifier("llUserSuggest", "id", getApplication().getPackageName()));
	    	llUserSuggest.setVisibility(View.GONE);
	    	txtTitle = (TextView)findViewById(getApplication().getResources().getIdentifier("txtTitle", "id", getApplication().getPackageName()));
	    	findViewById(getApplication().getResources().getIdentifier("imgLeavePlugin", "id", getApplication().getPackageName())).setOnClickListener(this);
	    	imgHome = (ImageView)findViewById(getApplication().getResources().getIdentifier("imgHome", "id", getApplication().getPackageName()));
	    	imgHome.setOnClickListener(this);
	    	imgBack = (ImageView)findViewById(getApplication().getResources().getIdentifier("imgBack", "id", getApplication().getPackageName()));
	    	imgBack.setOnClickListener(this);
	    	lvCategory = (PullToRefreshListView)findViewById(getApplication().getResources().getIdentifier("lvCategory", "id", getApplication().getPackageName()));
	    	lvSearchResult = (PullToRefreshListView)findViewById(getApplication().getResources().getIdentifier("lvSearchResult", "id", getApplication().getPackageName()));
	    	lvFriend = (PullToRefreshListView)findViewById(getApplication().getResources().getIdentifier("lvFriend", "id", getApplication().getPackageName()));
	    	txtThreadTab = (TextView)findViewById(getApplication().getResources().getIdentifier("txtThread", "id", getApplication().getPackageName()));
	    	txtFriendTab = (TextView)findViewById(getApplication().getResources().getIdentifier("txtFriend", "id", getApplication().getPackageName()));
	    	txtThreadTab.setOnClickListener(this);
	    	txtFriendTab.setOnClickListener(this);
	    	edtSearch = (EditText)findViewById(getApplication().getResources().getIdentifier("edtSearch", "id", getApplication().getPackageName()));
	    	edtSearch.setOnClickListener(this);
	    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	footerView = inflater.inflate(getApplication().getResources().getIdentifier("whitefooterlistview", "layout", getApplication().getPackageName()), null, false);
	    	// Added before lvFriend gets an adapter; older ListView versions accept footers only
	    	// before setAdapter.
	    	lvFriend.getRefreshableView().addFooterView(footerView);
	    	progress = (ProgressBar)findViewById(getApplication().getResources().getIdentifier("progressbar_more", "id", getApplication().getPackageName()));
	    	progress.setVisibility(View.INVISIBLE);
	    	// On API 11 and newer the category task runs on the shared thread pool, so it is not
	    	// queued behind other AsyncTasks on the serial executor.
	    	if(Build.VERSION.SDK_INT >= 11)
				new GetListCategory(ThreadAndFriendSearchActivity.this,GlobalData.BASE_URL+"/api/v1/apps/"+GlobalData.APP_ID+"/user/"+GlobalData.USER_ID+"/group/categories/?h="+GlobalData.getAuthentication()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "Test");
	    	else
	    		new GetListCategory(ThreadAndFriendSearchActivity.this,GlobalData.BASE_URL+"/api/v1/apps/"+GlobalData.APP_ID+"/user/"+GlobalData.USER_ID+"/group/categories/?h="+GlobalData.getAuthentication()).execute();
	    	handleKeyBoardShown();
	    }
	}
	
	@Override
    protected void onResume() {

        // Finishes when a quit was requested elsewhere. super.onResume still runs, as Android
        // requires.
        if (GlobalData.isQuit) finish();
        
        super.onResume();
    }
	
	@Override
	public void onStart() 
	{
		super.onStart();
		// Starts analytics tracking for this screen; onStop pairs it with activityStop.
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		// Clears the running flag that onCreate set.
		GlobalData.isRunning = false;
		EasyTracker.getInstance(this).activityStop(this);
	}

}
