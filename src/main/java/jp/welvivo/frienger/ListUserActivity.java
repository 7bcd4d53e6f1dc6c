/*
 * Shows a list of users tied to a thread, a post or a follow relation, chosen by the "list_type"
 * and "id" extras of the starting intent. onCreate builds a request URL for that type and starts
 * GetListUser with this activity and the list type. callbackAfterGetUserList receives the loaded
 * users and fills the adapter; for the member thread list it first takes out the first user as a
 * leader, shown in its own section with a follow button. Reaching the last row starts LoadMoreUser
 * on a new thread, gated by the checkLoadMore flag. Returning from a timeline opened with request
 * code 1 updates the follow state of the matching row or of the leader.
 */
package jp.welvivo.frienger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.pulltorefresh.library.PullToRefreshBase;
import com.android.pulltorefresh.library.PullToRefreshListView;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

import jp.welvivo.frienger.adapter.ListUserAdapter;
import jp.welvivo.frienger.baseclass.Notification;
import jp.welvivo.frienger.baseclass.User;
import jp.welvivo.frienger.connect.FollowRequest;
import jp.welvivo.frienger.connect.GetListUser;
import jp.welvivo.frienger.connect.LoadMoreUser;
import jp.welvivo.frienger.utils.Log;

public class ListUserActivity extends Activity implements View.OnClickListener {

	/**
	 * Created only when callbackAfterGetUserList gets a non-empty list, so it is null before that;
	 * the try/catch in onActivityResult covers calls that arrive earlier.
	 */
	ListUserAdapter mUserAdapter;
	PullToRefreshListView userList;
	/**
	 * Base request URL ending in "?h="; the authentication token is appended at each use, and
	 * load-more requests add "&index=" after it.
	 */
	String url;
	String id;
	/**
	 * One of the list type constants below; it stays 0 when the extras are missing, and 0 matches
	 * no case in onCreate.
	 */
	private int list_type;
	View footerView;

	TextView txtScreenName;

	private final String LOAD_MORE_USER = "Load more users in ListUser";

	private ProgressBar progress;
	/**
	 * True while a load-more request is in flight; it is set in onLastItemVisible and cleared only
	 * by an outside call to setCheckLoadMore(false).
	 */
	private boolean checkLoadMore;
	/**
	 * Set only for MEMBER_THREAD_LIST, where it holds the first user of the response; for all
	 * other types it stays null.
	 */
	private User leader;
	ImageView btnBack, imgFollowBtn, imgBackToGame;

	/**
	 * Values passed in the "list_type" extra; each one selects an endpoint and a title string in
	 * onCreate.
	 */
	public final static int LIKE_THREAD_MEMBER_LIST = 1;
	public final static int DISLIKE_THREAD_MEMBER_LIST = 2;
	public final static int MEMBER_THREAD_LIST = 3;
	public final static int LIKE_POST_MEMBER_LIST = 4;
	public final static int DISLIKE_POST_MEMBER_LIST = 5;
	public final static int RETWEET_POST_MEMBER_LIST = 6;
	public final static int REPLY_POST_MEMBER_LIST = 7;
	public static final int FOLLOWING_MEMBER_LIST = 8;
	public static final int FOLLOWER_MEMBER_LIST = 9;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set true here and back to false in onStop.
		GlobalData.isRunning = true;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The previous value is kept before this activity replaces it; a null previous value sends
		// control to GlobalData.resetApp instead of building the list.
		Context aplt = GlobalData.application;
		GlobalData.application = this;

