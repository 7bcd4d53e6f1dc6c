/*
 * Shows a search screen that finds either threads or users, chosen by the "mode" extra, and lists
 * the results in a pull-to-refresh list whose pull gesture is turned off. onCreate starts an
 * initial search task, and each later text edit schedules input_finish_checker, which starts a new
 * search once typing pauses. The search tasks report back through callbackAfterSearchThread or
 * callbackAfterFriendSearch, which install a fresh adapter and a paging listener. Reaching the
 * last row starts a background loader that fetches the next page and hands it to a UI-thread
 * runnable through the shared more or moreThread field. Results from the timeline screens opened
 * from a row come back through onActivityResult and patch the matching row in place.
 */
package jp.welvivo.frienger;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.pulltorefresh.library.PullToRefreshBase;
import com.android.pulltorefresh.library.PullToRefreshListView;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.welvivo.frienger.adapter.ListThreadAdapter;
import jp.welvivo.frienger.adapter.ListUserAdapter;
import jp.welvivo.frienger.baseclass.User;
import jp.welvivo.frienger.connect.SearchFriend;
import jp.welvivo.frienger.connect.SearchThread;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the Honeycomb-only executeOnExecutor calls compile without lint errors; each of them sits
 * behind an SDK_INT >= 11 check.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ThreadAndFriendSearchAdvancedActivity extends Activity implements View.OnClickListener{
	PullToRefreshListView lvSearchResult;
	EditText edtSearch;
	ProgressBar progress;
	/**
	 * 2 selects user search; onCreate treats any other value as thread search, while
	 * input_finish_checker treats only 1 as thread search.
	 */
	int searchMode = 1;
	SearchThread search;
	ArrayList<jp.welvivo.frienger.baseclass.Thread> mThread;
	ListThreadAdapter mThreadAdapter;
	SearchFriend searchFriend;
	ArrayList<User> mUser;
	ListUserAdapter mUserAdapter;
	
	/**
	 * Paging offset for user search: reset to 0 on a new query, then raised by one for each user
	 * parsed by loadMoreListItems, so after a page of 20 users it is 20 higher.
	 */
	public int SUGGEST_FRIEND_INDEX = 0;
	/**
	 * Paging cursor for thread search: the oid of the last thread fetched by loadMoreListThread,
	 * cleared to empty on a new query.
	 */
	public String SEARCH_THREAD_INDEX = "";
	private final String LOAD_MORE_THREADS = "Load more threads in ThreadSearchAdvance";
	private final String LOAD_MORE_FRIENDS = "Load more friends in ThreadSearchAdvance";
	private boolean showKeyboard = false;
	ImageView imgHome;
	/**
	 * Quiet time in milliseconds after an edit before input_finish_checker runs.
	 */
	long idle_min = 1000;
	long last_text_edit = 0; 
	/**
	 * Created with the activity, so the runnables it posts run on the main thread.
	 */
	Handler handler = new Handler(); 
	/**
	 * Stops more than one search per pause: several checkers may be pending, and only the first
	 * that passes the time test queries.
	 */
	boolean already_queried = false;
	View footerView;
	private boolean loadingThreads = false;
	/**
	 * Volatile because loadMoreListItems clears it from its worker thread when it skips the UI
	 * update; loadingThreads is only touched on the UI thread.
	 */
	private volatile boolean loadingFriends = false;
	
	private void handleKeyBoardShown(){
		final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
		
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

		    @Override
		    public void onGlobalLayout() {
		        // The root view keeps the full window height while the content view shrinks when
		        // the soft keyboard resizes the window, so a gap of more than 100 pixels is taken
		        // as the keyboard being shown.
		        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
		        if (heightDiff > 100) { 
		        	showKeyboard = true;
		        	imgHome.setVisibility(View.INVISIBLE);
		        }  else {
		        	// The home icon is shown again only if this listener hid it, so ordinary
		        	// layout passes without a keyboard leave it alone.
		        	if(showKeyboard){
		        		showKeyboard = false;
		        		imgHome.setVisibility(View.VISIBLE);
		        	}
		        }
		     }
		});
	}
	
	private void updateThreadList(String id, int viewCount){
		// Scans every row and updates each one whose id ends with the given id, then redraws the
		// list once. Throws if no thread adapter has been set yet; onActivityResult catches that.
		for(int i=0; i<mThreadAdapter.getCount(); i++){
			if(mThreadAdapter.getItem(i).getId().endsWith(id)){
				Log.printLog(2, "update list");
				mThreadAdapter.getItem(i).setViewCount(viewCount);
			}
		}
		mThreadAdapter.notifyDataSetChanged();
	}
	
	private void updateUserList(String userId, boolean isFollow){
		Log.printLog(2, "userID :" + userId);
		for(int i=0; i<mUserAdapter.getCount(); i++){
			// Every row with an equal user id gets the follow state, so a user listed twice is
			// updated in both rows.
			if(mUserAdapter.getItem(i).getUserID().equals(userId)){
				Log.printLog(2, "update list");
				mUserAdapter.getItem(i).setFollow(isFollow);
			}
		}
		mUserAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 comes from a user timeline and 2 from a thread timeline, matching the
		// startActivityForResult calls in the item click listeners. If the screen returns no
		// Intent, the resulting exception is caught and the list is left unchanged.
		if(requestCode == 1){
			try{
				updateUserList(data.getStringExtra("userId"),data.getBooleanExtra("isUserFollow", false));
			}catch(Exception e){e.printStackTrace();}
		} else if(requestCode == 2){
			try{
				updateThreadList(data.getStringExtra("threadId"), data.getIntExtra("totalView", 0));	
			} catch (Exception e){e.printStackTrace();}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalData.isRunning = true;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The previous value must be read before it is replaced with this activity; a null
		// previous value sends the screen to GlobalData.resetApp instead of building its views.
		Context application = GlobalData.application;
		GlobalData.application = ThreadAndFriendSearchAdvancedActivity.this;
		// Layouts, ids and strings are looked up by name at runtime through getIdentifier rather
		// than through generated R constants.
		setContentView(getApplication().getResources().getIdentifier("fg_thread_and_friend_search_advanced_layout", "layout", getApplication().getPackageName()));
		
		if(application == null){
			GlobalData.resetApp(ThreadAndFriendSearchAdvancedActivity.this);
		} else {
			// Keeps the soft keyboard hidden when the screen opens, so the keyboard listener
			// starts with the home icon visible.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			try {
				Bundle extras = getIntent().getExtras(); 
				// A missing key yields 0 from Bundle.getInt; missing extras throw, the exception
				// is printed and searchMode keeps its default of 1.
				searchMode = extras.getInt("mode");
			} catch (Exception e){
				e.printStackTrace();
			}
			
			((ImageView)findViewById(getApplication().getResources().getIdentifier("imgLeavePlugin", "id", getApplication().getPackageName()))).setOnClickListener(this);
			imgHome = (ImageView)findViewById(getApplication().getResources().getIdentifier("imgHome", "id", getApplication().getPackageName()));
			imgHome.setOnClickListener(this);
			
			lvSearchResult = (PullToRefreshListView)findViewById(getApplication().getResources().getIdentifier("lvSearchResult", "id", getApplication().getPackageName()));
			
			LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			footerView = mInflater.inflate(getApplication().getResources().getIdentifier("whitefooterlistview", "layout", getApplication().getPackageName()), null, false);
			// The footer row sits below the results; tapping it maps past the end of the result
			// list, and the click handlers catch the resulting exception.
			lvSearchResult.getRefreshableView().addFooterView(footerView);
		
			progress = (ProgressBar)findViewById(getApplication().getResources().getIdentifier("progressbar_more", "id", getApplication().getPackageName()));
			progress.setVisibility(View.INVISIBLE);
			
			edtSearch = (EditText)findViewById(getApplication().getResources().getIdentifier("edtSearch", "id", getApplication().getPackageName()));
			((ImageView)findViewById(getApplication().getResources().getIdentifier("imgBack", "id", getApplication().getPackageName()))).setOnClickListener(this);
			
			TextView header = (TextView) findViewById(getApplication().getResources().getIdentifier("txtCategorySearch", "id", getApplication().getPackageName()));
			
			// The first search uses whatever text the field holds at this point and appends it to
			// the URL as it is.
			if(searchMode == 2){
				//--search friend
				header.setText(getApplication().getResources().getIdentifier("fg_friend_search", "string", getApplication().getPackageName()));
				// On API 11 and above the task runs on AsyncTask's shared thread pool instead of
				// the default serial executor.
				if (android.os.Build.VERSION.SDK_INT >= 11) {
					new SearchFriend(this, 
							String.valueOf(GlobalData.BASE_URL) +
							"/api/v1/apps/" + GlobalData.APP_ID +
							"/user/" + GlobalData.USER_ID +
							"/search/user/?h=" + GlobalData.getAuthentication() +
							"&kw=" + edtSearch.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "Test");
				}else {
					new SearchFriend(this, 
							String.valueOf(GlobalData.BASE_URL) +
							"/api/v1/apps/" + GlobalData.APP_ID +
							"/user/" + GlobalData.USER_ID +
							"/search/user/?h=" + GlobalData.getAuthentication() +
							"&kw=" + edtSearch.getText().toString()).execute();
				}
			} else {
				//--Search thread	
				header.setText(getApplication().getResources().getIdentifier("fg_thread_search", "string", getApplication().getPackageName()));
				if (android.os.Build.VERSION.SDK_INT >= 11) {
					new SearchThread(this, String.valueOf(GlobalData.BASE_URL) +
							"/api/v1/apps/" + GlobalData.APP_ID +
							"/user/" + GlobalData.USER_ID +
							"/search/?h=" + GlobalData.getAuthentication() +
							"&kw=" + edtSearch.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "Test");
				}else {
					new SearchThread(this, String.valueOf(GlobalData.BASE_URL) +
							"/api/v1/apps/" + GlobalData.APP_ID +
							"/user/" + GlobalData.USER_ID +
							"/search/?h=" + GlobalData.getAuthentication() +
							"&kw=" + edtSearch.getText().toString()).execute();
				}
			}
			
			edtSearch.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Every edit clears the flag and records the time, then posts one more
					// checker; earlier pending checkers stay queued and sort themselves out
					// through the time test.
					already_queried = false;
					last_text_edit = System.currentTimeMillis(); 
					handler.postDelayed(input_finish_checker, idle_min);
				}
			});
			
			edtSearch.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Enter and D-pad center key-down events are consumed so they never reach the
					// field; the search is driven only by the typing pause.
					if (event.getAction() == KeyEvent.ACTION_DOWN){
						switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_CENTER:
						case KeyEvent.KEYCODE_ENTER:
							return true;
						default:
							break;
						}
					}
					return false;
				}
			});
			
			handleKeyBoardShown();
		}
	}
	
	private Runnable input_finish_checker = new Runnable() {
		
		@Override
		public void run() {
			// With idle_min at 1000 the checker runs 1000 ms after its edit and queries only if
			// the last edit is more than 500 ms old. Edits at 0 and 600 ms: the checker at 1000
			// sees 1000 > 1100 fail, the one at 1600 passes 1600 > 1100 and queries.
			if (System.currentTimeMillis() > (last_text_edit + idle_min - 500) && !already_queried) {
				already_queried = true;
				
				if(searchMode == 1){
					//-- search thread advance
					String s = "";
					try {
						// The keyword is URL-encoded as UTF-8; if encoding fails the search goes
						// out with an empty keyword.
						s= URLEncoder.encode(edtSearch.getText().toString(), "UTF-8");
					} catch (UnsupportedEncodingException e) {}
					// A new query restarts paging, so the cursor is cleared before the first page
					// is requested.
					SEARCH_THREAD_INDEX = "";
					search = new SearchThread(ThreadAndFriendSearchAdvancedActivity.this,String.valueOf(GlobalData.BASE_URL) +
							"/api/v1/apps/" + GlobalData.APP_ID +
							"/user/" + GlobalData.USER_ID +
							"/search/?h=" + GlobalData.getAuthentication() +
							"&kw=" + s);
					search.execute();
				} else {
					//-- search friend advance
					String s = "";
					try {
						s= URLEncoder.encode(edtSearch.getText().toString(), "UTF-8");
					} catch (UnsupportedEncodingException e) {}
					SUGGEST_FRIEND_INDEX = 0;
					searchFriend = new SearchFriend(ThreadAndFriendSearchAdvancedActivity.this,
							String.valueOf(GlobalData.BASE_URL) +
							"/api/v1/apps/" + GlobalData.APP_ID +
							"/user/" + GlobalData.USER_ID +
							"/search/user/?h=" + GlobalData.getAuthentication() +
							"&kw=" + s);
					searchFriend.execute();
				}
			}
		}
	};
	
	/**
	 * Receives the first page of thread results; on a false result nothing changes and the
	 * previous adapter and listeners stay. mThread is both the adapter's backing list and the list
	 * that paging appends to.
	 */
	public void callbackAfterSearchThread(boolean result, ArrayList<jp.welvivo.frienger.baseclass.Thread> mT){
		if(result){
			mThread = mT;
			mThreadAdapter = new ListThreadAdapter(ThreadAndFriendSearchAdvancedActivity.this, getApplication().getResources().getIdentifier("thread_list_item", "layout", getApplication().getPackageName()), mThread);
			lvSearchResult.setAdapter(mThreadAdapter);
			
			lvSearchResult.setPullToRefreshEnabled(false);
			
			lvSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long rowId) {
					try {
						Intent intent = new Intent(ThreadAndFriendSearchAdvancedActivity.this, ThreadTimeLineActivity.class);
						// The list position counts header rows, so the header count is subtracted
						// to get the mThread index; with one header, position 3 is thread 2.
						intent.putExtra("threadId", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getId());
						intent.putExtra("threadName", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getThreadName());
						intent.putExtra("threadDes", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getThreadDescription());
						intent.putExtra("threadAvatar", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getIcon());
						intent.putExtra("threadBg", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getCover());
						intent.putExtra("threadAuthorId", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getThreadAuthor().getUserID());
						intent.putExtra("timeUpdate", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getTimeUpdate());
						intent.putExtra("totalLike", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getTotalLike());
						intent.putExtra("totalDislike", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getTotalDislike());
						intent.putExtra("totalMember", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getTotalMember());
						intent.putExtra("totalPost", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getTotalPost());
						intent.putExtra("isJoined", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).isJoined());
						intent.putExtra("isLiked", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).isLiked());
						intent.putExtra("isDisliked", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).isDisliked());
						intent.putExtra("totalView", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getViewCount());
						// The thread timeline later returns threadId and totalView, which
						// onActivityResult passes to updateThreadList.
						intent.putExtra("requestCode", 2);
		                
		                startActivityForResult(intent, 2);
					}catch(Exception e){e.printStackTrace();}

				}
			});
			
			lvSearchResult.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

				@Override
				public void onLastItemVisible() {
					// Blocks a second loader while one is in flight; returnResThread clears the
					// flag on the UI thread.
					if (loadingThreads) return;
					loadingThreads = true;
					GlobalData.trackUserBehavior(LOAD_MORE_THREADS, ThreadAndFriendSearchAdvancedActivity.this);
					progress.setVisibility(View.VISIBLE);
					// A new loader thread starts only when no earlier one is still running.
					Thread thread = new Thread(null, loadMoreListThread);
					thread.start();
				}
			});
		}
	}
	
	/**
	 * Receives the first page of user results and installs a user adapter and listeners in place
	 * of any thread ones; a false result changes nothing.
	 */
	public void callbackAfterFriendSearch(boolean result, ArrayList<User> mU){
		if(result){
			mUser = mU;
			
			mUserAdapter = new ListUserAdapter(ThreadAndFriendSearchAdvancedActivity.this,
					getApplication().getResources().getIdentifier("user_item_layout", "layout", getApplication().getPackageName()), mUser);
			lvSearchResult.setAdapter(mUserAdapter);
			
			lvSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long rowId) {
					
					try{
						// The signed-in user opens their own timeline with no result expected,
						// while any other user opens a timeline for result 1 so a follow change
						// can be written back.
						if (mUser.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getUserID().equals(GlobalData.USER_ID)){
							Intent intent = new Intent(ThreadAndFriendSearchAdvancedActivity.this, MyTimelineActivity.class);
			                startActivity(intent);
						} else {
							Intent intent = new Intent(ThreadAndFriendSearchAdvancedActivity.this, OtherTimelineActivity.class);
			                intent.putExtra("userId", mUser.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getUserID());
			                startActivityForResult(intent, 1);
						}
					} catch (Exception e){
						e.printStackTrace();
					}
				
				}
			});
			lvSearchResult.setPullToRefreshEnabled(false);
			
			lvSearchResult.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

				@Override
				public void onLastItemVisible() {
					if (loadingFriends) return;
					loadingFriends = true;
					GlobalData.trackUserBehavior(LOAD_MORE_FRIENDS, ThreadAndFriendSearchAdvancedActivity.this);
					progress.setVisibility(View.VISIBLE);
					Thread thread = new Thread(null, loadMoreListItems);
					thread.start();
				}
			});
		}
	}
	
	/**
	 * Written by loadMoreListItems on its worker thread and read by returnRes on the UI thread;
	 * the loadingFriends flag keeps only one loader filling it at a time.
	 */
	ArrayList<User> more;
	private Runnable loadMoreListItems = new Runnable(){
		@Override
		public void run() {
			// A fresh list per run, so returnRes appends only this page.
			more = new ArrayList<User>();
			String s = "";
			try {
				s= URLEncoder.encode(edtSearch.getText().toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {}
			String jsonText = GlobalData.getDataFromServer(String.valueOf(GlobalData.BASE_URL) +
					"/api/v1/apps/" + GlobalData.APP_ID +
					"/user/" + GlobalData.USER_ID +
					"/search/user/?h=" + GlobalData.getAuthentication() +
					"&kw=" + s +
					"&index=" + SUGGEST_FRIEND_INDEX, ThreadAndFriendSearchAdvancedActivity.this);
			try{
				// Any parse error ends the loop and is swallowed; users parsed before the error
				// are still kept and counted in SUGGEST_FRIEND_INDEX, and a missing "introduce"
				// key becomes an empty string.
				JSONArray array = new JSONArray(jsonText);
				for(int i=0;i<array.length();i++){
					JSONObject oj = array.getJSONObject(i);
					String introduce = "";
					if (oj.has("introduce"))
						introduce = oj.getString("introduce");
					User user = new User(oj.getString("oid"), oj.getString("name"), oj.getString("avatar"), oj.getBoolean("is_follow"), introduce);
					more.add(user);
					SUGGEST_FRIEND_INDEX ++;
				}
			}catch(Exception e){}
			// In maintenance or after a lost connection no UI update is posted, so only the flag
			// is cleared and the progress bar is left as it is.
			if (!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION)
				runOnUiThread(returnRes);
			else
				loadingFriends = false;
		}
	};
	
	private Runnable returnRes = new Runnable() {

		@Override
		public void run() {
			// Appends into mUser, the adapter's backing list, so notifyDataSetChanged shows the
			// new rows without a new adapter.
			if (more != null && more.size()>0) {
				for (int i=0;i<more.size();i++) {
	                mUser.add(more.get(i));
                }
            }

			progress.setVisibility(View.INVISIBLE);
			mUserAdapter.notifyDataSetChanged();
			lvSearchResult.onRefreshComplete();
			// Cleared last, after the list is updated, so the next last-row event can start
			// another page.
			loadingFriends = false;
		}
	};
	
	/**
	 * Handed from loadMoreListThread on its worker thread to returnResThread on the UI thread, one
	 * page at a time.
	 */
	ArrayList<jp.welvivo.frienger.baseclass.Thread> moreThread;
	private Runnable loadMoreListThread = new Runnable(){
		@Override
		public void run() {
			moreThread = new ArrayList<jp.welvivo.frienger.baseclass.Thread>();
			
			String s = "";
			try {
				s= URLEncoder.encode(edtSearch.getText().toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {e.printStackTrace();}
			
			String jsonText = GlobalData.getDataFromServer(String.valueOf(GlobalData.BASE_URL) +
					"/api/v1/apps/" + GlobalData.APP_ID +
					"/user/" + GlobalData.USER_ID +
					"/search/?h=" + GlobalData.getAuthentication() +
					"&kw=" + s +
					"&index=" + SEARCH_THREAD_INDEX, ThreadAndFriendSearchAdvancedActivity.this);
			try{
				// Each thread needs every listed key except "visited", which defaults to 0 views;
				// a missing key ends parsing with the threads read so far.
				Log.printLog(1, jsonText);
				JSONArray array = new JSONArray(jsonText);
				for(int i=0;i<array.length();i++){
					JSONObject oj = array.getJSONObject(i);
					String id = oj.getString("oid");
					String label = oj.getString("title");
					String description = oj.getString("description");
					String icon = oj.getString("avatar");
					String cover = oj.getString("cover");
					int totalMember = oj.getInt("number_members");
					int totalPost = oj.getInt("number_posts");
					int totalLike = oj.getInt("total_likes");
					int totalDislike = oj.getInt("total_dislikes");
					int timeUpdate =  oj.getInt("updated_at");
					User threadAuthor = new User(oj.getJSONObject("author").getString("oid"), oj.getJSONObject("author").getString("name"), oj.getJSONObject("author").getString("avatar"));
					boolean isJoined = oj.getBoolean("is_joined");
					boolean isLiked = oj.getBoolean("is_liked");
					boolean isDisliked = oj.getBoolean("is_disliked");
					int totalView = 0;
					if (oj.has("visited")) {
						totalView = oj.getInt("visited");
					}
                    jp.welvivo.frienger.baseclass.Thread thread = new jp.welvivo.frienger.baseclass.Thread(id, label, description, icon,  cover, totalMember, totalPost, totalLike, totalDislike, timeUpdate, false, threadAuthor, 0, isJoined, isLiked, isDisliked, totalView);
                    moreThread.add(thread);
                    // Only the last thread of the page moves the cursor, so an empty or unparsable
                    // page leaves SEARCH_THREAD_INDEX where it was.
                    if(i == array.length()-1){
                    	SEARCH_THREAD_INDEX = oj.getString("oid");
                    }
                }
			}catch(Exception e){}
			// Unlike the user loader, the result is posted in every case, so the progress bar is
			// hidden and loadingThreads cleared even after a failed fetch.
			runOnUiThread(returnResThread);
		}
	};
	
	private Runnable returnResThread = new Runnable() {

		@Override
		public void run() {
			if (moreThread != null && moreThread.size()>0) {
				for (int i=0;i<moreThread.size();i++) {
                	mThread.add(moreThread.get(i));
                }
            }

			progress.setVisibility(View.INVISIBLE);
			mThreadAdapter.notifyDataSetChanged();
			lvSearchResult.onRefreshComplete();
			loadingThreads = false;
		}
	};
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// View ids are matched against resource ids looked up by name on every click.
		if(id == getApplication().getResources().getIdentifier("imgBack", "id", getApplication().getPackageName())){
			finish();
		} else if(id == getApplication().getResources().getIdentifier("imgLeavePlugin", "id", getApplication().getPackageName())){
			// Sets the global quit flag that onResume checks, so this screen and any that resume
			// while the flag is set close as well.
			GlobalData.isQuit = true;
	    	finish();
		} else if (id == getApplication().getResources().getIdentifier("imgHome", "id", getApplication().getPackageName())) {
			Intent intent = new Intent(ThreadAndFriendSearchAdvancedActivity.this, HomeActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeActivity forward and closes the
			// activities above it, and finish() removes this one too.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	protected void onResume(){
		// Closes this screen on return if a leave action set GlobalData.isQuit while it was in the
		// background.
		if(GlobalData.isQuit){
        	finish();
        }
		
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so EasyTracker records the time this screen was
		// visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Marks the app as not running whenever this screen stops; only onCreate sets the flag
		// back to true.
		GlobalData.isRunning = false;
		EasyTracker.getInstance(this).activityStop(this);
	}
}
