/*
 * Runs the home screen: a sliding side menu plus a four-page pager of thread lists (popular, new,
 * joined, video), a notification badge and popup, and a first-run tutorial. On a fresh start it
 * requests the home lists from the server, and callbackAfterGetListThread builds the adapters, tab
 * fragments and pager from that result. After a process restore, onCreate rebuilds the same pieces
 * from the saved bundle and GlobalData. A Handler re-posts a notification-count fetch every 20
 * seconds, but only between resume and pause or stop. Results from child activities (request codes
 * 1 to 4) patch the lists held by the static tab fragments in place, or restart the screen.
 */
package jp.welvivo.frienger;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;

import jp.welvivo.frienger.adapter.ListThreadAdapter;
import jp.welvivo.frienger.adapter.NotificationAdapter;
import jp.welvivo.frienger.baseclass.Notification;
import jp.welvivo.frienger.baseclass.Thread;
import jp.welvivo.frienger.baseclass.User;
import jp.welvivo.frienger.connect.GetListThread;
import jp.welvivo.frienger.connect.GetNotificationList;
import jp.welvivo.frienger.connect.GetNotificationNumber;
import jp.welvivo.frienger.connect.UpdateTutorialStatus;
import jp.welvivo.frienger.ui.JoinThreadFragment;
import jp.welvivo.frienger.ui.MovieThreadFragment;
import jp.welvivo.frienger.ui.NewThreadFragment;
import jp.welvivo.frienger.ui.NotificationUI;
import jp.welvivo.frienger.ui.PopularThreadFragment;
import jp.welvivo.frienger.ui.SlidingTabLayout;
import jp.welvivo.frienger.utils.Log;