		// Missing extras throw here and are caught, leaving id null and list_type 0.
		try {
			Bundle extras = getIntent().getExtras();
			id = extras.getString("id");
			list_type = extras.getInt("list_type");
		} catch (Exception e) {
			e.printStackTrace();
		}
		/**
		 * the member thread list uses its own layout with a leader section
		 * */
		if (list_type != MEMBER_THREAD_LIST)
			setContentView(getApplication().getResources().getIdentifier(
					"fg_user_list_layout", "layout",
					getApplication().getPackageName()));
		else {
			Log.printLog(2, "member thread list");
			setContentView(getApplication().getResources().getIdentifier(
					"fg_member_list_layout", "layout",
					getApplication().getPackageName()));
		}
		// On this branch no views are wired and no request is sent.
		if (aplt == null) {
			GlobalData.resetApp(this);
		} else {
			userList = (PullToRefreshListView) findViewById(getApplication()
					.getResources().getIdentifier("member_list", "id",
							getApplication().getPackageName()));

			btnBack = (ImageView) findViewById(getApplication().getResources()
					.getIdentifier("btnBack", "id",
							getApplication().getPackageName()));

			txtScreenName = (TextView) findViewById(getApplication()
					.getResources().getIdentifier("txtScreenName", "id",
							getApplication().getPackageName()));

			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footerView = inflater.inflate((getApplication().getResources()
					.getIdentifier("footerlistview", "layout",
							getApplication().getPackageName())), null, false);
			// The footer is added before any adapter is set on the list, which older ListView
			// versions require.
			userList.getRefreshableView().addFooterView(footerView);

			progress = (ProgressBar) findViewById(getApplication()
					.getResources().getIdentifier("progressbar_more", "id",
							getApplication().getPackageName()));

			// Hidden until the last row becomes visible and a load-more starts.
			progress.setVisibility(View.INVISIBLE);

			btnBack.setOnClickListener(this);
			imgBackToGame = (ImageView) findViewById(getResources()
					.getIdentifier("imgBackToGame", "id", getPackageName()));
			imgBackToGame.setOnClickListener(this);

			// Builds the endpoint per type, for example LIKE_THREAD_MEMBER_LIST with id "42" gives
			// BASE_URL + "/api/v1/apps/" + APP_ID + "/user/" + USER_ID +
			// "/group/42/users_liked/?h=". Thread types use "/group/", post types use "/post/",
			// and the follow types use "/list_follow/" or "/list_follower/" followed by the id.
			switch (list_type) {
			case LIKE_THREAD_MEMBER_LIST:
				url = GlobalData.BASE_URL + "/api/v1/apps/"
						+ GlobalData.APP_ID + "/user/"
						+ GlobalData.USER_ID + "/group/" + id
						+ "/users_liked/?h=";

				// getIdentifier returns a resource id, so this goes to the setText(int) overload
				// and shows the string resource.
				txtScreenName.setText(getApplication().getResources()
						.getIdentifier("fg_likeList", "string",
								getApplication().getPackageName()));
				break;

			case DISLIKE_THREAD_MEMBER_LIST:
				url = GlobalData.BASE_URL + "/api/v1/apps/"
						+ GlobalData.APP_ID + "/user/"
						+ GlobalData.USER_ID + "/group/" + id
						+ "/users_disliked/?h=";
				txtScreenName.setText(getApplication().getResources()
						.getIdentifier("fg_dislikeList", "string",
								getApplication().getPackageName()));
				break;

			case MEMBER_THREAD_LIST:
				url = GlobalData.BASE_URL + "/api/v1/apps/"
						+ GlobalData.APP_ID + "/user/"
						+ GlobalData.USER_ID + "/group/" + id
						+ "/list_users/?h=";
				txtScreenName.setText(getApplication().getResources()
						.getIdentifier("fg_memberList", "string",
								getApplication().getPackageName()));
				break;

			case LIKE_POST_MEMBER_LIST:

				url = GlobalData.BASE_URL + "/api/v1/apps/"
						+ GlobalData.APP_ID + "/user/"
						+ GlobalData.USER_ID + "/post/" + id
						+ "/users_liked/?h=";

				txtScreenName.setText(getApplication().getResources()
						.getIdentifier("fg_likeList", "string",
								getApplication().getPackageName()));
				break;

			case DISLIKE_POST_MEMBER_LIST:
				url = GlobalData.BASE_URL + "/api/v1/apps/"
						+ GlobalData.APP_ID + "/user/"
						+ GlobalData.USER_ID + "/post/" + id
						+ "/users_disliked/?h=";
				txtScreenName.setText(getApplication().getResources()
						.getIdentifier("fg_dislikeList", "string",
								getApplication().getPackageName()));
				break;

			case RETWEET_POST_MEMBER_LIST:
				url = GlobalData.BASE_URL + "/api/v1/apps/"
						+ GlobalData.APP_ID + "/user/"
						+ GlobalData.USER_ID + "/post/" + id
						+ "/users_disliked/?h=";
				
				txtScreenName.setText(getApplication().getResources()
						.getIdentifier("fg_replyList", "string",
								getApplication().getPackageName()));
				break;

			case REPLY_POST_MEMBER_LIST:
				url = GlobalData.BASE_URL + "/api/v1/apps/"
						+ GlobalData.APP_ID + "/user/"
						+ GlobalData.USER_ID + "/post/" + id
						+ "/users_disliked/?h=";
				txtScreenName.setText(getApplication().getResources()
						.getIdentifier("fg_retweetList", "string",
								getApplication().getPackageName()));
				break;

			case FOLLOWING_MEMBER_LIST:
				url = GlobalData.BASE_URL + (String) "/api/v1/apps/"
						+ GlobalData.APP_ID + "/user/"
						+ GlobalData.USER_ID + (String) "/list_follow/" + id
						+ (String) "/?h=";
				txtScreenName.setText(getApplication().getResources()
						.getIdentifier("fg_followingList", "string",
								getApplication().getPackageName()));
				break;

			case FOLLOWER_MEMBER_LIST:
				url = GlobalData.BASE_URL + (String) "/api/v1/apps/"
						+ GlobalData.APP_ID + "/user/"
						+ GlobalData.USER_ID + (String) "/list_follower/" + id
						+ (String) "/?h=";
				txtScreenName.setText(getApplication().getResources()
						.getIdentifier("fg_followerList", "string",
								getApplication().getPackageName()));
				break;

			}
			// The token from GlobalData.getAuthentication fills the "h" parameter that the URL
			// ends with.
			new GetListUser(url + GlobalData.getAuthentication(), this,
					list_type).execute();
		}
	}

	@Override
	public void onBackPressed() {
		// Back key and btnBack both finish with result code 3 and an empty intent.
		setResult(3, new Intent());
		finish();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == getApplication()
				.getResources()
				.getIdentifier("btnBack", "id", getApplication().getPackageName())) {
			setResult(3,new Intent());
			finish();
		} else if (id == getResources().getIdentifier("imgBackToGame", "id",
				getPackageName())) {
			// The flag makes activities that check it in onResume finish when they come back to
			// the front, as both activities here do.
			GlobalData.isQuit = true;
			finish();
		}
	}

	/**
	 * this method update user icon in user list if this user existed
	 * 
	 * @param id
	 *            : user id
	 * @param isFollow
	 *            : user follow request status
	 */
	private void updateUserList(String id, boolean isFollow) {

		Log.printLog(2, "userID :" + id);

		// An id equal to the leader's changes only the leader's follow button; any other id is
		// matched against every adapter row, and all matching rows are updated.
		if (leader == null || !leader.getUserID().equals(id)) {

			for (int i = 0; i < mUserAdapter.getCount(); i++) {
				if (mUserAdapter.getItem(i).getUserID().equals(id)) {
					Log.printLog(2, "update list");
					mUserAdapter.getItem(i).setFollow(isFollow);
				}
			}
			mUserAdapter.notifyDataSetChanged();

		} else {// update follow for the leader
			if (isFollow) {
				imgFollowBtn
						.setImageResource(getResources()
								.getIdentifier(
										"fg_others_tl_following_button",
										"drawable",
										getPackageName()));
			} else {
				imgFollowBtn
						.setImageResource(getResources()
								.getIdentifier(
										"fg_others_tl_want_to_follow_button",
										"drawable",
										getPackageName()));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is used for each OtherTimelineActivity launch here; a null data intent
		// throws inside the try and is caught.
		if (requestCode == 1) {
			try {
				updateUserList(data.getStringExtra("userId"),
						data.getBooleanExtra("isUserFollow",
								false));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		// finish() is called before super.onResume, so the activity still completes its resume and
		// then closes.
		if (GlobalData.isQuit) {
			finish();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * For MEMBER_THREAD_LIST the response needs at least one user, since remove(0) takes the
	 * leader; after that, users holds only the members, and both the adapter and the row click
	 * listener index into this shortened list.
	 */
	public void callbackAfterGetUserList(final ArrayList<User> users) {
		if (list_type == MEMBER_THREAD_LIST) {
			leader = users.remove(0); // the first one
			LinearLayout llLeaderLayout = (LinearLayout) findViewById(getResources()
					.getIdentifier("llLeaderLayout", "id", getPackageName()));
			llLeaderLayout.setVisibility(View.VISIBLE);

			LinearLayout leaderInfo = (LinearLayout) findViewById(getResources()
					.getIdentifier("llLeaderInfo", "id", getPackageName()));

			ImageView imgAvatar = (ImageView) leaderInfo
					.findViewById(getResources().getIdentifier("imgAvatar",
							"id", getPackageName()));
			TextView txtUserName = (TextView) leaderInfo.findViewById(
					getResources().getIdentifier("txtUsername", "id",
							getPackageName()));

			imgFollowBtn = (ImageView) leaderInfo.findViewById(getResources()
					.getIdentifier("imgFollowBtn", "id", getPackageName()));

			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.showImageOnFail(
							getResources().getIdentifier("fg_default_user_icon_s",
									"drawable", getPackageName()))
					.showImageForEmptyUri(
							getResources().getIdentifier("fg_default_user_icon_s",
									"drawable", getPackageName()))
					.displayer(new RoundedBitmapDisplayer(10)).
					build();

			imgAvatar.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(leader.getUserAvatar(),
					imgAvatar, options);

			// Names of 10 or more characters are cut to 9 plus "...", so "Alexandria" (10) becomes
			// "Alexandri...", while "Alexandra" (9) is shown whole.
			if (leader.getUserName().length() < 10)
				txtUserName.setText(leader.getUserName());
			else
				txtUserName.setText(leader.getUserName().substring(0, 9)
						+ (String) "...");

			// The follow button is hidden when the leader is the current user.
			if (!leader.getUserID().equals(GlobalData.USER_ID)) {
				imgFollowBtn.setVisibility(View.VISIBLE);
				if (leader.isFollow()) {
					imgFollowBtn.setImageResource(getResources()
							.getIdentifier(
									"fg_others_tl_following_button",
									"drawable", getPackageName()));
				} else {
					imgFollowBtn
							.setImageResource(getResources()
									.getIdentifier(
											"fg_others_tl_want_to_follow_button",
											"drawable", getPackageName()));
				}
			} else {
				imgFollowBtn.setVisibility(View.INVISIBLE);
			}

			// Tapping the leader opens the user's own timeline, or another user's timeline with
			// request code 1 so that onActivityResult can update the follow state.
			leaderInfo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (leader.getUserID().equals(GlobalData.USER_ID)) {
						Intent i = new Intent(ListUserActivity.this,
								MyTimelineActivity.class);
						startActivity(i);
					} else {
						Intent i = new Intent(ListUserActivity.this,
								OtherTimelineActivity.class);
						i.putExtra("userId", leader.getUserID());
						startActivityForResult(i, 1);
					}
				}
			});

			// callbackAfterFollow updates this same imgFollowBtn when given a follow result.
			imgFollowBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.printLog(2, "clicked follow");
					String url = GlobalData.BASE_URL
							+ "/api/v1/apps/"
							+ GlobalData.APP_ID
							+ "/user/"
							+ GlobalData.USER_ID
							+ "/follow/"
							+ leader.getUserID()
							+ "?h="
							+ GlobalData.getAuthentication();
					new FollowRequest(ListUserActivity.this, url).execute();
				}
			});

		}

		// An empty list hides the list view and creates no adapter, so mUserAdapter stays null.
		if (users.size() > 0) {

			if (list_type == MEMBER_THREAD_LIST)
				((LinearLayout) findViewById(getResources().getIdentifier(
						"llMemberView", "id", getPackageName())))
						.setVisibility(View.VISIBLE);

			mUserAdapter = new ListUserAdapter(
					this,
					getResources()
							.getIdentifier("fg_user_item_layout", "layout",
									getPackageName()), users);

			userList.setAdapter(mUserAdapter);
			// Pull-to-refresh is turned off; new rows come only through the last-item listener.
			userList.setPullToRefreshEnabled(false);

			userList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

				@Override
				public void onLastItemVisible() {
					Log.printLog(1, "last item listener");

					// The progress bar is shown on every last-item event, even when a load is
					// already running and no new request is made.
					progress.setVisibility(View.VISIBLE);
					if (!checkLoadMore) {
						GlobalData.trackUserBehavior(LOAD_MORE_USER,
								ListUserActivity.this);
						setCheckLoadMore(true);
						// The paging index is read from GlobalData.USER_MEMBER_LIST_MIN_ID at
						// request time.
						String reqUrl = url
								+ GlobalData.getAuthentication()
								+ "&index="
								+ GlobalData.USER_MEMBER_LIST_MIN_ID;
						Log.printLog(1, "req url :" + reqUrl);
						// LoadMoreUser gets the progress bar, adapter, list and this activity; its
						// runnable runs on a plain new thread.
						Runnable loadmore = new LoadMoreUser(progress,
								mUserAdapter, userList, ListUserActivity.this,
								reqUrl).loadMoreListItems;
						(new Thread(null, loadmore)).start();
					}
				}
			});

			userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						// List positions count header views, so the header count is subtracted;
						// with one header, position 1 maps to users.get(0).
						User selectedUser = users.get(position
								- userList.getRefreshableView()
										.getHeaderViewsCount());

						if (selectedUser.getUserID().equals(
								GlobalData.USER_ID)) {
							Intent i = new Intent(ListUserActivity.this,
									MyTimelineActivity.class);
							startActivity(i);
						} else {
							Intent i = new Intent(ListUserActivity.this,
									OtherTimelineActivity.class);
							i.putExtra("userId", selectedUser.getUserID());
							startActivityForResult(i, 1);
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});

		} else {
			// With no users the list is hidden.
			userList.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Set false here after being set true in onCreate.
		GlobalData.isRunning = false;
		// Stop the analytics tracking
		EasyTracker.getInstance(this).activityStop(this);
	}

	public boolean isCheckLoadMore() {
		return checkLoadMore;
	}

	public void setCheckLoadMore(boolean checkLoadMore) {
		this.checkLoadMore = checkLoadMore;
	}

	/**
	 * Acts only when redirectUrl is true and imgFollowBtn exists, which is only after a member
	 * thread list has loaded; follow code 1 shows the following image, and any other code shows
	 * the want-to-follow image.
	 */
	public void callbackAfterFollow(boolean redirectUrl, int followRequestCode) {
		Log.printLog(2, "list user update: " + redirectUrl + ";"
				+ followRequestCode + ";" + imgFollowBtn);
		if (redirectUrl) {
			if (imgFollowBtn != null) {
				if (followRequestCode == 1) {
					imgFollowBtn
							.setImageResource(getResources()
									.getIdentifier(
											"fg_others_tl_following_button",
											"drawable", getPackageName()));
				} else {
					imgFollowBtn
							.setImageResource(getResources()
									.getIdentifier(
											"fg_others_tl_want_to_follow_button",
											"drawable", getPackageName()));
				}
			}
		}
	}

	/**
	 * These three methods have empty bodies, so calls to them have no effect here.
	 */
	public void scheduleUpdate() {

	}

	public void callbackAfterGetNotificationNumber(int newNotifs) {

	}

	public void callbackAfterGetNotificationList(
			ArrayList<Notification> notifications) {

	}
}
