/*
 * Shows another user's profile and post timeline in a pull-to-refresh list, with the profile in a
 * header row of that list. A GetMyTimelinePost task loads the posts and reports to
 * callbackAfterGetMyTimelinePost, which installs the adapter and then starts GetMyTimelineInfo;
 * that task's callback fills the header. When the last row becomes visible, loadMoreListItems runs
 * on a worker thread, parses the JSON into Post objects and passes them through the shared field
 * more to returnRes, or it runs loadMoreFailed, both on the UI thread. isLoadingMore keeps a
 * second load-more from starting while one runs. Profile fields and paging ids are saved across
 * recreation, but posts are fetched again.
 */
package jp.welvivo.frienger;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pulltorefresh.library.PullToRefreshBase;
import com.android.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.android.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.android.pulltorefresh.library.PullToRefreshListView;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import jp.welvivo.frienger.adapter.MyTimelineAdapter;
import jp.welvivo.frienger.baseclass.Post;
import jp.welvivo.frienger.baseclass.User;
import jp.welvivo.frienger.connect.FollowRequest;
import jp.welvivo.frienger.connect.GetMyTimelineInfo;
import jp.welvivo.frienger.connect.GetMyTimelinePost;
import jp.welvivo.frienger.connect.ReportPost;
import jp.welvivo.frienger.connect.ReportUser;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ShowToast")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class OtherTimelineActivity extends Activity implements OnClickListener{

	/**
	 * Pull-to-refresh wrapper; its inner ListView holds the profile header and a footer view, so
	 * row positions are offset by the header count.
	 */
	PullToRefreshListView list;
	ProgressBar progress;
	/**
	 * Adapter over mPost, rebuilt each time callbackAfterGetMyTimelinePost receives a fresh list.
	 */
	MyTimelineAdapter mAdapter;
	/**
	 * mPost is the list the adapter shows, and that like, dislike and item-click code index into;
	 * more is filled by the load-more worker thread and read afterwards by returnRes on the UI
	 * thread.
	 */
	ArrayList<Post> mPost, more;
	View footerView, headerView;
	
	// GUI
	ImageView imgCover, imgAvatar, imgBack, imgBackToGame,imgHome;
	/**
	 * Header text views, filled either from the server's profile JSON or from values restored in
	 * onCreate.
	 */
	TextView txtUsername,txtUsernameTitle, txtIntroduce, txtTotalPost,
	txtTotalFollow, txtTotalFolower, txtFollowMessage;
	LinearLayout llListJoinedGroup, llFollower, llFollowing, llListJoined;
	Button btnFollow, btnReportUser;
	
	
	/**
	 * userId selects whose timeline is shown and goes into every request URL; the other strings
	 * keep profile values so onSaveInstanceState can store them.
	 */
	String userId, cover, username, aboutMe, avatar;
	int totalPost = 0, totalFollow = 0, totalFollower = 0;
	/**
	 * Image URLs of the threads this user joined, drawn as thumbnails by fillListJoinedThread.
	 */
	ArrayList<String> joinedList;
	/**
	 * isFollow decides the follow button background and is returned to the caller on back;
	 * isFollowed only chooses the follow message text.
	 */
	boolean isFollow, isFollowed;
	
	
	/**
	 * Event name passed to GlobalData.trackUserBehavior each time a load-more starts.
	 */
	private final String LOAD_MORE_POST = "Load more posts in OtherTimeline";
	/**
	 * Set when a load-more thread starts and cleared by both returnRes and loadMoreFailed, so
	 * repeated last-item events while loading are ignored.
	 */
	private boolean isLoadingMore = false;

	/**
	 * Writes the bitmap as a JPEG at quality 90 into a Frienger folder under the external storage
	 * root, named from the current time in milliseconds. The toast appears only after the file has
	 * been written and closed; if the bitmap is null or writing fails, the exception is printed
	 * and no toast is shown.
	 */
	public void SaveImage(Bitmap finalBitmap) {

	    String root = Environment.getExternalStorageDirectory().toString();
	    File myDir = new File(root + "/Frienger");

	    // The result of mkdirs is ignored; when the folder cannot be made, opening the stream
	    // throws and the catch below handles it.
	    myDir.mkdirs();
	    
	    String fname = "Frienger_" + System.currentTimeMillis() + ".jpg";
	    File file = new File (myDir, fname);
	    // A file with the same millisecond name is removed first, so the new image replaces it.
	    if (file.exists ()) file.delete (); 
	    try {
	           FileOutputStream out = new FileOutputStream(file);
	           try {
	               finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
	               out.flush();
	           } finally {
	               out.close();
	           }
	           Toast.makeText(OtherTimelineActivity.this
	   				, getApplication().getResources().
	   						getIdentifier("fg_imgSaved", "string", getApplication().getPackageName())
	   				, 1500).show();
	    } catch (Exception e) {
	           e.printStackTrace();
	    }

	}
	
	/**
	 * Code 1 marks the post as disliked and adds one to its count; code 0 clears the mark and
	 * subtracts one, never below zero, so a count of 0 stays 0. Any other code changes nothing.
	 * The loop does not stop at the first match, so every post carrying postId is updated.
	 */
	public void callbackAfterDisLikePost(String postId, int code){
		for(int i = 0; i < mPost.size(); i++){
			if(mPost.get(i).getId().equals(postId)){
				if(code == 1){ //dislike
					mPost.get(i).setDisliked(true);
					mPost.get(i).totalDislike++;
				}else if(code == 0){ // undislike
					mPost.get(i).setDisliked(false);
					if(mPost.get(i).totalDislike > 0){
						mPost.get(i).totalDislike--;
					}
				}
			}
		}
		// The Post objects are changed in place, so the list has to be told to redraw them.
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Code 1 means now following and code 2 means no longer following; with ok false or another
	 * code, neither the flag nor the button changes.
	 */
	public void callbackAfterFollow(boolean ok, int code) {
		if(ok){
			if(code == 1){
				isFollow = true;
				btnFollow.setBackgroundResource(getApplication().getResources().
						getIdentifier("fg_others_tl_following_button", "drawable", getApplication().getPackageName()));
			}else if(code == 2){
				isFollow = false;
				btnFollow.setBackgroundResource(getApplication().getResources().getIdentifier("fg_others_tl_want_to_follow_button", "drawable", getApplication().getPackageName()));
			}
		}
	}
	
	/**
	 * Reads the profile from the info JSON. A missing key makes getString or getInt throw; the
	 * catch then leaves the fields already assigned with their new values and the views unchanged.
	 * On success it loads the cover and a rounded avatar, sets the texts, chooses the follow
	 * message and button, and redraws the joined-thread row.
	 */
	public void callbackAfterGetMyTimelineInfo(boolean ok, ArrayList<String> listJoinedThread, JSONObject info, boolean follow, boolean followed) {
		try{
			if(ok){
				avatar = info.getString("avatar");
				cover =info.getString("cover");
				username = info.getString("name");
				aboutMe = info.getString("introduce");
				totalPost = info.getInt("number_posts");
				totalFollow = info.getInt("number_follow");
				totalFollower = info.getInt("number_followers");
				this.isFollow = follow;
				isFollowed = followed;
				
				
				// Cover options fall back to the default background picture both when loading
				// fails and when the URL is empty.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
							.cacheOnDisk(true)
							.bitmapConfig(Bitmap.Config.RGB_565)
							.imageScaleType(ImageScaleType.EXACTLY)
							.showImageOnFail(getApplication().getResources().getIdentifier(
									"fg_user_default_bg_picture", "drawable", getApplication().getPackageName()))
							.showImageForEmptyUri(getApplication().getResources().getIdentifier(
									"fg_user_default_bg_picture", "drawable", getApplication().getPackageName()))
							.build();
				ImageLoader.getInstance().displayImage(cover, imgCover, options);
				// Avatar options add rounded corners with radius 10 and fall back to the small
				// default user icon.
				DisplayImageOptions options1 = new DisplayImageOptions.Builder()
				  	  	.cacheOnDisk(true)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.imageScaleType(ImageScaleType.EXACTLY)
						.showImageOnFail(getApplication().getResources().getIdentifier(
								"fg_default_user_icon_s", "drawable", getApplication().getPackageName()))
						.showImageForEmptyUri(getApplication().getResources().getIdentifier(
								"fg_default_user_icon_s", "drawable", getApplication().getPackageName()))
						.displayer(new RoundedBitmapDisplayer(10))
						.build();
				ImageLoader.getInstance().displayImage(avatar, imgAvatar, options1);
				txtUsername.setText(username);
				txtUsernameTitle.setText(username);
				txtIntroduce.setText(aboutMe);
				// Concatenating with an empty string turns the int into text; passing the int
				// itself to setText would be read as a resource id.
				txtTotalPost.setText(totalPost+"");
				txtTotalFollow.setText(totalFollow+"");
				txtTotalFolower.setText(totalFollower+"");
				Log.printLog(1, isFollow+"");
				if(isFollowed){
					txtFollowMessage.setText(getResources().getString(getApplication().getResources().
							getIdentifier("fg_txtFollowed", "string", getApplication().getPackageName())));
				}else{
					txtFollowMessage.setText(getResources().getString(getApplication().getResources().
							getIdentifier("fg_txtUnFollowed", "string", getApplication().getPackageName())));
				}
				if(isFollow){
					btnFollow.setBackgroundResource(getApplication().getResources().
							getIdentifier("fg_others_tl_following_button", "drawable", getApplication().getPackageName()));
				}else{
					btnFollow.setBackgroundResource(getApplication().getResources().
							getIdentifier("fg_others_tl_want_to_follow_button", "drawable", getApplication().getPackageName()));
				}
				// Kept in the field so onSaveInstanceState can store it and onCreate can redraw it
				// after recreation.
				this.joinedList = listJoinedThread;
				fillListJoinedThread(joinedList);
				
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * On success the new list replaces mPost and gets a new adapter, so earlier appended pages are
	 * dropped. The refresh indicator is stopped, and the profile request starts only after the
	 * posts arrived, so each pull-to-refresh also reloads the header. When ok is false nothing
	 * happens at all.
	 */
	public void callbackAfterGetMyTimelinePost(boolean ok, ArrayList<Post> listPost) {
		if(ok){
			mPost = listPost;
			mAdapter = new MyTimelineAdapter(this, getResources().
					getIdentifier("fg_timeline_item_layout", "layout", 
					getPackageName()), mPost, this);
			list.setAdapter(mAdapter);
			list.onRefreshComplete();
			// This uses the user_timeline path, while the posts themselves come from user_post.
			GetMyTimelineInfo check = new GetMyTimelineInfo(this, GlobalData.BASE_URL
					+"/api/v1/apps/"+GlobalData.APP_ID+"/user/"+GlobalData.USER_ID+"/post/"+userId+"/user_timeline/?h="+
					GlobalData.getAuthentication());
			check.execute();	
		}
	}
	
	/**
	 * The same update as callbackAfterDisLikePost, applied to the like flag and totalLike: code 1
	 * adds one, code 0 subtracts one without going below zero.
	 */
	public void callbackAfterLikePost(String postId, int code){
		for(int i = 0; i < mPost.size(); i++){
			if(mPost.get(i).getId().equals(postId)){
				if(code == 1){ //like
					mPost.get(i).setLiked(true);
					mPost.get(i).totalLike++;
				}else if(code == 0){ // unlike
					mPost.get(i).setLiked(false);
					if(mPost.get(i).totalLike > 0){
						mPost.get(i).totalLike--;
					}
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Shows the success toast only when ok is true; a failed report gives no message.
	 */
	public void callbackAfterReportPost(boolean ok) {
		if(ok){
			Toast.makeText(OtherTimelineActivity.this
				, getApplication().getResources().
						getIdentifier("fg_report_post_success", "string", getApplication().getPackageName())
				, 1000).show();
		}
	}
	
	
	
	/**
	 * Uses the same success string as a post report, shown through the base context.
	 */
	public void callbackAfterReportUser(boolean ok) {
		if(ok){
			Toast.makeText(getBaseContext()
					, getApplication().getResources().
							getIdentifier("fg_report_post_success", "string", getApplication().getPackageName())
					, 1000).show();
		}
	}

	/**
	 * Rounds to the nearest pixel: 5dp at density 1.5 gives 7.5 + 0.5 = 8.0, so 8 px.
	 */
	public int dpToPx(int dp){
		float density = getResources().getDisplayMetrics().density;
		int pix = (int)(dp*density+0.5);
		return pix;
	}
	
	/**
	 * Converts the row's measured pixel size to dp, makes each square thumbnail its height minus
	 * 16dp (the 8dp top and bottom margins), and draws at most max of them. Before the row has
	 * been laid out both sizes are 0, max becomes 0 and no thumbnails are drawn, which is why
	 * onCreate posts this call to the row.
	 */
	public void fillListJoinedThread(ArrayList<String> data){
		int y = pxToDp(llListJoinedGroup.getHeight());
		int x = pxToDp(llListJoinedGroup.getWidth());
		// Caps the count so max squares of y - 16 plus their 5dp left margins fit in the width.
		// A height of 60 and a width of 320 give 7*(44 + 5) = 343 > 320, so max becomes 6.
		int max = x / (y - 16);
		while(max > 0 && max * (y - 16 + 5) > x){
			max--;
		}
		// Side of each square in dp, turned into pixels for the layout params below.
		int xx = y - 16;
		Log.printLog(2, GlobalData.getLogMessage(data.size() + " MAX="+max));
		
		// Old thumbnails are removed first, so repeated calls replace the row instead of adding to
		// it.
		if(llListJoinedGroup.getChildCount() > 0){
			llListJoinedGroup.removeAllViews();
		}
		
		// Both branches build the same views; only the count differs, which is the smaller of
		// data.size() and max. With 9 URLs and max 6, only the first 6 are shown.
		if(data.size() <= max){
			for(int i = 0; i < data.size(); i++){
				ImageView thumbnail = new ImageView(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(xx), dpToPx(xx));
				// Left margin 5dp, top and bottom 8dp, matching the widths used in the max
				// calculation.
				params.setMargins(dpToPx(5), dpToPx(8), 0, dpToPx(8));
				thumbnail.setLayoutParams(params);
				thumbnail.setScaleType(ScaleType.CENTER_CROP);
				llListJoinedGroup.addView(thumbnail, i);
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheOnDisk(true)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.imageScaleType(ImageScaleType.EXACTLY)
						.showImageOnFail(getResources().getIdentifier(
								"fg_default_thread_icon_ss", "drawable", getPackageName()))
						.showImageForEmptyUri(getResources().getIdentifier(
								"fg_default_thread_icon_ss", "drawable", getPackageName()))
						.displayer(new RoundedBitmapDisplayer(10))
						.build();
				// Each thumbnail loads its URL asynchronously with rounded corners and falls back
				// to the default thread icon.
				ImageLoader.getInstance().displayImage(data.get(i), thumbnail, options);
			}
		}else{
			for(int i = 0; i < max; i++){
				ImageView thumbnail = new ImageView(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(xx), dpToPx(xx));
				params.setMargins(dpToPx(5), dpToPx(8), 0, dpToPx(8));
				thumbnail.setLayoutParams(params);
				thumbnail.setScaleType(ScaleType.CENTER_CROP);
				llListJoinedGroup.addView(thumbnail, i);
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheOnDisk(true)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.imageScaleType(ImageScaleType.EXACTLY)
						.showImageOnFail(getResources().getIdentifier(
								"fg_default_thread_icon_ss", "drawable", getPackageName()))
						.showImageForEmptyUri(getResources().getIdentifier(
								"fg_default_thread_icon_ss", "drawable", getPackageName()))
						.displayer(new RoundedBitmapDisplayer(10))
						.build();
				ImageLoader.getInstance().displayImage(data.get(i), thumbnail, options);
			}
		}
		
	}
	
	/**
	 * Finds each view by resource name through getIdentifier: title-bar views from the activity
	 * layout and profile views from the inflated header. It must run after setContentView, and
	 * before anything writes to these fields.
	 */
	public void initializeGUI(){
		list = (PullToRefreshListView) findViewById(getApplication().getResources().
				getIdentifier("lvMyTimeLine", "id", getApplication().getPackageName()));
		
		LayoutInflater inflator=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflator.inflate(getApplication().getResources()
				.getIdentifier("footerlistview", "layout", getApplication().getPackageName()), null, false);
		headerView = inflator.inflate(getApplication().getResources()
				.getIdentifier("fg_other_timeline_headerview", "layout", getApplication().getPackageName()), null, false);
		// Header and footer go on the inner ListView, so item positions there include the header
		// rows.
		ListView ls = list.getRefreshableView();
		ls.addFooterView(footerView);
		ls.addHeaderView(headerView);
		progress = (ProgressBar) findViewById(getApplication().getResources().
				getIdentifier("progressbar_more", "id", getApplication().getPackageName()));
		// Hidden until a load-more begins.
		progress.setVisibility(View.INVISIBLE);
		
		imgBack = (ImageView) findViewById(getApplication().getResources().
				getIdentifier("imgBack", "id", getApplication().getPackageName()));
		imgBackToGame = (ImageView) findViewById(getApplication().getResources().
				getIdentifier("imgBackToGame", "id", getApplication().getPackageName()));
		txtUsernameTitle = (TextView) findViewById(getApplication().getResources().
				getIdentifier("txtUsernameTitle", "id", getApplication().getPackageName()));
		
		imgCover = (ImageView) headerView.findViewById(getApplication().getResources().
				getIdentifier("imgCover", "id", getApplication().getPackageName()));
		imgAvatar = (ImageView) headerView.findViewById(getApplication().getResources().
				getIdentifier("imgAvatar", "id", getApplication().getPackageName()));
		txtUsername = (TextView) headerView.findViewById(getApplication().getResources().
				getIdentifier("txtUsername", "id", getApplication().getPackageName()));
		txtIntroduce = (TextView) headerView.findViewById(getApplication().getResources().
				getIdentifier("txtIntroduce", "id", getApplication().getPackageName()));
		txtTotalPost = (TextView) headerView.findViewById(getApplication().getResources().
				getIdentifier("txtTotalPost", "id", getApplication().getPackageName()));
		txtTotalFollow = (TextView) headerView.findViewById(getApplication().getResources().
				getIdentifier("txtTotalFollow", "id", getApplication().getPackageName()));
		txtTotalFolower = (TextView) headerView.findViewById(getApplication().getResources().
				getIdentifier("txtTotalFolower", "id", getApplication().getPackageName()));
		llListJoinedGroup = (LinearLayout) headerView.findViewById(getApplication().getResources().
				getIdentifier("llListJoinedGroup", "id", getApplication().getPackageName()));
		btnFollow = (Button) headerView.findViewById(getApplication().getResources().
				getIdentifier("btnFollow", "id", getApplication().getPackageName()));
		txtFollowMessage = (TextView) headerView.findViewById(getApplication().getResources().
				getIdentifier("txtFollowMessage", "id", getApplication().getPackageName()));
		llFollowing = (LinearLayout) headerView.findViewById(getApplication().getResources().
				getIdentifier("llFollowing", "id", getApplication().getPackageName()));
		llFollower = (LinearLayout) headerView.findViewById(getApplication().getResources().
				getIdentifier("llFollower", "id", getApplication().getPackageName()));
		llListJoined = (LinearLayout) headerView.findViewById(getApplication().getResources().
				getIdentifier("llListJoined", "id", getApplication().getPackageName()));
		btnReportUser = (Button) headerView.findViewById(getApplication().getResources().
				getIdentifier("btnReportUser", "id", getApplication().getPackageName()));
		imgHome = (ImageView) findViewById(getResources().
				getIdentifier("imgHome", "id", getPackageName()));
		
		imgBack.setOnClickListener(this);
		imgBackToGame.setOnClickListener(this);
		btnFollow.setOnClickListener(this);
		llFollower.setOnClickListener(this);
		llFollowing.setOnClickListener(this);
		llListJoined.setOnClickListener(this);
		imgAvatar.setOnClickListener(this);
		imgCover.setOnClickListener(this);
		btnReportUser.setOnClickListener(this);
		imgHome.setOnClickListener(this);
		
		
		// A pull requests the first page again; its result replaces the whole list through
		// callbackAfterGetMyTimelinePost.
		list.setOnRefreshListener(new OnRefreshListener<ListView>(){

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				GetMyTimelinePost getPost = new GetMyTimelinePost(OtherTimelineActivity.this, GlobalData.BASE_URL
						+"/api/v1/apps/"+GlobalData.APP_ID+"/user/"+GlobalData.USER_ID+"/post/"+userId+"/user_post/?h="+
						GlobalData.getAuthentication());
				getPost.execute();
			}
			
		});
		
		list.setOnLastItemVisibleListener(new OnLastItemVisibleListener(){

			@Override
			public void onLastItemVisible() {
				// Drops the event while a page is already being loaded.
				if(isLoadingMore){
					return;
				}
				isLoadingMore = true;
				GlobalData.trackUserBehavior(LOAD_MORE_POST, OtherTimelineActivity.this);
				progress.setVisibility(View.VISIBLE);
				// The network fetch and parsing run on a plain thread so the UI thread is not
				// blocked.
				new Thread(null, loadMoreListItems).start();
			}
			
		});
		
		list.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapter, View v,
					int position, long id) {
				try{
					Intent i = new Intent(OtherTimelineActivity.this, PostDetailActitity.class);
					// The row position is shifted by the header count to index into mPost; with 2
					// header rows, position 2 is mPost[0]. Any exception, such as a tap on the
					// header or footer, is caught and no activity starts.
					i.putExtra("postId", mPost.get(position - list.getRefreshableView().getHeaderViewsCount()).getId());
					i.putExtra("postPosition", mPost.get(position - list.getRefreshableView().getHeaderViewsCount()).getPostPosition());
					i.putExtra("postAuthorId", mPost.get(position - list.getRefreshableView().getHeaderViewsCount()).getAuthorId());
					i.putExtra("postAuthorAvatar", mPost.get(position - list.getRefreshableView().getHeaderViewsCount()).getAuthorAvatar());
					i.putExtra("postAuthorName", mPost.get(position - list.getRefreshableView().getHeaderViewsCount()).getAuthorName());
					i.putExtra("postTimeupdate", mPost.get(position - list.getRefreshableView().getHeaderViewsCount()).getTimeUpdate());
					i.putExtra("postContent", mPost.get(position - list.getRefreshableView().getHeaderViewsCount()).getPostContent());
					i.putExtra("postImg", mPost.get(position - list.getRefreshableView().getHeaderViewsCount()).getPostImg());
					i.putExtra("postTotalLike", mPost.get(position - list.getRefreshableView().getHeaderViewsCount()).getTotalLike());
					i.putExtra("postTotalDislike", mPost.get(position - list.getRefreshableView().getHeaderViewsCount()).getTotalDislike());
					i.putExtra("postTotalReply", mPost.get(position - list.getRefreshableView().getHeaderViewsCount()).getTotalReply());
					i.putExtra("postTotalRetweet", mPost.get(position - list.getRefreshableView().getHeaderViewsCount()).getTotalRetweet());
					i.putExtra("isLiked", mPost.get(position - list.getRefreshableView().getHeaderViewsCount()).isLiked());
					i.putExtra("isDisliked", mPost.get(position - list.getRefreshableView().getHeaderViewsCount()).isDisliked());
					i.putExtra("threadTitle", mPost.get(position - list.getRefreshableView().getHeaderViewsCount()).getOwner().getThreadName());
					i.putExtra("postParentRt", mPost.get(position - list.getRefreshableView().getHeaderViewsCount()).getParentRt());
					startActivity(i);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		});
	}
	
	/**
	 * Requests the next page with since set to GlobalData.MY_TL_MIN_ID, parses each JSON item into
	 * a Post with its thread and, for retweets, its parent post, then posts returnRes or
	 * loadMoreFailed to the UI thread. A missing required key anywhere aborts the whole page into
	 * loadMoreFailed.
	 */
	private Runnable loadMoreListItems = new Runnable() {
		
		public void run() {
			
			// A new list on each run; returnRes reads this field after the page has been parsed.
			more = new ArrayList<Post>();
			JSONArray arr;
			JSONObject group, jAuthor;
			JSONObject jContent;
			Post post;
			jp.welvivo.frienger.baseclass.Thread thread;
			String lmtThread = GlobalData.getDataFromServer(GlobalData.BASE_URL
					+"/api/v1/apps/"+GlobalData.APP_ID+"/user/"+GlobalData.USER_ID
					+"/post/"+userId+"/user_post/?h="+GlobalData.getAuthentication()+"&since="+GlobalData.MY_TL_MIN_ID
					, OtherTimelineActivity.this);
			
			try {
				arr = new JSONArray(lmtThread);
				for (int i = 0; i < arr.length(); i++) {
					group = arr.getJSONObject(i).getJSONObject("group");
					// visited is optional and stays 0 when the group has no such key; all the
					// other group keys are required.
					int visited = 0;
					if(group.has("visited")){
						visited = group.getInt("visited");
					}
					thread = new jp.welvivo.frienger.baseclass.Thread(group.getString("oid")
											, group.getString("title")
											, group.getString("description")
											, group.getString("avatar")
											, group.getString("cover")
											, group.getInt("number_members")
											, group.getInt("number_posts")
											, group.getInt("total_likes")
											, group.getInt("total_dislikes")
											, group.getInt("updated_at")
											, false
											, new User(group.getJSONObject("author").getString("oid")
														, group.getJSONObject("author").getString("name")
														, group.getJSONObject("author").getString("avatar"))
											, 0
											, group.getBoolean("is_joined")
											, group.getBoolean("is_liked")
											, group.getBoolean("is_disliked")
											, visited);
									
					// A non-empty parent_retweet string marks a retweet; only then is the parent
					// object read and passed to the Post constructor that takes a parent.
					if(!arr.getJSONObject(i).getString("parent_retweet").equals("")){
						
						JSONObject parent = arr.getJSONObject(i).getJSONObject("parent");
						
						// retweeted parent post
						jAuthor = parent.getJSONObject("author");
						jContent = parent.getJSONObject("content");

						// The parent post is built without a thread object.
						Post parentRt = new Post(parent.getString("oid"), jAuthor.getString("oid"),
								jAuthor.getString("name"), jAuthor.getString("avatar"),
								parent.getInt("order"), jContent.getString("text"), jContent.getString("image"),
								parent.getInt("number_like"), parent.getInt("number_dislike"), parent.getInt("total_reply"),
								parent.getInt("total_retweet"), parent.getInt("updated_at"), parent.getBoolean("is_liked"),
								parent.getBoolean("is_dislike"), parent.getString("parent_retweet"), parent.getInt("type"));
						
						post = new Post(arr.getJSONObject(i).getString("oid"), 
										arr.getJSONObject(i).getJSONObject("author").getString("oid"),
										arr.getJSONObject(i).getJSONObject("author").getString("name"),
										arr.getJSONObject(i).getJSONObject("author").getString("avatar"),
										arr.getJSONObject(i).getInt("order"),
										arr.getJSONObject(i).getJSONObject("content").getString("text"),
										arr.getJSONObject(i).getJSONObject("content").getString("image"),
										arr.getJSONObject(i).getInt("number_like"),
										arr.getJSONObject(i).getInt("number_dislike"),
										arr.getJSONObject(i).getInt("total_reply"),
										arr.getJSONObject(i).getInt("total_retweet"),
										arr.getJSONObject(i).getInt("updated_at"),
										arr.getJSONObject(i).getBoolean("is_liked"),
										arr.getJSONObject(i).getBoolean("is_dislike"),
										arr.getJSONObject(i).getString("parent_retweet"),
										thread,
										parentRt,
										arr.getJSONObject(i).getInt("type"));
						more.add(post);
					}else{
						post = new Post(arr.getJSONObject(i).getString("oid"), 
								arr.getJSONObject(i).getJSONObject("author").getString("oid"),
								arr.getJSONObject(i).getJSONObject("author").getString("name"),
								arr.getJSONObject(i).getJSONObject("author").getString("avatar"),
								arr.getJSONObject(i).getInt("order"),
								arr.getJSONObject(i).getJSONObject("content").getString("text"),
								arr.getJSONObject(i).getJSONObject("content").getString("image"),
								arr.getJSONObject(i).getInt("number_like"),
								arr.getJSONObject(i).getInt("number_dislike"),
								arr.getJSONObject(i).getInt("total_reply"),
								arr.getJSONObject(i).getInt("total_retweet"),
								arr.getJSONObject(i).getInt("updated_at"),
								arr.getJSONObject(i).getBoolean("is_liked"),
								arr.getJSONObject(i).getBoolean("is_dislike"),
								arr.getJSONObject(i).getString("parent_retweet"),
								thread,
								arr.getJSONObject(i).getInt("type"));
						more.add(post);
					}
					// The oid of the last item becomes the since value of the next request. An
					// empty array leaves it unchanged and adds no posts.
					if(i == (arr.length()-1)){
						GlobalData.MY_TL_MIN_ID = arr.getJSONObject(i).getString("oid");
					}
				}
				// Even after a clean parse, either global flag sends the run to the failure path,
				// and the parsed page is not added.
				if(!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION){
					runOnUiThread(returnRes);
				}else{
					runOnUiThread(loadMoreFailed);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Failure resets the loading state on the UI thread so later load-mores can still
				// start.
				runOnUiThread(loadMoreFailed);
			}
		}
	};

	/**
	 * Appends the page to mPost, which is the list the adapter was built with, so
	 * notifyDataSetChanged shows the new rows. Clearing isLoadingMore allows the next load-more.
	 */
	private Runnable returnRes = new Runnable() {
		
		public void run() {
			
			if(more != null){
				if(more.size()>0){
					for(int i =0; i < more.size(); i++){
						mPost.add(more.get(i));
					}
				}
			}
			isLoadingMore = false;
			progress.setVisibility(View.INVISIBLE);
			mAdapter.notifyDataSetChanged();
			list.onRefreshComplete();
		}
	};

	/**
	 * Resets the loading flag, progress bar and refresh state without touching the list.
	 */
	private Runnable loadMoreFailed = new Runnable() {
		
		public void run() {
			isLoadingMore = false;
			progress.setVisibility(View.INVISIBLE);
			list.onRefreshComplete();
		}
	};

	/**
	 * Last bitmap loaded by showDialogImage and used by the long-press save. It stays null until a
	 * load completes and keeps an earlier image until a newer one finishes.
	 */
	Bitmap bitmap = null;
	/**
	 * Opens a full-screen transparent dialog showing the image at url: a tap closes it and a long
	 * press saves the loaded bitmap. A hint toast is shown every time, whether or not the image
	 * loads.
	 */
	public void showDialogImage(String url){
		Log.printLog(1, url);
		Dialog dl;
		if(Build.VERSION.SDK_INT >= 11){
			dl = new Dialog(this, 3);
		}else{
			dl = new Dialog(this);
		}
		// The no-title feature has to be requested before setContentView, or the dialog throws.
		dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dl.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dl.setContentView(getApplication().getResources().
				getIdentifier("fg_dialog_preview_image", "layout", getApplication().getPackageName()));
		// The size is set after the content so the dialog fills the screen.
		dl.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		final Dialog dialog = dl;
		ImageView img = (ImageView) dialog.findViewById(getApplication().getResources().
				getIdentifier("imgImagePreview", "id", getApplication().getPackageName()));
		img.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		img.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				SaveImage(bitmap);
				// Returning false leaves the long press unconsumed, so on release the click
				// listener also runs and closes the dialog.
				return false;
			}
		});
		
		// Previews are not cached on disk, and they fall back to a media background drawable.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheOnDisk(false)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.showImageOnFail(getResources().getIdentifier(
				"fg_chat_bg_media_00", "drawable", getPackageName()))
		.showImageForEmptyUri(getResources().getIdentifier(
				"fg_chat_bg_media_00", "drawable", getPackageName()))
		.build();

		ImageLoader.getInstance().displayImage(
				url, img, options, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bm) {
					// Keeps the decoded bitmap so a later long press has something to save.
					bitmap = bm;
					Log.printLog(2, bitmap.getWidth()+"|"+bitmap.getHeight());
					
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
				
			});	
		
		try{
			dl.show();
		}catch (Exception e) {
			e.printStackTrace();
		}
		Toast.makeText(getBaseContext()
				, getApplication().getResources().
						getIdentifier("fg_txtSaveImage", "string", getApplication().getPackageName())
				, 1500).show();
	}
	
	/**
	 * Asks for confirmation before reporting a post; the Holo light theme wrapper is used from API
	 * 11 on. Only the positive button starts ReportPost for the given id.
	 */
	public void showDialogReport(String id){
		// The final copy lets the anonymous listener use the id.
		final String idReport = id;
		Builder alert;
		if(Build.VERSION.SDK_INT >= 11){
			alert = new Builder(new ContextThemeWrapper(this,
					android.R.style.Theme_Holo_Light));
		}else{
			alert = new Builder(this);
		}
		alert.setTitle(getApplication().getResources().
				getIdentifier("fg_report_post", "string", getApplication().getPackageName()));	
		
			alert.setPositiveButton(getResources().getString(getApplication().getResources().
					getIdentifier("fg_report", "string", getApplication().getPackageName())), 
					new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					ReportPost r = new ReportPost(OtherTimelineActivity.this, GlobalData.BASE_URL
							+"/api/v1/apps/"+GlobalData.APP_ID+"/user/"+GlobalData.USER_ID
							+"/report/post/"+idReport+"/?h="
							+GlobalData.getAuthentication());
					r.execute();
					dialog.dismiss();
				}
			});
			
			alert.setNegativeButton(getResources().getString(getApplication().getResources().
					getIdentifier("fg_btnCancel", "string", getApplication().getPackageName())),
					new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
					dialog.dismiss();
				}
			});
		
		alert.create().show();
		
	}
	/**
	 * Same flow as showDialogReport, but the request goes to the report/to_user path with a user
	 * id.
	 */
	public void showDialogReportUser(String id){
		final String idReport = id;
		Builder alert;
		if(Build.VERSION.SDK_INT >= 11){
			alert = new Builder(new ContextThemeWrapper(this,
					android.R.style.Theme_Holo_Light));
		}else{
			alert = new Builder(this);
		}
		alert.setTitle(getApplication().getResources().
				getIdentifier("fg_report_user", "string", getApplication().getPackageName()));
				
		
			alert.setPositiveButton(getResources().getString(getApplication().getResources().
					getIdentifier("fg_report", "string", getApplication().getPackageName())), 
					new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					ReportUser r = new ReportUser(OtherTimelineActivity.this, GlobalData.BASE_URL
							+"/api/v1/apps/"+GlobalData.APP_ID+"/user/"+GlobalData.USER_ID
							+"/report/to_user/"+idReport+"/?h="
							+GlobalData.getAuthentication());
					r.execute();
					dialog.dismiss();
				}
			});
			
			alert.setNegativeButton(getResources().getString(getApplication().getResources().
					getIdentifier("fg_btnCancel", "string", getApplication().getPackageName())),
					new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
					dialog.dismiss();
				}
			});
		
		alert.create().show();
		
	}
	
	/**
	 * Rounds to the nearest dp: 100 px at density 1.5 gives 66.7 + 0.5, which truncates to 67.
	 */
	public int pxToDp(int px) {
		float density = getResources().getDisplayMetrics().density;
		int dp = (int) (px / density + 0.5);
		return dp;
	}
	
	/**
	 * Has two start paths. A fresh start takes userId from the intent and loads posts. After
	 * recreation it restores profile fields and paging ids, reloads global data, initialises the
	 * image loader if needed, redraws the header from the restored values and fetches the posts
	 * again.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or requesting the feature throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Marks the activity as running in shared state; onStop clears it.
		GlobalData.isRunning = true;
		GlobalData.application = this;
		setContentView(getApplication().getResources().
				getIdentifier("fg_my_timeline_layout", "layout", getApplication().getPackageName()));
		
		if(savedInstanceState != null){
			// Keys read here match the keys written in onSaveInstanceState; a failure part way
			// through leaves the remaining fields at their defaults.
			try{
				userId = savedInstanceState.getString("userId");
				avatar = savedInstanceState.getString("avatar");
				cover = savedInstanceState.getString("cover");
				username = savedInstanceState.getString("username");
				aboutMe = savedInstanceState.getString("aboutMe");
				totalPost = savedInstanceState.getInt("totalPost");
				totalFollow = savedInstanceState.getInt("totalFollow");
				totalFollower= savedInstanceState.getInt("totalFollower");
				joinedList = savedInstanceState.getStringArrayList("joinedList");
				GlobalData.MY_TL_MIN_ID = savedInstanceState.getString("MY_TL_MIN_ID");
				GlobalData.MY_TL_MAX_ID = savedInstanceState.getString("MY_TL_MAX_ID");
				isFollow = savedInstanceState.getBoolean("isFollow");
				isFollowed = savedInstanceState.getBoolean("isFollowed");
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// Brings back the GlobalData values this screen needs before any URL is built from
			// them.
			GlobalData.getDataInLowMemoryMode(this);
			
			String root = Environment.getExternalStorageDirectory().toString();
			File cacheDir = new File(root + "/Frienger/IMGCache");
			cacheDir.mkdirs();
			// Creating the image loader and configuring it
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnFail(getApplication().getResources().getIdentifier(
					"defaultimage", "drawable", getApplication().getPackageName()))
			.showImageForEmptyUri(getApplication().getResources().getIdentifier(
					"defaultimage", "drawable", getApplication().getPackageName()))
			.cacheOnDisk(true)
			.cacheInMemory(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.build();

			// Three loading threads, an unlimited disk cache in the IMGCache folder, images
			// limited to 960 by 960 before they are stored on disk, and weak references for the
			// memory cache.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
			.threadPoolSize(3)
			.diskCache(new UnlimitedDiscCache(cacheDir))
			.diskCacheExtraOptions(960, 960, null)
			.memoryCache(new WeakMemoryCache())
			.defaultDisplayImageOptions(options)
			.build();
			// The loader is a singleton, so it is configured only when nothing has initialised it
			// yet.
			if(!ImageLoader.getInstance().isInited()){
				ImageLoader.getInstance().init(config);
			}
			
			// Views must exist before the restored texts and button state below are applied.
			initializeGUI();
			
			txtUsername.setText(username);
			txtUsernameTitle.setText(username);
			txtIntroduce.setText(aboutMe);
			txtTotalPost.setText(totalPost+"");
			txtTotalFollow.setText(totalFollow+"");
			txtTotalFolower.setText(totalFollower+"");
			if(isFollowed){
				txtFollowMessage.setText(getResources().getString(getApplication().getResources().
						getIdentifier("fg_txtFollowed", "string", getApplication().getPackageName())));
			}else{
				txtFollowMessage.setText(getResources().getString(getApplication().getResources().
						getIdentifier("fg_txtUnFollowed", "string", getApplication().getPackageName())));
			}
			if(isFollow){
				btnFollow.setBackgroundResource(getApplication().getResources().
						getIdentifier("fg_others_tl_following_button", "drawable", getApplication().getPackageName()));
			}else{
				btnFollow.setBackgroundResource(getApplication().getResources().
						getIdentifier("fg_others_tl_want_to_follow_button", "drawable", getApplication().getPackageName()));
			}
			// Redraws the joined-thread row from restored fields once the header has been laid out.
			llListJoinedGroup.post(new Runnable() {
				public void run() {
					if(joinedList != null){
						fillListJoinedThread(joinedList);
					}
				}
			});
			// Posts are not saved, so they are loaded again; profile info follows from
			// callbackAfterGetMyTimelinePost.
			mPost = new ArrayList<Post>();
			mAdapter = new MyTimelineAdapter(this, getResources().
					getIdentifier("fg_timeline_item_layout", "layout", 
					getPackageName()), mPost, this);
			list.setAdapter(mAdapter);
			GetMyTimelinePost m = new GetMyTimelinePost(this, GlobalData.BASE_URL
					+"/api/v1/apps/"+GlobalData.APP_ID+"/user/"+GlobalData.USER_ID+"/post/"+userId+"/user_post/?h="+GlobalData.getAuthentication());
			m.execute();
			
		}else{
			
			try{
				// Without extras the exception is caught and userId stays null, which then becomes
				// the text null in the request URLs.
				userId=getIntent().getExtras().getString("userId");
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			initializeGUI();
			GetMyTimelinePost m = new GetMyTimelinePost(this, GlobalData.BASE_URL
					+"/api/v1/apps/"+GlobalData.APP_ID+"/user/"+GlobalData.USER_ID+"/post/"+userId+"/user_post/?h="+GlobalData.getAuthentication());
			m.execute();
		}
	}
	
	@Override
	public void onResume() {
		// GlobalData.isQuit, set by the back-to-game button, makes this screen finish as soon as
		// it is resumed.
		if(GlobalData.isQuit){
			finish();
		}
		super.onResume();
	}
	
	/**
	 * Stores the profile fields, joined list and both paging ids under the keys onCreate reads;
	 * posts are not stored.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("userId", userId);
		outState.putString("avatar", avatar);
		outState.putString("cover", cover);
		outState.putString("username", username);
		outState.putString("aboutMe", aboutMe);
		outState.putInt("totalPost", totalPost);
		outState.putInt("totalFollow", totalFollow);
		outState.putInt("totalFollower", totalFollower);
		outState.putStringArrayList("joinedList", joinedList);
		outState.putString("MY_TL_MIN_ID", GlobalData.MY_TL_MIN_ID);
		outState.putString("MY_TL_MAX_ID", GlobalData.MY_TL_MAX_ID);
		outState.putBoolean("isFollow", isFollow);
		outState.putBoolean("isFollowed", isFollowed);
		
	}
	
	@Override
	public void onBackPressed() {
		// Returns the follow state and user id with result code 1, the same result the back icon
		// sends.
		Intent i = new Intent();
		i.putExtra("isUserFollow", isFollow);
		i.putExtra("userId", userId);
		setResult(1, i);
		finish();
	}

	@Override
	public void onClick(View v) {
		// Each branch compares the clicked id with an id looked up by name, so the order of checks
		// does not matter; an unmatched view does nothing.
		if (v.getId() == getApplication().getResources().getIdentifier(
				"imgBack", "id", getApplication().getPackageName())) {
			Intent i = new Intent();
			i.putExtra("isUserFollow", isFollow);
			i.putExtra("userId", userId);
			setResult(1, i);
			finish();
		}else if (v.getId() == getApplication().getResources().getIdentifier(
				"btnFollow", "id", getApplication().getPackageName())) {
			// Sends the follow request for this user; the flag and button change only when
			// callbackAfterFollow runs.
			FollowRequest fl = new FollowRequest(OtherTimelineActivity.this, GlobalData.BASE_URL
					+"/api/v1/apps/"+GlobalData.APP_ID
					+"/user/"+GlobalData.USER_ID
					+"/follow/"+userId+"?h="+GlobalData.getAuthentication());
			fl.execute();
			
		}else if (v.getId() == getApplication().getResources().getIdentifier(
				"llFollowing", "id", getApplication().getPackageName())) {
			// Following and follower both open ListUserActivity for this user and differ only in
			// list_type.
			Intent i = new Intent(OtherTimelineActivity.this, ListUserActivity.class);
			i.putExtra("id", userId);
			i.putExtra("list_type", 8);
			startActivity(i);
			
		}else if (v.getId() == getApplication().getResources().getIdentifier(
				"llFollower", "id", getApplication().getPackageName())) {
			Intent i = new Intent(OtherTimelineActivity.this, ListUserActivity.class);
			i.putExtra("id", userId);
			i.putExtra("list_type", 9);
			startActivity(i);
		}else if (v.getId() == getApplication().getResources().getIdentifier(
				"llListJoined", "id", getApplication().getPackageName())) {
			Intent intent = new Intent(OtherTimelineActivity.this, ListJoinedThreadActivity.class);
			intent.putExtra("userId", userId);
			startActivity(intent);
		}else if (v.getId() == getResources().getIdentifier("imgAvatar", "id", getPackageName())) {
			// A null or empty URL opens no preview.
			if(avatar != null && !avatar.equals("")){
				GlobalData.showDialogImage(avatar, this, GlobalData.AVATAR_IMG_VIEW);
			}
		}else if (v.getId() == getResources().getIdentifier("imgCover", "id", getPackageName())) {
			if(cover != null && !cover.equals("")){
				GlobalData.showDialogImage(cover, this, GlobalData.COVER_IMG_VIEW);
			}				
		}else if (v.getId() == getResources().getIdentifier("btnReportUser", "id", getPackageName())) {
			showDialogReportUser(userId);
		}else if(v.getId() == getResources().getIdentifier("imgHome", "id", getPackageName())){
			Intent intent = new Intent(OtherTimelineActivity.this, HomeActivity.class);
			// CLEAR_TOP brings an existing HomeActivity forward and finishes the activities above
			// it in the task.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}else if(v.getId() == getResources().getIdentifier("imgBackToGame", "id", getPackageName())){
			// Sets the shared quit flag before finishing, so other activities that check it in
			// onResume also close.
			GlobalData.isQuit = true;
			finish();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Starts analytics tracking for this screen; onStop stops it.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clears the running flag set in onCreate.
		GlobalData.isRunning =false;
		EasyTracker.getInstance(this).activityStop(this);
	}
}