@SuppressLint({ "ShowToast", "SetJavaScriptEnabled" })
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HomeActivity extends FragmentActivity implements OnClickListener {
	// Built and attached in initializeGUI. It has no swipe gesture, so it opens through
	// imgShowMenu, and onBackPressed closes it before the activity itself handles back.
	public SlidingMenu menu;
	// Built in callbackAfterGetListThread over this activity's own lists. Later edits to the tab
	// lists refresh the fragments' adapters, not these.
	ListThreadAdapter hotThreadAdapter;
	ListThreadAdapter myThreadAdapter;
	ListThreadAdapter newThreadAdapter;
	ListThreadAdapter videoThreadAdapter;
	// Load-more flags for the three list tabs. They are saved and restored with the instance
	// state, and reset to false on a fresh start.
	public boolean checkLoadMoreInMyThreadList, checkLoadMoreInHotThreadList,
			checkLoadMoreInNewThreadList;
	public View dialogPos;
	ImageView imgShowMenu, imgSearch,imgLeavePlugin;
	RelativeLayout imgComingSoon;
	LinearLayout llCreateThread;
	public LinearLayout llVideoFull,llHomeMain;
	public RelativeLayout llTutorial;
	TextView txtMoreVideo;
	boolean changeLanguage = false;
	boolean isLoaded = false;
	// Filled from indices 2, 3 and 4 of the fetched list of lists. They stay empty if that fetch
	// fails or has fewer entries.
	ArrayList<Thread> hotThreads = new ArrayList<Thread>();
	ArrayList<Thread> myThreads = new ArrayList<Thread>();
	ArrayList<Thread> newThreads = new ArrayList<Thread>();
	// Tab codes passed to changeTab. onPageSelected maps pager positions 0, 1, 2 and 3 to codes 1,
	// 2, 3 and 4, so position 2 is the joined tab (my_Thread_Tab).
	private final int hot_Thread_Tab = 1;
	private final int new_Thread_Tab = 2;
	private final int my_Thread_Tab = 3;
	private final int video_Thread_Tab = 4;
	// Kept in step by changeTab and carried through onSaveInstanceState and onCreate under the key
	// "currentTab".
	int currentTab = hot_Thread_Tab;
	// Step of the in-app tutorial overlay: 0 before showTutorial runs, then 1 to 3 as the user
	// taps through its panels.
	public int tutorialStep=0;
	// Each label serves twice, as the analytics event in changeTab and as the bundle key for
	// saving and restoring that tab's fragment. Renaming one changes both.
	private final String JOINING_TAB = "Joining Tab";
	private final String POPULAR_TAB = "Popular Tab";
	private final String NEW_TAB = "New Tab";
	private final String VIDEO_TAB = "Video Tab";
	private SlidingTabLayout slidingLayout;
	// Serves the four static tab fragments to vpTabs and holds the selected position that its icon
	// titles use.
	public TabsAdapter tabsAdapter;
	public ViewPager vpTabs;
	private ImageView imgNotifyBar, imgMenuIcon;
	// Anchor view for the notification popup, remembered in onClick so that
	// callbackAfterGetNotificationList can show the popup under it later.
	private View parentView;
	// Created once, on the first tap of the notification icon, and reused after that.
	private PopupWindow notify;
	private NotificationUI notifyUI;
	private LinearLayout llHomeMenu, llSettingMenu, llMenuUser,
			llMainLayout,llNumberNotifi;
	private TextView txtMenuName,txtNumberNotifi;
	// Non-null only while a polling chain may be scheduled. Every stop path removes its callbacks
	// and sets it to null, so callbackAfterGetNotificationNumber and onResume can tell whether
	// they must create a fresh one.
	private Handler handler;
	// Set true in onResume and false in onPause. callbackAfterGetNotificationNumber checks it so
	// that a count arriving while paused does not restart polling.
	private boolean isActivityResumed;
	// Per-instance copy of the fragment this activity created. onDestroy tears down this one's web
	// view even if the static movieTabFragment has since been reassigned by another HomeActivity.
	private MovieThreadFragment ownMovieTabFragment;
	boolean hasNotify;
	// Count seen at the last fetch, compared against the next one. onResume, onActivityResult and
	// the notification tap resync it so a rise is measured from what the badge already shows.
	private int previousNotifyNumber;
	// Static, so the static TabsAdapter can read these fragments by position. Every list load or
	// restore replaces them, and deleteThreadFromList, updateList and onActivityResult edit their
	// lists directly.
	public static JoinThreadFragment joinTabFragment;
	public static PopularThreadFragment popularTabFragment;
	public static NewThreadFragment newTabFragment;
	public static MovieThreadFragment movieTabFragment;
	// While true, back closes the video fragment's full-screen view instead of the menu or the
	// activity.
	public boolean fullScreenMode=false;
	private NotificationAdapter notifiAdapter;
	public HomeActivity() {
	}
	
	// Binds the tab strip to vpTabs and turns page changes into changeTab calls. Both callers set
	// vpTabs' adapter before calling this, so the strip has tabsAdapter's four icon titles to
	// draw.
	private void setupSlidingLayout() {
		slidingLayout.setVisibility(View.VISIBLE);
		int customLayout = this.getResources().getIdentifier(
				"fg_custom_tab_bar", "layout", this.getPackageName());
		int customTextView = this.getResources().getIdentifier("txtTabContent",
				"id", this.getPackageName());
		slidingLayout.setCustomTabView(customLayout, customTextView);
		slidingLayout.setViewPager(vpTabs);

		slidingLayout
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// The new position is stored before notifyDataSetChanged, so the redrawn
						// titles show the pressed icon on this tab and the normal icon on the
						// rest.
						tabsAdapter.setSeletedTab(position);
						slidingLayout.notifyDataSetChanged();

						// Translates the pager position into a tab code; for example, position 3
						// becomes video_Thread_Tab (4). Positions outside 0 to 3 call nothing.
						if (position == 0) {
							changeTab(hot_Thread_Tab);
						} else if (position == 1) {
							changeTab(new_Thread_Tab);
						} else if (position == 2) {
							changeTab(my_Thread_Tab);
						} else if (position == 3) {
							changeTab(video_Thread_Tab);
						}

					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});

		slidingLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

			@Override
			public int getIndicatorColor(int position) {
				// The resource is looked up on each call and ignores position, so every tab gets
				// the same indicator colour. getDividerColor below works the same way.
				int indecatorColor = getResources()
						.getIdentifier("fg_tab_underline", "color",
								getPackageName());
				return getResources().getColor(indecatorColor);
			}

			@Override
			public int getDividerColor(int position) {
				int dividerColor = getResources().getIdentifier(
						"fg_tab_divider", "color", getPackageName());
				return getResources().getColor(dividerColor);
			}
		});

	}

	// Refreshes the menu header from the name and avatar stored at login in the settings
	// preferences. It runs each time the menu opens and when MyTimelineActivity returns (request
	// code 3).
	private void showMenuLayout() {
		String userName = getSharedPreferences(
				GlobalData.SETTING_KEY, Context.MODE_PRIVATE).getString(
				"userName", "");
		String userAvatar = getSharedPreferences(
				GlobalData.SETTING_KEY, Context.MODE_PRIVATE).getString(
				"userAvatar", "");
		// Logs the stored avatar address for debugging.
		Log.printLog(2, "AVATAR=" + userAvatar);
		txtMenuName.setText(userName);
		DisplayImageOptions options;
		// A missing avatar reads as "", the empty-URI case, so both a missing and a failed image
		// fall back to the default user icon, shown with corners rounded by 10.
		options = new DisplayImageOptions.Builder()
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnFail(
						this.getResources().getIdentifier(
								"fg_default_user_icon_s", "drawable",
								this.getPackageName()))
				.showImageForEmptyUri(
						this.getResources().getIdentifier(
								"fg_default_user_icon_s", "drawable",
								this.getPackageName()))
				.displayer(new RoundedBitmapDisplayer(10)).build();
		ImageLoader.getInstance().displayImage(userAvatar, imgMenuIcon,
				options);
	}

	// Shows the first-run tutorial dialog. Its finish image is the only way to close it; tapping
	// it dismisses the dialog and sends the tutorial-done status to the server, and
	// callbackAfterUpdateTutorialStatus deals with the outcome.
	private void showTutorialPopup() {
		int layoutId = this.getResources().getIdentifier(
				"fg_tutorial_popup", "layout", getPackageName());
		View layoutSubmenu = this.getLayoutInflater().inflate(
				layoutId, null);
		final Dialog alertDialog = new Dialog(HomeActivity.this);

		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.setContentView(layoutSubmenu);
		alertDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		// Back cannot close the dialog, so imgFinishTutorial's listener below is the only way out.
		alertDialog.setCancelable(false);
		alertDialog.show();

		ImageView imgFinishTutorial = (ImageView) layoutSubmenu
				.findViewById(this.getResources().getIdentifier(
						"imgFinishTutorial", "id", this.getPackageName()));
		imgFinishTutorial.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				String authen = GlobalData.getAuthentication();
				String url = "";
				// Both branches build the same URL. On Honeycomb and later, executeOnExecutor with
				// the thread pool lets this request run beside other tasks instead of waiting in
				// the serial queue that execute() uses on those versions.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					url = GlobalData.BASE_URL + "/api/v1/apps/"
							+ GlobalData.APP_ID + "/user/"
							+ GlobalData.USER_ID + "/tutorial/?h=" + authen;
					new UpdateTutorialStatus(HomeActivity.this, url)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									"Test");

				} else {
					url = GlobalData.BASE_URL + "/api/v1/apps/"
							+ GlobalData.APP_ID + "/user/"
							+ GlobalData.USER_ID + "/tutorial/?h=" + authen;
					new UpdateTutorialStatus(HomeActivity.this, url).execute();
				}

			}
		});
	}
	// Receives the home lists and builds the whole tab UI from them. It stores the lists in
	// GlobalData.HOME_LIST_THREAD so a language-change restart can call back here with no network
	// request. It then creates the adapters, fragments and pager, wires the tab strip, shows the
	// tutorial popup on first run, and starts the notification-count fetch that begins polling.
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void callbackAfterGetListThread(
			ArrayList<ArrayList<Thread>> listAllThread) {
		GlobalData.HOME_LIST_THREAD = listAllThread;
		// Only entries 2 to 4 are read: popular, joined, new. If the list is null or too short,
		// the exception is logged and any list not yet reassigned keeps its earlier contents,
		// which are empty on first load; for example, a list of size 3 updates only hotThreads.
		try {
			hotThreads = listAllThread.get(2);
			myThreads = listAllThread.get(3);
			newThreads = listAllThread.get(4);

		} catch (Exception e) {
			e.printStackTrace();
		}

		int threadlayout = getApplication().getResources().getIdentifier(
				"fg_thread_list_item", "layout",
				getApplication().getPackageName());
		hotThreadAdapter = new ListThreadAdapter((this), threadlayout,
				hotThreads);
		myThreadAdapter = new ListThreadAdapter((this), threadlayout,
				myThreads);
		newThreadAdapter = new ListThreadAdapter((this), threadlayout,
				newThreads);

		vpTabs = (ViewPager) findViewById(this.getResources().getIdentifier(
				"vpTabs", "id", this.getPackageName()));
		// With four pages, a limit of 4 keeps every other page attached, so no tab fragment loses
		// its views while the user swipes.
		vpTabs.setOffscreenPageLimit(4);

		popularTabFragment = PopularThreadFragment.newInstance(hotThreads);
		newTabFragment = NewThreadFragment.newInstance(newThreads);
		joinTabFragment = JoinThreadFragment.newInstance(myThreads);
		movieTabFragment = new MovieThreadFragment();
		// Keeps this instance's own handle for onDestroy before the static field can change.
		ownMovieTabFragment = movieTabFragment;
		try {
			// Below API 11 the video tab shows its coming-soon image instead of a web view;
			// otherwise the web view is added. onResume and changeTab repeat this same setup, so a
			// failure here is logged and retried there.
			if (Build.VERSION.SDK_INT < 11) {
				movieTabFragment.imgCommingSoon23.setVisibility(View.VISIBLE);
				movieTabFragment.wvListVideo.setVisibility(View.GONE);
				movieTabFragment.rlVideoTabHomeTitle.setVisibility(View.GONE);
			}
			else {
				movieTabFragment.addWebview();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		tabsAdapter = new TabsAdapter(getSupportFragmentManager(), this);
		vpTabs.setAdapter(tabsAdapter);
		setupSlidingLayout();
		SharedPreferences prefs = getSharedPreferences(GlobalData.SETTING_KEY,
				Context.MODE_PRIVATE);
		// A missing key reads as false, so the server-side tutorial popup appears until
		// callbackAfterUpdateTutorialStatus stores true.
		boolean userTutorial = prefs.getBoolean("tutorial", false);
		if (!userTutorial)
			showTutorialPopup();
		// The count fetch's result reaches callbackAfterGetNotificationNumber, which starts the
		// 20-second polling if the activity is resumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new GetNotificationNumber(this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, "Test");
		} else {
			new GetNotificationNumber(this).execute();
		}

	}
	// Fills the notification popup created in onClick with the fetched list. The popup is shown
	// under parentView only when the list is non-empty, and the main layout and search icon are
	// hidden while it is up; its dismiss listener shows them again.
	public void callbackAfterGetNotificationList(ArrayList<Notification> notifications){
		notifiAdapter = new NotificationAdapter(
				HomeActivity.this,
				getApplication().getResources().getIdentifier(
						"notification_list_item", "layout",
						getApplication().getPackageName()),
						notifications);
		notifyUI = new NotificationUI(
				HomeActivity.this, HomeActivity.this.notify, notifiAdapter, 1);
		notifyUI.setView();
		if(notifiAdapter.getCount()>0)
		{
			HomeActivity.this.notify.showAsDropDown(parentView, 0, 0);
			llMainLayout.setVisibility(View.INVISIBLE);
			imgSearch.setVisibility(View.INVISIBLE);
		}
	}
	// Runs when a count fetch finishes. hasNotify is true only when the count rose since the last
	// fetch. For example, 2 then 5 gives true, and 5 then 5 gives false. A count of 0 or less
	// hides the badge. Polling starts here only while resumed and when no handler exists yet.
	public void callbackAfterGetNotificationNumber(int notifyNumber){
		if(notifyNumber>0)
		{
			if(notifyNumber>previousNotifyNumber)
				hasNotify=true;
			else
				hasNotify = false;
			llNumberNotifi.setVisibility(View.VISIBLE);
			txtNumberNotifi.setText(Integer.toString(notifyNumber));
		}else{
			hasNotify=false;
			llNumberNotifi.setVisibility(View.INVISIBLE);
		}
		// The count is also published to GlobalData, so onResume and onActivityResult can redraw
		// the badge from it after other screens change it.
		previousNotifyNumber=notifyNumber;
		GlobalData.NOTIFICATION_NUMBER=notifyNumber;
		// Each polling chain re-posts itself, so creating the handler only when none exists keeps
		// repeated count results from stacking up extra chains.
		if (handler == null && isActivityResumed) {
			handler = new Handler();
			scheduleUpdate();
		}
	}
	// Completes the server-side tutorial step. Success is stored as "tutorial" = true, so
	// callbackAfterGetListThread skips the popup from then on; failure shows a toast and leaves it
	// unset. In both cases the in-app overlay follows unless "tutorial01" is already set in the
	// tutorial preferences.
	public void callbackAfterUpdateTutorialStatus(boolean result){
		if(!result)
		{
			// The looked-up id is an int, so makeText's resource-id overload resolves it to the
			// localized failure message.
			Toast.makeText(HomeActivity.this, getApplication().getResources().getIdentifier("fg_update_tutorial_status_fail", "string", getApplication().getPackageName()), 1000).show();
		}else {
			SharedPreferences prefs = getSharedPreferences(GlobalData.SETTING_KEY,
					Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.putBoolean("tutorial", result).commit();
		}
		SharedPreferences tutPrefs = getSharedPreferences(GlobalData.TUTORIAL_KEY,
				Context.MODE_PRIVATE);
		boolean tutStep01 = tutPrefs.getBoolean("tutorial01", false);
		if(!tutStep01)
			showTutorial();
	}
	// Records the chosen tab and logs it for analytics. Leaving for any list tab pauses the video
	// tab's web view. Entering the video tab resumes that web view, or builds it if it is missing,
	// so the video page never runs while it is not shown.
	public void changeTab(int tabNumber) {
		currentTab = tabNumber;
		switch (tabNumber) {
		case my_Thread_Tab:
			try {
				// Each try block makes a missing fragment or web view a logged exception, so the
				// tab switch and the tracking call after it still go ahead.
				movieTabFragment.wvListVideo.onPause();
			} catch (Exception e) {
				e.printStackTrace();
			}
			GlobalData.trackUserBehavior(JOINING_TAB, this);
			break;
		case hot_Thread_Tab:
			try {
				movieTabFragment.wvListVideo.onPause();
			} catch (Exception e) {
				e.printStackTrace();
			}
			GlobalData.trackUserBehavior(POPULAR_TAB, this);
			break;
		case new_Thread_Tab:
			try {
				movieTabFragment.wvListVideo.onPause();
			} catch (Exception e) {
				e.printStackTrace();
			}
			GlobalData.trackUserBehavior(NEW_TAB, this);
			break;
		case video_Thread_Tab:
			try {
				// A web view that exists and returns settings is simply resumed. Otherwise it gets
				// the same setup as at first load: the coming-soon image below API 11, or
				// addWebview.
				if(movieTabFragment.wvListVideo!=null&&movieTabFragment.wvListVideo.getSettings()!=null)
						movieTabFragment.wvListVideo.onResume();
				else 
					if(movieTabFragment.wvListVideo==null||movieTabFragment.wvListVideo.getSettings()==null)
					{
						if (Build.VERSION.SDK_INT < 11) {
							movieTabFragment.imgCommingSoon23.setVisibility(View.VISIBLE);
							movieTabFragment.wvListVideo.setVisibility(View.GONE);
							movieTabFragment.rlVideoTabHomeTitle.setVisibility(View.GONE);
						}
						else {
							movieTabFragment.addWebview();
						}
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
			GlobalData.trackUserBehavior(VIDEO_TAB, this);
			break;
		}
	}
	// Removes the thread with this id from the joined, popular and new lists and refreshes each
	// list's adapter after a removal. onActivityResult calls it inside its try block, so if a
	// static fragment is null the exception is logged there.
	public void deleteThreadFromList(String _id)
	{
		for(int i=0;i<joinTabFragment.myThreads.size();i++)
		{
			if(joinTabFragment.myThreads.get(i).getId().equals(_id))
			{
				joinTabFragment.myThreads.remove(i);
				joinTabFragment.myThreadAdapter.notifyDataSetChanged();
			}
		}

		for(int i=0;i<popularTabFragment.hotThreads.size();i++)
		{
			if(popularTabFragment.hotThreads.get(i).getId().equals(_id))
			{
				popularTabFragment.hotThreads.remove(i);
				popularTabFragment.hotThreadAdapter.notifyDataSetChanged();
			}
		}

		for(int i=0;i<newTabFragment.newThreads.size();i++)
		{
			if(newTabFragment.newThreads.get(i).getId().equals(_id))
			{
				newTabFragment.newThreads.remove(i);
				newTabFragment.newThreadAdapter.notifyDataSetChanged();
			}
		}
	}

	// Builds the sliding menu and looks up the home and menu views by resource name, then
	// registers this activity as their click listener. It must run after setContentView because
	// every lookup goes through findViewById. The tutorial overlay and the full-screen video
	// container start hidden.
	public void initializeGUI() {
		menu = new SlidingMenu(this);
		// TOUCHMODE_NONE turns off swipe-to-open above the content, so only imgShowMenu toggles
		// the menu.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		menu.setShadowWidthRes(this
				.getApplication()
				.getResources()
				.getIdentifier(
						"shadow_width",
						"dimen",
						this.getApplication().getPackageName()));
		menu.setShadowDrawable(this
				.getApplication()
				.getResources()
				.getIdentifier("shadow", "drawable",
						this.getApplication().getPackageName()));
		menu.setBehindOffsetRes(this
				.getApplication()
				.getResources()
				.getIdentifier(
						"slidingmenu_offset",
						"dimen",
						this.getApplication().getPackageName()));
		menu.setFadeDegree(0.5f);
		// SLIDING_CONTENT slides the content view and not the whole window. The lookups below run
		// after setMenu, so views inflated from the menu layout can be found through the activity
		// as well.
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(this
				.getApplication()
				.getResources()
				.getIdentifier("fg_home_menu_layout", "layout",
						this.getApplication().getPackageName()));

		getSupportFragmentManager().beginTransaction().commit();
		imgShowMenu = (ImageView) findViewById(this
				.getApplication()
				.getResources()
				.getIdentifier("imgShowMenu", "id",
						this.getApplication().getPackageName()));
		imgShowMenu.setOnClickListener(this);

		imgSearch = (ImageView) findViewById(this
				.getApplication()
				.getResources()
				.getIdentifier("imgSearch", "id",
						this.getApplication().getPackageName()));
		imgSearch.setOnClickListener(this);
		
		// menu layout
		
		imgMenuIcon = (ImageView) findViewById(this
				.getApplication()
				.getResources()
				.getIdentifier("imgMenuIcon", "id",
						this.getApplication().getPackageName()));
		
		txtMenuName = (TextView) findViewById(this.getApplication()
				.getResources()
				.getIdentifier("txtMenuName", "id",
						this.getApplication().getPackageName()));
		llHomeMenu = (LinearLayout) findViewById(this
				.getApplication()
				.getResources()
				.getIdentifier("llHomeMenu", "id",
						this.getApplication().getPackageName()));
		llSettingMenu = (LinearLayout) findViewById(this
				.getApplication()
				.getResources()
				.getIdentifier("llSettingMenu", "id",
						this.getApplication().getPackageName()));
		llMenuUser = (LinearLayout) findViewById(this
				.getApplication()
				.getResources()
				.getIdentifier("llMenuUser", "id",
						this.getApplication().getPackageName()));
		imgLeavePlugin = (ImageView) findViewById(this
				.getApplication()
				.getResources()
				.getIdentifier("imgLeavePlugin", "id",
						this.getApplication().getPackageName()));
		imgLeavePlugin.setOnClickListener(this);
		llMenuUser.setOnClickListener(this);
		llHomeMenu.setOnClickListener(this);
		llSettingMenu.setOnClickListener(this);

		// add click event for Notify icon
		imgNotifyBar = (ImageView) findViewById(this
				.getApplication()
				.getResources()
				.getIdentifier("imgNotifyBar", "id",
						this.getApplication().getPackageName()));
		imgNotifyBar.setOnClickListener(this);
		// The badge container is shown or hidden by every count update; txtNumberNotifi inside it
		// holds the number.
		llNumberNotifi = (LinearLayout) findViewById(getResources().getIdentifier("llNumberNotifi",
				"id", getPackageName()));
		llMainLayout = (LinearLayout) findViewById(this
				.getApplication()
				.getResources()
				.getIdentifier("llMainLayout", "id",
						this.getApplication().getPackageName()));
		txtNumberNotifi=(TextView) findViewById(this
				.getApplication()
				.getResources()
				.getIdentifier("txtNumberNotifi", "id",
						this.getApplication().getPackageName()));
		llVideoFull=(LinearLayout) findViewById(this
				.getApplication()
				.getResources()
				.getIdentifier("llVideoFull", "id",
						this.getApplication().getPackageName()));
		llHomeMain=(LinearLayout) findViewById(getResources().getIdentifier("llHomeMain",
				"id", getPackageName()));
		llTutorial=(RelativeLayout) findViewById(getResources().getIdentifier("llTutorial",
				"id", getPackageName()));
		llTutorial.setVisibility(View.INVISIBLE);
		llVideoFull.setVisibility(View.INVISIBLE);
		// Wired to the pager later, by setupSlidingLayout, once the tab adapter exists.
		slidingLayout = (SlidingTabLayout) findViewById(getResources()
				.getIdentifier("slidingLayout", "id", getPackageName()));
	}

	public boolean isCheckLoadMoreInHotThreadList() {
		return checkLoadMoreInHotThreadList;
	}

	public boolean isCheckLoadMoreInMyThreadList() {
		return checkLoadMoreInMyThreadList;
	}

	public boolean isCheckLoadMoreInNewThreadList() {
		return checkLoadMoreInNewThreadList;
	}

	// Handles the screens started from here, by request code: 1 returns a changed or deleted
	// thread, 2 a new thread from NewThreadActivity, 3 a return from MyTimelineActivity, and 4 a
	// return from SettingActivity. When GlobalData.isQuit is set, the activity finishes instead.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.printLog(
				2,
				"request code :" + requestCode + ";result code :"
						+ resultCode);
		// isQuit is a process-wide flag set when the user leaves through imgLeavePlugin. Checking
		// it here lets a child screen's exit close the home screen too.
		if (GlobalData.isQuit) {
			Log.printLog(2, "Nguoi tot");
			finish();
		} else {
			// The badge is redrawn from the global count, which child screens may have changed,
			// and previousNotifyNumber is synced so the next poll reports only a rise above it.
			if (GlobalData.NOTIFICATION_NUMBER == 0) {
				llNumberNotifi.setVisibility(View.INVISIBLE);
			} else {
				llNumberNotifi.setVisibility(View.VISIBLE);
				txtNumberNotifi.setText(Integer
						.toString(GlobalData.NOTIFICATION_NUMBER));
			}

			previousNotifyNumber = GlobalData.NOTIFICATION_NUMBER;

			// Request code 1: a missing Intent or extras throws, and the catch at the end logs it
			// and leaves the lists untouched.
			if (requestCode == 1) {
				// update thread when thread changed in required activity

				try {
					String threadId = data.getStringExtra("threadId");

					// An extras bundle holding only threadId means the thread was deleted; any
					// larger bundle carries the full updated record.
					if (data.getExtras().size() == 1) {
						Log.printLog(2, "delete thread :" + threadId);
						deleteThreadFromList(threadId);
					} else {
						String threadName = data.getStringExtra("threadName");
						String threadDes = data.getStringExtra("threadDes");
						String threadAvatar = data
								.getStringExtra("threadAvatar");
						String threadBg = data.getStringExtra("threadBg");
						String threadAuthorId = data
								.getStringExtra("threadAuthorId");
						String threadAuthorName = data
								.getStringExtra("threadAuthorName");
						String threadAuthorAvatar = data
								.getStringExtra("threadAuthorAvatar");
						// A missing int extra reads as 0 and a missing boolean extra as false, so
						// a partial result resets those counters and flags on the matching items.
						int timeUpdate = data.getIntExtra("timeUpdate", 0);
						int totalLike = data.getIntExtra("totalLike", 0);

						int totalDislike = data.getIntExtra("totalDislike", 0);
						int totalMember = data.getIntExtra("totalMember", 0);
						int totalPost = data.getIntExtra("totalPost", 0);
						boolean isJoined = data.getBooleanExtra("isJoined",
								false);
						boolean isLiked = data.getBooleanExtra("isLiked", false);
						boolean isDisliked = data.getBooleanExtra("isDisliked",
								false);
						// The child's own count replaces the value synced above and redraws the
						// badge from it; for example, showNotify 0 hides the badge even if the
						// global count is not 0.
						previousNotifyNumber = data.getIntExtra("showNotify", 0);
						boolean updateJoinList = data.getBooleanExtra(
								"updateJoinList", false);
						int timeCreateAt = data.getIntExtra("timeCreateat", 0);
						
						if (previousNotifyNumber == 0) {
							llNumberNotifi.setVisibility(View.INVISIBLE);
						} else {
							llNumberNotifi.setVisibility(View.VISIBLE);
							txtNumberNotifi.setText(Integer
									.toString(previousNotifyNumber));
						}
						int viewCount = data.getIntExtra("totalView", 0);
						Log.printLog(
								2,
								"update join list: " + updateJoinList
										+ ";totalView: " + viewCount);
						updateList(updateJoinList, threadId, threadName,
								threadDes, threadAvatar, threadBg,
								threadAuthorId, threadAuthorAvatar,
								threadAuthorName, timeUpdate, timeCreateAt,
								totalLike, totalDislike, totalMember,
								totalPost, isJoined, isLiked, isDisliked,
								viewCount);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			else if (requestCode == 2) {
				// Request code 2, from NewThreadActivity: the new thread, taken from GlobalData,
				// is put at the top of both the joined and the new lists, and both adapters are
				// refreshed.
				try {
					boolean isNewThreadCreated = data.getBooleanExtra(
							"newThreadCreated", false);
					if (isNewThreadCreated) {
						joinTabFragment.myThreads.add(0, GlobalData.myThread);
						newTabFragment.newThreads.add(0, GlobalData.newThread);
						joinTabFragment.myThreadAdapter.notifyDataSetChanged();
						newTabFragment.newThreadAdapter.notifyDataSetChanged();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			else if(requestCode==3)
			{
				showMenuLayout();
			}
			else if(requestCode==4)
			{
				// Request code 4, from SettingActivity: the screen is rebuilt through resetScreen,
				// which reuses the cached lists.
				resetScreen();
			}
		}
	}

	// Back is handled in this order: leave full-screen video, then close the open menu, and only
	// then perform the default back action.
	@Override
	public void onBackPressed() {
		if(fullScreenMode) {
			movieTabFragment.mWebChromeClient.onHideCustomView();
		}
		else
		if (menu.isMenuShowing()) {
			menu.toggle();
		} else
			super.onBackPressed();
	}

	// Finds out which view was clicked by comparing its id with ids looked up by resource name.
	// Ids that do not exist resolve to 0, which matches no view with an id.
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == this
				.getApplication()
				.getResources()
				.getIdentifier("imgShowMenu", "id",
						this.getApplication().getPackageName())) {
			// The header is refreshed only when this toggle opened the menu, not when it closed
			// it.
			menu.toggle();
			if(menu.isMenuShowing())
			{
				showMenuLayout();
			}

		}
		else if (id == this
				.getApplication()
				.getResources()
				.getIdentifier("imgLeavePlugin", "id",
						this.getApplication().getPackageName())) {
			// The quit flag is set before finishing, so screens that check it can close as well.
			// Polling stops first so no fetch is posted after finish.
			GlobalData.isQuit=true;
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
				handler = null;
			}
				finish();

		} else if (id == this
				.getApplication()
				.getResources()
				.getIdentifier("llCreateThread", "id",
						this.getApplication().getPackageName())) {
			Intent showNewThread = new Intent(this, NewThreadActivity.class);
			// Request code 2 routes NewThreadActivity's result to the new-thread branch of
			// onActivityResult.
			this.startActivityForResult(showNewThread, 2);

		} else if (id == this
				.getApplication()
				.getResources()
				.getIdentifier("imgSearch", "id",
						this.getApplication().getPackageName())) {
			Intent searchIntent = new Intent(this,
					ThreadAndFriendSearchActivity.class);
			startActivity(searchIntent);
		} else if (id == this
				.getApplication()
				.getResources()
				.getIdentifier("llHomeMenu", "id",
						this.getApplication().getPackageName())) {

			menu.toggle();
		}
		else if (id == this
				.getApplication()
				.getResources()
				.getIdentifier("llSettingMenu", "id",
						this.getApplication().getPackageName())) {

			Intent showSetting = new Intent(this, SettingActivity.class);
			this.startActivityForResult(showSetting, 4);
			
		} else if (id == this
				.getApplication()
				.getResources()
				.getIdentifier("llFootprintMenu", "id",
						this.getApplication().getPackageName())) {

			Toast.makeText(this, "Footprint menu clicked", 1000).show();
			Log.printLog(1, "Footprint menu clicked");
		} 
		else if (id == this
				.getApplication()
				.getResources()
				.getIdentifier("llMenuUser", "id",
						this.getApplication().getPackageName())) {

			Intent iMyTimeline = new Intent(this, MyTimelineActivity.class);
			startActivityForResult(iMyTimeline, 3);

		} else if (id == this
				.getApplication()
				.getResources()
				.getIdentifier("imgNotifyBar", "id",
						this.getApplication().getPackageName())) {

			// Opening the notifications clears the badge and zeroes both the global and local
			// counts, so the next poll counts as new anything above 0.
			parentView = view;
			llNumberNotifi.setVisibility(View.INVISIBLE);
			GlobalData.NOTIFICATION_NUMBER = 0;
			previousNotifyNumber = 0;
			int popViewLayout=0;
			LayoutInflater layoutInflater = (LayoutInflater) this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			popViewLayout = this.getResources().getIdentifier("fg_notify_layout", "layout", this.getPackageName());
			// The popup is built once and reused. A background drawable is set together with
			// outside-touchable and focusable so that a touch outside, or back, can dismiss it.
			if (notify == null) {
				View popupView = layoutInflater.inflate(popViewLayout, null);
				notify = new PopupWindow(popupView,
						LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT);

				notify.setContentView(popupView);
				notify.setOutsideTouchable(true);
				notify.setFocusable(true);

				notify.setBackgroundDrawable(new BitmapDrawable());
				notify.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss() {
						notify.dismiss();
						llMainLayout.setVisibility(View.VISIBLE);
						imgSearch.setVisibility(View.VISIBLE);
					}
				});
			}
			
			// When the last fetch had items, the popup appears at once with them while a fresh
			// list is requested, and callbackAfterGetNotificationList then rebuilds it.
			if (notifyUI != null) {
				if(notifyUI.notifyList.getCount()>0)
					if (notifyUI.notifyList != null) {
						notify.showAsDropDown(view, 0, 0);
						llMainLayout.setVisibility(View.INVISIBLE);
						imgSearch.setVisibility(View.INVISIBLE);
					}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new GetNotificationList(this).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, "test");
			} else {
				new GetNotificationList(this).execute();
			}


		}

	}

	// Marks the app as running and registers this activity in GlobalData before inflating the
	// layout. With a saved state it rebuilds the tabs locally. Without one it reads the
	// changeLanguage extra, builds the GUI and menu header, and either reuses the cached lists or
	// requests them from the server.
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GlobalData.isRunning = true;

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		GlobalData.application = this;

		int id = this.getResources().getIdentifier("fg_home_layout", "layout",
				this.getPackageName());
		setContentView(id);
		getSupportFragmentManager().beginTransaction().commit();
		// Restore path: paging values go back into GlobalData, and each tab fragment is fetched
		// from the FragmentManager under the same tab-name key that onSaveInstanceState used.
		if (savedInstanceState != null) {
			Log.printLog(2, "Saved INSTANCE IS CALLED");
			try {
				GlobalData.MY_THREAD_MIN = savedInstanceState.getInt(
						"MY_THREAD_MIN");
				GlobalData.HOT_THREAD_MIN_P = savedInstanceState.getInt(
						"HOT_THREAD_MIN_P");
				GlobalData.NEW_THREAD_MIN_ID = savedInstanceState.getString(
						"NEW_THREAD_MIN_ID");
				GlobalData.NEW_THREAD_MAX_ID = savedInstanceState.getString(
						"NEW_THREAD_MAX_ID");
				checkLoadMoreInMyThreadList = savedInstanceState
						.getBoolean("checkLoadMoreInMyThreadList");
				checkLoadMoreInHotThreadList = savedInstanceState
						.getBoolean("checkLoadMoreInHotThreadList");
				checkLoadMoreInNewThreadList = savedInstanceState
						.getBoolean("checkLoadMoreInNewThreadList");
				currentTab = savedInstanceState.getInt("currentTab");
				joinTabFragment = (JoinThreadFragment) getSupportFragmentManager()
						.getFragment(savedInstanceState, JOINING_TAB);
				newTabFragment = (NewThreadFragment) getSupportFragmentManager()
						.getFragment(savedInstanceState, NEW_TAB);
				popularTabFragment = (PopularThreadFragment) getSupportFragmentManager()
						.getFragment(savedInstanceState, POPULAR_TAB);
				movieTabFragment = (MovieThreadFragment) getSupportFragmentManager()
						.getFragment(savedInstanceState, VIDEO_TAB);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Get data in low mem mode
			GlobalData.getDataInLowMemoryMode(HomeActivity.this);
			
			// The disk cache lives under Frienger/IMGCache in external storage, and mkdirs creates
			// any part of that path that does not exist yet.
			String root = Environment.getExternalStorageDirectory().toString();
			File imageLoaderCacheDir = new File(root
					+ "/Frienger/IMGCache");

			imageLoaderCacheDir.mkdirs();
			// INTIALIZE GUI
			DisplayImageOptions options;
			options = new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.cacheInMemory(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY)
					.showImageOnFail(
							getApplication().getResources().getIdentifier(
									"defaultimage", "drawable",
									getApplication().getPackageName()))
					.showImageForEmptyUri(
							getApplication().getResources().getIdentifier(
									"defaultimage", "drawable",
									getApplication().getPackageName()))
					.build();
			// Three loader threads, an unbounded disk cache in that directory, images written to
			// disk at no more than 960 by 960, and a weak-reference memory cache.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					HomeActivity.this).threadPoolSize(3)
					.diskCache(new UnlimitedDiscCache(imageLoaderCacheDir))
					.diskCacheExtraOptions(960, 960, null)
					.memoryCache(new WeakMemoryCache())
					.defaultDisplayImageOptions(options)
					.build();

			// Only the restore path configures the loader in this class; the guard keeps any
			// configuration the process already has.
			if (!ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().init(config);
			}

			initializeGUI();
			vpTabs = (ViewPager) findViewById(this.getResources()
					.getIdentifier("vpTabs", "id", this.getPackageName()));
			vpTabs.setOffscreenPageLimit(4);
			// Any fragment the bundle did not hold is created fresh over this activity's lists,
			// which are still empty here.
			if (popularTabFragment == null)
				popularTabFragment = PopularThreadFragment
						.newInstance(hotThreads);
			if (newTabFragment == null)
				newTabFragment = NewThreadFragment.newInstance(hotThreads);
			if (joinTabFragment == null)
				joinTabFragment = JoinThreadFragment.newInstance(myThreads);
			if (movieTabFragment == null)
				movieTabFragment = new MovieThreadFragment();
			ownMovieTabFragment = movieTabFragment;
			tabsAdapter = new TabsAdapter(getSupportFragmentManager(), this);
			vpTabs.setAdapter(tabsAdapter);
			setupSlidingLayout();
		} else {
			// Get data in normal mode
			
			// get Language Mode
			try {
				// Set by resetScreen. A plain start has no extras, so getExtras() returns null and
				// the exception is caught, leaving changeLanguage false.
				changeLanguage = getIntent().getExtras().getBoolean(
						"changeLanguage");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// INTIALIZE GUI
			
			initializeGUI();

			String userName = getSharedPreferences(
					GlobalData.SETTING_KEY, Context.MODE_PRIVATE).getString(
					"userName", "");
			String userAvatar = getSharedPreferences(
					GlobalData.SETTING_KEY, Context.MODE_PRIVATE).getString(
					"userAvatar", "");

			txtMenuName.setText(userName);

			DisplayImageOptions options;
			options = new DisplayImageOptions.Builder()
					.cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY)
					.showImageOnFail(
							this.getResources().getIdentifier(
									"fg_default_user_icon_s", "drawable",
									this.getPackageName()))
					.showImageForEmptyUri(
							this.getResources().getIdentifier(
									"fg_default_user_icon_s", "drawable",
									this.getPackageName()))
					.displayer(new RoundedBitmapDisplayer(10)).build();
			ImageLoader.getInstance().displayImage(userAvatar, imgMenuIcon,
					options);
			// Load data from server
			
			if (changeLanguage) {
				// After a settings restart the cached lists are reused with no network request,
				// and the menu is toggled open again on top of the rebuilt screen.
				callbackAfterGetListThread(GlobalData.HOME_LIST_THREAD);
				menu.toggle();
			}

			else {
				String getDataUrl = GlobalData.BASE_URL + "/api/v1/apps/"
						+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
						+ "/group/home/?h=" + GlobalData.getAuthentication();
				// log the url without the authentication hash
				Log.printLog(1, "request url :"
						+ getDataUrl.substring(0, getDataUrl.indexOf("?h=")));
				// The fetched lists are meant for callbackAfterGetListThread, which builds the
				// pager; until then the tabs are empty.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new GetListThread(this, getDataUrl).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, "Test");
				} else {
					new GetListThread(this, getDataUrl).execute();
				}

			}
			// INITIALIZE ALL OTHER VALUES
			
			checkLoadMoreInMyThreadList = false;
			checkLoadMoreInHotThreadList = false;
			checkLoadMoreInNewThreadList = false;
			previousNotifyNumber = 0;

		}

	}

	// The web view is detached from its parent, emptied and destroyed through ownMovieTabFragment,
	// so only the instance this activity created is torn down. Polling is stopped afterwards.
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			ViewGroup parent = (ViewGroup) ownMovieTabFragment.wvListVideo.getParent();
			if(parent!=null)
				parent.removeView(ownMovieTabFragment.wvListVideo);
			
			ownMovieTabFragment.wvListVideo.removeAllViews();
			ownMovieTabFragment.wvListVideo.destroy();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		GlobalData.isRunning = false;
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
			Log.printLog(2,
					"Remove Callback Notification OnDestroy Home");
		}

	}

	// Marks the activity as not resumed, which keeps a late count result from restarting polling.
	// It pauses the video web view, directly and again through a reflective call to
	// WebView.onPause, with either failure only logged. It then stops the polling chain.
	@Override
	protected void onPause() {
		super.onPause();
		isActivityResumed = false;
			try {		
				movieTabFragment.wvListVideo.onPause();
				Class.forName("android.webkit.WebView")
			        .getMethod("onPause", (Class<?>[]) null)
			        .invoke(movieTabFragment.wvListVideo, (Object[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
				handler = null;
				Log.printLog(2,
						"Remove Callback Notification OnPause Home");
			}
			// Asks the VM for a garbage collection; the VM may ignore the request.
			System.gc();
	}

	// Rebuilds or re-enables the video web view and finishes if a child screen set the quit flag.
	// It then restarts polling, with the first count fetch 20 seconds later, and redraws the badge
	// from the global count, syncing previousNotifyNumber to it.
	@Override
	protected void onResume() {
		super.onResume();
		isActivityResumed = true;
			try {
				if (Build.VERSION.SDK_INT < 11) {
					movieTabFragment.imgCommingSoon23.setVisibility(View.VISIBLE);
					movieTabFragment.wvListVideo.setVisibility(View.GONE);
					movieTabFragment.rlVideoTabHomeTitle.setVisibility(View.GONE);
				}
				else {
					movieTabFragment.addWebview();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (GlobalData.isQuit) {
				if (handler != null) {
					handler.removeCallbacksAndMessages(null);
					handler = null;
				}
				finish();
			}
			if (handler != null) {
				scheduleUpdate();
			} else {
				handler = new Handler();
				scheduleUpdate();
			}
			if (GlobalData.NOTIFICATION_NUMBER == 0 ) {
				llNumberNotifi.setVisibility(View.INVISIBLE);
			} else {
				llNumberNotifi.setVisibility(View.VISIBLE);
				txtNumberNotifi.setText(Integer
						.toString(GlobalData.NOTIFICATION_NUMBER));
			}
			previousNotifyNumber = GlobalData.NOTIFICATION_NUMBER;
		

	}

	// Writes the keys that the restore branch of onCreate reads back. putFragment throws if a
	// fragment is null or not currently added to this manager, which the catch logs; any fragments
	// stored before the failure stay in the bundle.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("MY_THREAD_MIN", GlobalData.MY_THREAD_MIN);
		outState.putInt("HOT_THREAD_MIN_P", GlobalData.HOT_THREAD_MIN_P);
		outState.putString("NEW_THREAD_MIN_ID", GlobalData.NEW_THREAD_MIN_ID);
		outState.putString("NEW_THREAD_MAX_ID", GlobalData.NEW_THREAD_MAX_ID);
		outState.putBoolean("checkLoadMoreInMyThreadList",
				checkLoadMoreInMyThreadList);
		outState.putBoolean("checkLoadMoreInHotThreadList",
				checkLoadMoreInHotThreadList);
		outState.putBoolean("checkLoadMoreInNewThreadList",
				checkLoadMoreInNewThreadList);
		outState.putInt("currentTab", currentTab);
		try {
			getSupportFragmentManager().putFragment(outState, NEW_TAB,
					newTabFragment);
			getSupportFragmentManager().putFragment(outState, JOINING_TAB,
					joinTabFragment);
			getSupportFragmentManager().putFragment(outState, POPULAR_TAB,
					popularTabFragment);
			getSupportFragmentManager().putFragment(outState, VIDEO_TAB,
					movieTabFragment);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Paired with activityStop in onStop, so the analytics tracker sees this screen as visible
	// between the two calls.
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		// Clears the running flag and stops polling when the screen is no longer visible. onResume
		// starts a new chain on return.
		super.onStop();
		GlobalData.isRunning = false;
		EasyTracker.getInstance(this).activityStop(this);
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
			Log.printLog(2, "Remove Callback Notification OnStop Home");
		}
	}
	// Replaces this screen with a new HomeActivity flagged changeLanguage, so the new instance
	// reloads resources but rebuilds its tabs from GlobalData.HOME_LIST_THREAD instead of the
	// network. finish() closes the old instance, and the new one opens without a transition
	// animation.
	public void resetScreen(){
		Intent mStartActivity = new Intent(this, HomeActivity.class);
		mStartActivity.putExtra("changeLanguage", true);
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(mStartActivity);
		finish();
	}
	// Needs a non-null handler. The first fetch runs after k ms, and the runnable then re-posts
	// itself with the same delay; for example, started at 0 s it fetches at 20 s, 40 s, 60 s and
	// so on, until removeCallbacksAndMessages(null) drops the pending post.
	public void scheduleUpdate() {
		
		
		int k = 20000;

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Inside the loop the task runs through plain execute(), unlike the thread-pool
				// starts elsewhere in this class.
				new GetNotificationNumber(HomeActivity.this).execute();
				handler.postDelayed(this, 20000);

			}

		}, k);
	}

	public void setCheckLoadMoreInHotThreadList(
			boolean checkLoadMoreInHotThreadList) {
		this.checkLoadMoreInHotThreadList = checkLoadMoreInHotThreadList;
	}

	public void setCheckLoadMoreInMyThreadList(
			boolean checkLoadMoreInMyThreadList) {
		this.checkLoadMoreInMyThreadList = checkLoadMoreInMyThreadList;
	}

	public void setCheckLoadMoreInNewThreadList(
			boolean checkLoadMoreInNewThreadList) {
		this.checkLoadMoreInNewThreadList = checkLoadMoreInNewThreadList;
	}
	// Runs the three-panel overlay. Any call while the step is 2 or less restarts it at panel 1.
	// Each tap on the overlay moves one panel on; for example, step 1 becomes 2 and shows panel 2,
	// then 3 shows panel 3. A tap at step 3 hides the overlay, shows the main layout and stores
	// "tutorial01" = true, so callbackAfterUpdateTutorialStatus will not start it again.
	public void showTutorial(){
		if(tutorialStep<=2)
		{
		tutorialStep=1;
		llTutorial.setVisibility(View.VISIBLE);
		final LinearLayout llTutorial1=(LinearLayout) findViewById(getResources().getIdentifier("llTutorial1",
				"id", getPackageName()));
		final LinearLayout llTutorial2=(LinearLayout) findViewById(getResources().getIdentifier("llTutorial2",
				"id", getPackageName()));
		final LinearLayout llTutorial3=(LinearLayout) findViewById(getResources().getIdentifier("llTutorial3",
				"id", getPackageName()));
		llTutorial1.setVisibility(View.VISIBLE);
		llTutorial2.setVisibility(View.INVISIBLE);
		llTutorial3.setVisibility(View.INVISIBLE);
		// Each call replaces the listener, and the panel views are captured as finals, so each tap
		// changes only the panel visibility and the step.
		llTutorial.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(tutorialStep==1)
				{
					tutorialStep++;
					llTutorial1.setVisibility(View.INVISIBLE);
					llTutorial2.setVisibility(View.VISIBLE);
					llTutorial3.setVisibility(View.INVISIBLE);
				}
				else if(tutorialStep==2)
				{
					tutorialStep++;
					llTutorial1.setVisibility(View.INVISIBLE);
					llTutorial2.setVisibility(View.INVISIBLE);
					llTutorial3.setVisibility(View.VISIBLE);
				}
				else if(tutorialStep==3){
					llHomeMain.setVisibility(View.VISIBLE);
					llTutorial.setVisibility(View.INVISIBLE);
					SharedPreferences prefs =getBaseContext().getSharedPreferences(GlobalData.TUTORIAL_KEY,
							MODE_PRIVATE);
					Editor editor = prefs.edit();
					editor.putBoolean("tutorial01", true).commit();
				}
							}
		});
		}
	}
	// Applies a thread's new state from a child screen to all three lists. In the joined list,
	// updateJoinList true with a match removes the thread and clears the flag; true with no match
	// adds the thread at the top; false updates the match in place. Popular and new matches are
	// always updated in place. Each in-place update also stores timeUpdate under the thread id in
	// the THREAD_KEY preferences.
	public void updateList(boolean updateJoinList, String threadId,
			String threadName, String threadDes, String threadAvatar,
			String threadBg, String threadAuthorId, String threadAuthorAvatar,
			String threadAuthorName, int timeUpdate, int timeCreateAt,
			int totalLike, int totalDislike, int totalMember, int totalPost,
			boolean isJoined, boolean isLiked, boolean isDisliked,
			int viewCount) {
		SharedPreferences prefs = this.getSharedPreferences(GlobalData.THREAD_KEY,
				MODE_PRIVATE);
		for (int j = 0; j < joinTabFragment.myThreads.size(); j++) {
			if (joinTabFragment.myThreads.get(j).getId().equals(threadId)) {

				if (updateJoinList) {
					Log.printLog(2, "remove thread " + j);
					joinTabFragment.myThreads.remove(j);
					joinTabFragment.myThreadAdapter.notifyDataSetChanged();
					// Clearing the flag after the removal stops the block after the loop from
					// adding the thread straight back.
					updateJoinList = false;
				} else {
					joinTabFragment.myThreads.get(j).setThreadName(threadName);
					joinTabFragment.myThreads.get(j).setThreadIcon(threadAvatar);
					joinTabFragment.myThreads.get(j).setThreadCover(threadBg);
					joinTabFragment.myThreads.get(j).setThreadDescription(
							threadDes);
					joinTabFragment.myThreads.get(j).setJoined(isJoined);
					joinTabFragment.myThreads.get(j).setTimeUpdate(timeUpdate);
					joinTabFragment.myThreads.get(j).setTotalLike(totalLike);
					joinTabFragment.myThreads.get(j).setTotalDislike(
							totalDislike);
					joinTabFragment.myThreads.get(j).setTotalMember(totalMember);
					joinTabFragment.myThreads.get(j).setTotalPost(totalPost);
					joinTabFragment.myThreads.get(j).setLiked(isLiked);
					joinTabFragment.myThreads.get(j).setDisliked(isDisliked);
					joinTabFragment.myThreads.get(j).setViewCount(viewCount);
					// The item stops showing its new-post mark, and the time stored just below
					// records the update time for this thread id.
					joinTabFragment.myThreads.get(j).setNewPost(false);
					Editor editor = prefs.edit();
					editor.putInt(threadId, timeUpdate).commit();

					joinTabFragment.myThreadAdapter.notifyDataSetChanged();
				}
			}
		}
		if (updateJoinList) {
			// Reached only when no match was removed: the joined list gains a new Thread built
			// from the result's fields, with its author made from the three author extras.
			User u = new User(threadAuthorId, threadAuthorName,
					threadAuthorAvatar);
			Thread newThread = new Thread(threadId, threadName, threadDes,
					threadAvatar, threadBg, totalMember, totalPost, totalLike,
					totalDislike, timeUpdate, false, u, 3, isJoined, isLiked,
					isDisliked,viewCount);
			joinTabFragment.myThreads.add(0, newThread);
			joinTabFragment.myThreadAdapter.notifyDataSetChanged();
		}

		for (int i = 0; i < popularTabFragment.hotThreads.size(); i++) {
			if (popularTabFragment.hotThreads.get(i).getId().equals(threadId)) {

				popularTabFragment.hotThreads.get(i).setThreadName(threadName);
				popularTabFragment.hotThreads.get(i).setThreadIcon(threadAvatar);
				popularTabFragment.hotThreads.get(i).setThreadCover(threadBg);
				popularTabFragment.hotThreads.get(i).setThreadDescription(
						threadDes);
				popularTabFragment.hotThreads.get(i).setJoined(isJoined);
				popularTabFragment.hotThreads.get(i).setTimeUpdate(timeUpdate);
				popularTabFragment.hotThreads.get(i).setTotalLike(totalLike);
				popularTabFragment.hotThreads.get(i).setTotalDislike(
						totalDislike);
				popularTabFragment.hotThreads.get(i).setTotalMember(totalMember);
				popularTabFragment.hotThreads.get(i).setTotalPost(totalPost);
				popularTabFragment.hotThreads.get(i).setLiked(isLiked);
				popularTabFragment.hotThreads.get(i).setDisliked(isDisliked);
				popularTabFragment.hotThreads.get(i).setViewCount(viewCount);
				popularTabFragment.hotThreads.get(i).setNewPost(false);
				Editor editor = prefs.edit();
				editor.putInt(threadId, timeUpdate).commit();
				popularTabFragment.hotThreadAdapter.notifyDataSetChanged();
			}
		}

		for (int i = 0; i < newTabFragment.newThreads.size(); i++) {
			if (newTabFragment.newThreads.get(i).getId().equals(threadId)) {
				newTabFragment.newThreads.get(i).setThreadName(threadName);
				newTabFragment.newThreads.get(i).setThreadIcon(threadAvatar);
				newTabFragment.newThreads.get(i).setThreadCover(threadBg);
				newTabFragment.newThreads.get(i).setThreadDescription(threadDes);
				newTabFragment.newThreads.get(i).setJoined(isJoined);
				// In the new list the item's time comes from timeCreateAt, while the preference
				// stored below still uses timeUpdate.
				newTabFragment.newThreads.get(i).setTimeUpdate(timeCreateAt);
				newTabFragment.newThreads.get(i).setTotalLike(totalLike);
				newTabFragment.newThreads.get(i).setTotalDislike(totalDislike);
				newTabFragment.newThreads.get(i).setTotalMember(totalMember);
				newTabFragment.newThreads.get(i).setTotalPost(totalPost);
				newTabFragment.newThreads.get(i).setLiked(isLiked);
				newTabFragment.newThreads.get(i).setDisliked(isDisliked);
				newTabFragment.newThreads.get(i).setViewCount(viewCount);
				newTabFragment.newThreads.get(i).setNewPost(false);
				Editor editor = prefs.edit();
				editor.putInt(threadId, timeUpdate).commit();
				newTabFragment.newThreadAdapter.notifyDataSetChanged();
			}

		}
	}
	// Serves the four static tab fragments by position and draws each tab title as an icon. The
	// selected tab shows its pressed icon and the others their normal icon. selectedTab starts at
	// 0, so the popular tab is drawn pressed until a page change calls setSeletedTab.
	public static class TabsAdapter extends FragmentPagerAdapter {
		private int[] selectedId;
		private int[] backgroundId;
		private Context ctx;
		private int selectedTab;

		public TabsAdapter(FragmentManager fm, Context ctx) {
			super(fm);
			this.ctx = ctx;
			int popular = ctx.getResources().getIdentifier(
					"fg_tab_popular_icon_style", "drawable",
					ctx.getPackageName());
			int newTab = ctx.getResources().getIdentifier(
					"fg_tab_new_icon_style", "drawable", ctx.getPackageName());
			int join = ctx.getResources().getIdentifier(
					"fg_tab_join_icon_style", "drawable", ctx.getPackageName());
			int movie = ctx.getResources().getIdentifier(
					"fg_tab_movie_icon_style", "drawable", ctx.getPackageName());
			// Both arrays follow the order of getItem: 0 popular, 1 new, 2 joined, 3 video.
			// Reordering one without the others mismatches the icons and the pages.
			int[] background_t = { popular, newTab, join, movie };
			this.backgroundId = background_t;

			int popularS = ctx.getResources().getIdentifier("fg_tab_popular_icon_pr",
					"drawable", ctx.getPackageName());
			int newTabS = ctx.getResources().getIdentifier("fg_tab_new_icon_pr",
					"drawable", ctx.getPackageName());
			int joinS = ctx.getResources().getIdentifier("fg_tab_join_icon_pr",
					"drawable", ctx.getPackageName());
			int movieS = ctx.getResources().getIdentifier("fg_tab_movie_icon_pr",
					"drawable", ctx.getPackageName());
			int[] background_0 = { popularS, newTabS, joinS, movieS };
			this.selectedId = background_0;
		}

		@Override
		public int getCount() {
			// Fixed at four to match the icon arrays; a larger count would index past them in
			// getPageTitle.
			return 4;
		}

		@Override
		public Fragment getItem(int position) {
			// The fragments are read from the static fields at call time, so the pager gets
			// whatever callbackAfterGetListThread or onCreate assigned last. An unknown position
			// falls back to the popular tab.
			Fragment frag=null;
			switch (position) {
			case 0:
				frag = popularTabFragment;
				break;
			case 1:
				frag = newTabFragment;
				break;
			case 2:
				frag = joinTabFragment;
				break;
			case 3:
				frag = movieTabFragment;
				break;
			default:
				frag = popularTabFragment;
				break;
			}
			return frag;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Drawable drawable = null;
			if (position == this.selectedTab) {
				drawable = ctx.getResources().getDrawable(
						selectedId[position]);
			} else
				drawable = ctx.getResources().getDrawable(
						backgroundId[position]);
			Log.printLog(2, "position :" + position + ";selected :"
					+ this.selectedTab + ";width: "
					+ drawable.getIntrinsicWidth() + ";heigth: "
					+ drawable.getIntrinsicHeight());
			// Drawables have empty bounds by default, so they are set to the intrinsic size here,
			// or the ImageSpan would draw nothing.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			// Replace blank spaces with image icon

			SpannableString sb = new SpannableString(" ");
			ImageSpan imageSpan = new ImageSpan(drawable,
					ImageSpan.ALIGN_BOTTOM);
			sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			return sb;
		}

		/**
		 * Only records the position. The caller must redraw the titles, as onPageSelected does
		 * with slidingLayout.notifyDataSetChanged.
		 */
		public void setSeletedTab(int tabSelected) {
			Log.printLog(2, "select tab :" + tabSelected);
			this.selectedTab = tabSelected;
		}
	}
}
