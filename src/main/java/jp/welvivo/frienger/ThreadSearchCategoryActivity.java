/*
 * An activity that shows either the subcategories of one category or the threads found in it,
 * depending on the "haschild" extra it was started with. Category lists come from GetListCategory
 * and thread results from SearchThread; callbackAfterGetCategory and callbackAfterSearchThread
 * install the results as adapters and switch which of the two lists is visible. Typing in the
 * search box schedules a delayed search through handler and input_finish_checker. Scrolling to the
 * last result runs loadMoreListThread on a background thread, which fetches the next page using
 * SEARCH_THREAD_INDEX; returnResThread then merges that page on the UI thread. Tapping a category
 * opens this same activity one level down, and tapping a thread opens ThreadTimeLineActivity,
 * whose returned view count is written back into the list.
 */
package jp.welvivo.frienger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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

import jp.welvivo.frienger.adapter.ListCategoryAdapter;
import jp.welvivo.frienger.adapter.ListThreadAdapter;
import jp.welvivo.frienger.baseclass.Category;
import jp.welvivo.frienger.baseclass.User;
import jp.welvivo.frienger.connect.GetListCategory;
import jp.welvivo.frienger.connect.SearchThread;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreadSearchCategoryActivity extends Activity implements View.OnClickListener{
	EditText edtSearch;
	/**
	 * Decides in onCreate whether subcategories are fetched (true) or threads are searched at once
	 * (false); it stays false when the extras are missing.
	 */
	boolean hasChild = false;
	/**
	 * categoryId is sent as the "cid" parameter for the category request and as "c" for every
	 * search request.
	 */
	String categoryId = "", categoryName = "";
	TextView txtCategorySearch;
	ListCategoryAdapter mCategoryAdapter;
	ListThreadAdapter mThreadAdapter;
	PullToRefreshListView lvCategory, lvSearchResult;
	ArrayList<Category> mCategory;
	/**
	 * mThread is the list behind mThreadAdapter, so pages appended to it appear after
	 * notifyDataSetChanged; moreThread holds the page most recently fetched in the background.
	 */
	ArrayList<jp.welvivo.frienger.baseclass.Thread> mThread, moreThread;
	/**
	 * Holds the "oid" of the last thread of the last page loaded by loadMoreListThread, which is
	 * the only code in this class that assigns it; it is sent as the "index" parameter to ask for
	 * the following page.
	 */
	public String SEARCH_THREAD_INDEX = "";
	View footerView;
	ProgressBar progress;
	ImageView imgHome;
	private final String LOAD_MORE_THREADS = "Load more threads in ThreadSeachCategory";
	/**
	 * Volatile because it is set on the UI thread but can be cleared from the background loader
	 * when the result is not delivered.
	 */
	private volatile boolean loadingMore = false;
	/**
	 * Snapshot of mThread taken when a page load starts; if a new search replaces mThread before
	 * the page arrives, returnResThread sees a different list and drops the stale page.
	 */
	private ArrayList<jp.welvivo.frienger.baseclass.Thread> loadTarget;

	/**
	 * Form-URL-encodes the keyword as UTF-8, so "a b" becomes "a+b" and non-ASCII characters
	 * become %XX bytes; if the charset is unsupported, the raw text is sent instead.
	 */
	private String encodeKeyword(String keyword) {
		try {
			return URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return keyword;
		}
	}
	
	/**
	 * Records whether the last layout pass saw the keyboard, so the home button is made visible
	 * again only on the change from shown to hidden.
	 */
	private boolean showKeyboard = false;

	private void handleKeyBoardShown() {

		// hide the home button while the soft keyboard is shown
		final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);

		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The content view shrinks while the soft keyboard is up: with a root
						// height of 1920 and content of 1100, the difference is 820, which is over
						// 100, so the keyboard counts as shown. A difference of 100 pixels or less
						// counts as hidden.
						int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
						if (heightDiff > 100) { 
							// keyboard shown

							showKeyboard = true;
							imgHome.setVisibility(View.INVISIBLE);    
						} else {
							// keyboard hidden

							if (showKeyboard) {
								showKeyboard = false;
								imgHome.setVisibility(View.VISIBLE);    
							}
						}
					}
				});

	}
	
	/**
	 * Matches by suffix, so every item whose id ends with threadId gets the new count. The adapter
	 * is notified even when nothing matched.
	 */
	private void updateThreadList(String threadId, int viewCount){
		for(int i = 0; i < mThreadAdapter.getCount(); i++){
			if(mThreadAdapter.getItem(i).getId().endsWith(threadId)){
				Log.printLog(2, "update list");
				mThreadAdapter.getItem(i).setViewCount(viewCount);
			}
		}
		mThreadAdapter.notifyDataSetChanged();
	}
	/**
	 * On failure nothing changes; on success a fresh adapter replaces any earlier one.
	 */
	public void callbackAfterGetCategory(boolean success, ArrayList<Category> listCategory){
		if(success){
			
			lvCategory.setVisibility(View.VISIBLE);
			lvSearchResult.setVisibility(View.INVISIBLE);
			
			mCategory = listCategory;
			mCategoryAdapter = new ListCategoryAdapter(ThreadSearchCategoryActivity.this, getApplication().getResources().getIdentifier("category_item_layout", "layout", getApplication().getPackageName()), mCategory);
			lvCategory.setAdapter(mCategoryAdapter);
			lvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					try{	
						// The position includes the pull-to-refresh header views, so the header
						// count is subtracted to index mCategory. Both branches reopen this
						// activity for the tapped category and differ only in "haschild", so a
						// leaf category opens in search mode.
						if(mCategory.get(position - lvCategory.getRefreshableView().getHeaderViewsCount()).hasChild()){
							Intent i = new Intent(ThreadSearchCategoryActivity.this, ThreadSearchCategoryActivity.class);
							i.putExtra("haschild", true);
							i.putExtra("categoryId", mCategory.get(position - lvCategory.getRefreshableView().getHeaderViewsCount()).getCategoryId());
							i.putExtra("categoryName", mCategory.get(position - lvCategory.getRefreshableView().getHeaderViewsCount()).getCategoryName());
							startActivity(i);
						}
						else{
							Intent i = new Intent(ThreadSearchCategoryActivity.this, ThreadSearchCategoryActivity.class);
							i.putExtra("haschild", false);
							i.putExtra("categoryId", mCategory.get(position - lvCategory.getRefreshableView().getHeaderViewsCount()).getCategoryId());
							i.putExtra("categoryName", mCategory.get(position - lvCategory.getRefreshableView().getHeaderViewsCount()).getCategoryName());
							startActivity(i);
						}
					}catch (Exception e) {e.printStackTrace();}
				}			
			});
		}
	}
	
	/**
	 * Each successful search builds a new adapter over the new list, which discards any pages
	 * appended to the previous result.
	 */
	public void callbackAfterSearchThread(boolean success, ArrayList<jp.welvivo.frienger.baseclass.Thread> listThread){
		if(success){
			lvCategory.setVisibility(View.INVISIBLE);
			lvSearchResult.setVisibility(View.VISIBLE);
			mThread = listThread;
			mThreadAdapter = new ListThreadAdapter(ThreadSearchCategoryActivity.this, getApplication().getResources().getIdentifier("thread_list_item", "layout", getApplication().getPackageName()), mThread);
			lvSearchResult.setAdapter(mThreadAdapter);
			lvSearchResult.setPullToRefreshEnabled(false);
			lvSearchResult.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {			
				@Override
				public void onLastItemVisible() {
					// Prevents a second fetch while one is pending. The flag is cleared in
					// returnResThread, or in the background when delivery is skipped.
					if(loadingMore)
						return;
					loadingMore = true;
					loadTarget = mThread;
					GlobalData.trackUserBehavior(LOAD_MORE_THREADS, ThreadSearchCategoryActivity.this);
					progress.setVisibility(View.VISIBLE);
					// This is java.lang.Thread; the fully qualified baseclass.Thread is used
					// elsewhere to avoid the name clash.
					Thread loadThread = new Thread(null,  loadMoreListThread);
					loadThread.start();
				}
			});
			lvSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					try{
						Intent i = new Intent(ThreadSearchCategoryActivity.this, ThreadTimeLineActivity.class);
						// Same header offset as the category list. A tap on the footer gives an
						// index equal to mThread.size(), and the resulting exception is caught.
						i.putExtra("threadId", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getId());
						i.putExtra("threadName", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getThreadName());
						i.putExtra("threadDes", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getThreadDescription());
						i.putExtra("threadAvatar", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getIcon());
						i.putExtra("threadBg", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getCover());
						i.putExtra("threadAuthorId", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getThreadAuthor().getUserID());
						i.putExtra("timeUpdate", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getTimeUpdate());
						i.putExtra("totalLike", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getTotalLike());
						i.putExtra("totalDislike", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getTotalDislike());
						i.putExtra("totalMember", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getTotalMember());
						i.putExtra("totalPost", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getTotalPost());
						i.putExtra("isJoined", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).isJoined());
						i.putExtra("isLiked", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).isLiked());
						i.putExtra("isDisliked", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).isDisliked());
						i.putExtra("totalView", mThread.get(position - lvSearchResult.getRefreshableView().getHeaderViewsCount()).getViewCount());
						i.putExtra("requestCode", 3);
						
						// Request code 3 is the value onActivityResult checks before reading the
						// returned view count.
						startActivityForResult(i, 3);
					}catch (Exception e) {e.printStackTrace();}
				}			
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked. If the child returns no Intent, data is null, the exception
		// is caught, and the list stays unchanged.
		if(requestCode == 3){
			try{
				String threadId = data.getStringExtra("threadId");
				int totalView = data.getIntExtra("totalView", 0);
				updateThreadList(threadId, totalView);
			}catch (Exception e) {e.printStackTrace();}
		}
	};

	/**
	 * Runs off the UI thread and requests the page after SEARCH_THREAD_INDEX for the current
	 * category and keyword. Any parse error is swallowed, leaving moreThread with the threads
	 * parsed before the failure.
	 */
	private Runnable loadMoreListThread = new Runnable() {			
		@Override
		public void run() {
			moreThread = new ArrayList<jp.welvivo.frienger.baseclass.Thread>();
			String	jsonString = GlobalData.getDataFromServer(GlobalData.BASE_URL+"/api/v1/apps/"+GlobalData.APP_ID+"/user/"+GlobalData.USER_ID+"/search/?h="+GlobalData.getAuthentication()+"&c="+categoryId+"&kw="+encodeKeyword(edtSearch.getText().toString())+"&index="+SEARCH_THREAD_INDEX, ThreadSearchCategoryActivity.this);
			try{
				Log.printLog(1, jsonString);
				
				JSONArray arrThread = new JSONArray(jsonString);
				for(int i = 0; i < arrThread.length(); i++){
					JSONObject taskObj = arrThread.getJSONObject(i);
					
					String id = taskObj.getString("oid");
					String threadName = taskObj.getString("title");
					String threadDes = taskObj.getString("description");
					String threadIcon = taskObj.getString("avatar");
					String threadCover = taskObj.getString("cover");
					
					int memberTotal = taskObj.getInt("number_members");
					int postTotal = taskObj.getInt("number_posts");
					int likeTotal = taskObj.getInt("total_likes");
					int dislikeTotal = taskObj.getInt("total_dislikes");
					int timeUpdate = taskObj.getInt("updated_at");
					
					User threadAuthor = new User(
							taskObj.getJSONObject("author").getString("oid"), 
							taskObj.getJSONObject("author").getString("name"), 
							taskObj.getJSONObject("author").getString("avatar"));
					
					boolean isJoined = taskObj.getBoolean("is_joined");
					boolean isLiked = taskObj.getBoolean("is_liked");
					boolean isDisliked = taskObj.getBoolean("is_disliked");
					int viewCount = 0;
					// "visited" is optional in the response and defaults to a view count of 0.
					if(taskObj.has("visited")){
						viewCount = taskObj.getInt("visited");
					}
					
					jp.welvivo.frienger.baseclass.Thread t = new jp.welvivo.frienger.baseclass.Thread(id, threadName, threadDes, threadIcon, threadCover, memberTotal, postTotal, likeTotal, dislikeTotal, timeUpdate, false, threadAuthor, 0, isJoined, isLiked, isDisliked, viewCount);
					moreThread.add(t);
					
					// Only the last object's oid advances the index; on an empty array the index
					// is unchanged, so the next scroll asks for the same page again.
					if(i == arrThread.length() - 1)
						SEARCH_THREAD_INDEX = taskObj.getString("oid");
				}
			}catch (Exception e) {}
			// When GlobalData reports maintenance or a lost connection, nothing is posted to the
			// UI thread; only the loading flag is reset.
			if(!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION)
				runOnUiThread(returnResThread);
			else
				loadingMore = false;
		}
	};
	
	/**
	 * Runs on the UI thread: it appends the fetched page, hides the spinner, refreshes the list
	 * and allows the next page load.
	 */
	private Runnable returnResThread = new Runnable() {			
		@Override
		public void run() {
			if(loadTarget == mThread && moreThread != null && moreThread.size()>0){
				for(int i = 0; i < moreThread.size(); i++){
					mThread.add(moreThread.get(i));
				}																										
			}
			progress.setVisibility(View.INVISIBLE);
			mThreadAdapter.notifyDataSetChanged();
			lvSearchResult.onRefreshComplete();
			loadingMore = false;
		}
	};

	/**
	 * Holds the latest search task; each new query replaces it.
	 */
	SearchThread search;
	@Override
	public void onClick(View v) {
		// View ids are looked up by name at runtime with getIdentifier, so each branch compares
		// against the id resolved for that name.
		int id = v.getId();
		if (id == getApplication().getResources().getIdentifier("imgBack", "id", getApplication().getPackageName())) {
			finish();
		} else if (id == getApplication().getResources().getIdentifier("imgLeavePlugin", "id", getApplication().getPackageName())) {
			// onResume finishes whenever this flag is set, so other instances of this activity
			// close as they come back to the front.
			GlobalData.isQuit = true;
			finish();
		} else if (id == getApplication().getResources().getIdentifier("imgHome", "id", getApplication().getPackageName())) {
			Intent intent = new Intent(this, HomeActivity.class);
			// CLEAR_TOP removes the activities stacked above an existing HomeActivity instead of
			// adding a new one on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GlobalData.isRunning = true;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The previous GlobalData.application is saved before this activity replaces it. If it was
		// null, resetApp is called and none of the screen setup below runs.
		Context mPreview = GlobalData.application;
		GlobalData.application = this;

		setContentView(getApplication().getResources().getIdentifier(
				"fg_thread_search_category_layout", "layout", getApplication().getPackageName()));

		if (mPreview == null) {
			GlobalData.resetApp(this);
		} else {

			// The keyboard starts hidden even though the search box is on screen.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			// If the intent has no extras, publicpass is null and the exception is caught; the
			// defaults (no child, empty id and name) then stay in place.
			try{
				Bundle publicpass = getIntent().getExtras();
				hasChild = publicpass.getBoolean("haschild");
				categoryId = publicpass.getString("categoryId");
				categoryName = publicpass.getString("categoryName");
			}catch (Exception e) {e.printStackTrace();}
			txtCategorySearch = (TextView) findViewById(getApplication().getResources().getIdentifier("txtCategorySearch", "id", getApplication().getPackageName()));
			txtCategorySearch.setText(categoryName);
			lvCategory = (PullToRefreshListView) findViewById(getApplication().getResources().getIdentifier("lvCategory", "id", getApplication().getPackageName()));
			lvSearchResult = (PullToRefreshListView) findViewById(getApplication().getResources().getIdentifier("lvSearchResult", "id", getApplication().getPackageName()));
			
			footerView = ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getApplication().getResources().getIdentifier("whitefooterlistview", "layout", getApplication().getPackageName()), null, false);
			// The footer goes on the inner ListView returned by getRefreshableView, which is the
			// list that raises item clicks.
			lvSearchResult.getRefreshableView().addFooterView(footerView);
			
			progress = (ProgressBar) findViewById(getApplication().getResources().getIdentifier("progressbar_more", "id", getApplication().getPackageName()));
			progress.setVisibility(View.INVISIBLE);
			
			ImageView imgLeavePlugin = (ImageView) findViewById(getApplication().getResources().getIdentifier("imgLeavePlugin", "id", getApplication().getPackageName()));
			ImageView imgBack = (ImageView) findViewById(getApplication().getResources().getIdentifier("imgBack", "id", getApplication().getPackageName()));
			imgHome = (ImageView) findViewById(getApplication().getResources().getIdentifier("imgHome", "id", getApplication().getPackageName()));
			
			imgHome.setOnClickListener(this);
			imgBack.setOnClickListener(this);
			imgLeavePlugin.setOnClickListener(this);
			
			edtSearch = (EditText) findViewById(getApplication().getResources().getIdentifier("edtSearch", "id", getApplication().getPackageName()));
			
			edtSearch.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				public void afterTextChanged(Editable searchWord) {
					// Clearing the text shows the category list again. Searches that were already
					// scheduled are not cancelled.
					if (edtSearch.getText().toString().equals("")) {
						lvCategory.setVisibility(View.VISIBLE);
						lvSearchResult.setVisibility(View.INVISIBLE);
					} else {
						// A new keystroke re-arms the query and restarts the idle timer, then
						// schedules a check idle_min milliseconds later.
						already_queried = false;
						last_text_edit = System.currentTimeMillis();
						handler.postDelayed(input_finish_checker, idle_min);
					}
				}
			});

			if(hasChild){
				lvCategory.setVisibility(View.VISIBLE);
				lvSearchResult.setVisibility(View.INVISIBLE);
				String authentication = GlobalData.getAuthentication();
				new GetListCategory(
						ThreadSearchCategoryActivity.this, 
						GlobalData.BASE_URL+"/api/v1/apps/"+GlobalData.APP_ID+"/user/"+GlobalData.USER_ID+"/group/categories/?h="+authentication+"&cid="+categoryId
					).execute();
			}else{
				lvCategory.setVisibility(View.INVISIBLE);
				lvSearchResult.setVisibility(View.VISIBLE);
				
				search = new SearchThread(
						ThreadSearchCategoryActivity.this, 
						GlobalData.BASE_URL+"/api/v1/apps/"+GlobalData.APP_ID+"/user/"+GlobalData.USER_ID+"/search/?h="+GlobalData.getAuthentication()+"&c="+categoryId										
					);
				search.execute();
			}
			handleKeyBoardShown();
		}
	}
	
	/**
	 * Created when the activity is constructed on the main thread, so input_finish_checker runs on
	 * the UI thread.
	 */
	Handler handler = new Handler();  
	long last_text_edit = 0;
	long idle_min = 1000; // delay before the search request is sent
	boolean already_queried = false;
	
	private Runnable input_finish_checker = new Runnable() {
		public void run() {
			// A query fires only if more than 500 ms have passed since the last keystroke when a
			// check runs. With keystrokes at 0 and 800 ms, the check posted at 0 runs at 1000,
			// which is not past 1300, so it is skipped; the check posted at 800 runs at 1800,
			// which is, so it fires once.
			if (System.currentTimeMillis() > (last_text_edit + idle_min - 500)) {
				// Several pending checks may pass the time test; this flag lets only the first one
				// send a request.
				if(!already_queried){ // search for the new keyword
					already_queried = true;
					// Keyword searches carry no index, so they always start from the first page.
					search = new SearchThread(
							ThreadSearchCategoryActivity.this, 
							GlobalData.BASE_URL+"/api/v1/apps/"+GlobalData.APP_ID+"/user/"+GlobalData.USER_ID+"/search/?h="+GlobalData.getAuthentication()+"&c="+categoryId+"&kw="+encodeKeyword(edtSearch.getText().toString())										
						);
					search.execute();

				}
			}
		}
	};

	@Override
	protected void onResume() {
		// If a quit is in progress, finish is requested before the normal resume.
		if (GlobalData.isQuit) {
			finish();
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop are paired with onStart and onStop.
		EasyTracker.getInstance(this).activityStart(this); 
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clears the flag that onCreate sets when the activity is no longer visible.
		GlobalData.isRunning = false;
		EasyTracker.getInstance(this).activityStop(this); 
	}
}
