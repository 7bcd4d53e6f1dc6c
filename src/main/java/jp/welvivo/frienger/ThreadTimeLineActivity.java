/*
 * Shows one thread's timeline of posts in a pull-to-refresh list and keeps it in step with the
 * server, a per-thread local cache and the screens it opens. Posts arrive through
 * GetThreadTimeline into callbackAfterGetThreadTimeLine, which applies them according to sortType,
 * while two background runnables fetch further pages after GlobalData.TL_MIN_ID and hand them to
 * the UI thread to append. SpeedScrollListener tracks the visible window, starts prefetching,
 * animates the footer menu and runs arrow jumps that were deferred during a fling; it also
 * maintains CURRENT_VIEW and positionReached, which cacheData writes to SharedPreferences in
 * onDestroy and onCreate reads back on the next launch. Child screens report changes through
 * onActivityResult, keyed by request code, and leaving the screen returns the thread's current
 * counters and flags to the caller. While the screen is resumed, a Handler polls the notification
 * count every 20 seconds.
 */
package jp.welvivo.frienger;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import java.util.Locale;

import jp.welvivo.frienger.adapter.NotificationAdapter;
import jp.welvivo.frienger.adapter.ThreadTimelineAdapter;
import jp.welvivo.frienger.baseclass.Notification;
import jp.welvivo.frienger.baseclass.Post;
import jp.welvivo.frienger.connect.DeletePost;
import jp.welvivo.frienger.connect.GetNotificationList;
import jp.welvivo.frienger.connect.GetNotificationNumber;
import jp.welvivo.frienger.connect.GetThreadTimeline;
import jp.welvivo.frienger.connect.JoinThread;
import jp.welvivo.frienger.connect.ReportPost;
import jp.welvivo.frienger.ui.NotificationUI;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are public, and this instance is passed to ThreadTimelineAdapter and to each connect
 * task, which report back through the callback methods further down.
 */
@SuppressLint("ShowToast")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ThreadTimeLineActivity extends Activity implements
		OnClickListener {
	public PullToRefreshListView list;
	/**
	 * The list behind the adapter. Several paths replace the reference outright: loads with
	 * sortType 1 and 2, new-post and reply results, and cache restore. After such a swap the code
	 * builds a new adapter on the new list instead of notifying the old one.
	 */
	public ArrayList<Post> mPost;
	public ThreadTimelineAdapter mAdapter;
	public ImageView imgThreadIcon;
	public ImageView imgThreadCover;
	public TextView txtThreadTimeline, txtThreadTitle, txtThreadDescription,
			txtTotalMember, txtTotalPost, txtTimeCreated, txtNumberNotifi;
	ProgressBar progress;
	public LinearLayout llThreadHeader, llTotalMember, llNatalie,
			llTimelineFooter, llJoin;
	ImageView imgArrowUp, imgArrowDown;
	RelativeLayout rlTLJoin;
	public RelativeLayout llTutorial;
	public LinearLayout llTimeLineMain;

	Button btnJoin;
	private LinearLayout llNumberNotifi, llMainlayout;
	public String threadTitle;
	public String threadId;
	public String threadAvatar;
	public int timeUpdate, timeCreateat;
	public String threadDes;
	public String threadAuthorName, threadAuthorAvatar, threadAuthorId,
			threadBg;
	public int totalLike, totalDislike, totalMember, totalPost;
	public int threadType;
	public boolean isJoined;
	/**
	 * Read from the launching intent and used as the result code in onBackPressed and on the back
	 * button, so the caller gets back the value it sent; it defaults to 1.
	 */
	public int requestCode = 1;
	/**
	 * Selects how timeline responses are applied. With 1 the list loads from the top and is
	 * replaced. With 2 it loads with d=down, is replaced, and the value switches to 3. With 3,
	 * posts are merged into the existing list by id. Refresh and both paging runnables use the
	 * same value to build their query.
	 */
	public int sortType = 1;
	/**
	 * Records whether headerView is in the ListView right now, so that add and remove calls stay
	 * paired. Downward loads of 10 or more posts remove the thread header.
	 */
	public boolean isAddedHeader = false;

	View headerView, footerView;
	public int tutorialStep = 0;
	private ImageView imgNotifyBar;
	private PopupWindow notify;
	private View parentView;
	/**
	 * Drives the notification polling loop. onPause, onStop, onDestroy and the quit button remove
	 * its callbacks and null it. onResume, or a count that arrives while the screen is resumed,
	 * creates it again.
	 */
	private Handler handler = null;
	private boolean isActivityResumed;
	private NotificationUI notifyUI;
	private NotificationAdapter notificationAdapter;
	private boolean fromNotification;
	/**
	 * The last notification count seen. It is returned to the caller as showNotify, and
	 * callbackAfterGetNotificationNumber compares against it to set hasNotify.
	 */
	private int previousNotifyNumber;
	private final String LOAD_MORE_THREADS = "Load more threads in ThreadTimeline";
	/**
	 * loadedMore holds posts that loadedFirst prefetched, kept until the last row becomes visible.
	 * more holds posts that loadMoreListItems fetched, kept until returnRes appends them.
	 */
	ArrayList<Post> loadedMore, more;
	/**
	 * updateJoinList is set whenever membership changes on this screen and goes back to the
	 * caller. scrolltoEnd and isCurrent mark a timeline rebuilt from the local cache that still
	 * has to jump to the stored post; isCurrent also changes the row offset used for CURRENT_VIEW.
	 */
	boolean hasNotify, updateJoinList, scrolltoEnd, isCurrent;
	String currentPostionId;
	int currentPos;
	SpeedScrollListener scrollListener;
	/**
	 * downable enables the down arrow and is false while a load at the bottom is pending. autoLoad
	 * stops a second prefetch from starting. loadmoreable stops the last-item listener from
	 * starting a second loadMoreListItems thread.
	 */
	private boolean downable, autoLoad, loadmoreable;
	public int currentPostPosition;
	private boolean loadFromCache, isScrolling, scroll2Up, scroll2Down;
	/**
	 * The arrow and scroll-stop paths set this before they start a GetThreadTimeline, and a live
	 * result clears it, so those paths do not stack requests on top of each other.
	 */
	private boolean isRequesting2Server;
	/**
	 * CURRENT_VIEW is the index in mPost of the first visible post and MAX_VIEW the index of the
	 * last. positionReached is the highest postPosition ever shown. All three start at -1, meaning
	 * no scroll has been seen yet.
	 */
	public int CURRENT_VIEW = -1, MAX_VIEW = -1, positionReached = -1;
	public String threadInf;
	public JSONObject threadInfo;
	/**
	 * totalView is the visit count returned to the caller. previousTotalView is the count received
	 * at launch and acts as the floor for the value computed in updateThreadInfo.
	 */
	public int totalView, previousTotalView;
	boolean isLike, isDislike;

	/**
	 * Reacts to list scrolling. It measures scroll speed and keeps the visible-window fields up to
	 * date. It hides or shows the footer menu by direction and starts a prefetch near the end.
	 * Once scrolling stops, it carries out arrow jumps that were requested during a fling.
	 */
	public class SpeedScrollListener implements OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// An arrow tap during a fling only sets scroll2Up or scroll2Down. The jump happens
			// here when the list comes to rest, with the same steps as the immediate arrow
			// branches in onClick.
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				Log.printLog(2, "scrolling stopped..."+scroll2Up+"..."+scroll2Down);
				isScrolling = false;
				if (scroll2Up) {
					scroll2Up = false;
					// Going to the top resets paging: sort order 1, no pending cache jump, auto
					// load allowed again, the down arrow enabled and the thread header put back.
					sortType = 1;
					scrolltoEnd = false;
					autoLoad = false;
					downable = true;
					if (!isAddedHeader) {
						try {
							list.getRefreshableView().addHeaderView(headerView);
						} catch (Exception e) {
							e.printStackTrace();
						}
						isAddedHeader = true;
					}
					if (!isRequesting2Server) {
						isRequesting2Server = true;
						// On API 11 and later the task runs on the shared thread pool, so it does
						// not queue behind other AsyncTasks on the default serial executor. Older
						// versions only offer execute().
						if (android.os.Build.VERSION.SDK_INT >= 11) {
							new GetThreadTimeline(
									ThreadTimeLineActivity.this,
									GlobalData.BASE_URL + "/api/v1/apps/"
											+ GlobalData.APP_ID + "/user/"
											+ GlobalData.USER_ID + "/post/"
											+ threadId+"/timeline/?h="+GlobalData.getAuthentication(),
									threadId).executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new String[] { "Test" });
						} else {
							new GetThreadTimeline(
									ThreadTimeLineActivity.this,
									GlobalData.BASE_URL + "/api/v1/apps/"
											+ GlobalData.APP_ID + "/user/"
											+ GlobalData.USER_ID + "/post/"
											+ threadId+"/timeline/?h="+GlobalData.getAuthentication(),
									threadId)
									.execute();
						}
					}
				} else if (scroll2Down) {
					// Going to the bottom uses sort order 2. The callback then replaces the list,
					// selects a row near its end and switches to order 3.
					scroll2Down = false;
					sortType = 2;
					if (!isRequesting2Server) {
						isRequesting2Server = true;
						if (android.os.Build.VERSION.SDK_INT >= 11) {
							new GetThreadTimeline(ThreadTimeLineActivity.this,
									GlobalData.BASE_URL + "/api/v1/apps/"
											+ GlobalData.APP_ID + "/user/"
											+ GlobalData.USER_ID + "/post/"
											+ threadId + "/timeline/" + "?h="+GlobalData.getAuthentication()+"&d=down", threadId)
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new String[] { "test" });
						} else {
							new GetThreadTimeline(ThreadTimeLineActivity.this,
									GlobalData.BASE_URL + "/api/v1/apps/"
											+ GlobalData.APP_ID + "/user/"
											+ GlobalData.USER_ID + "/post/"
											+ threadId + "/timeline/"+ "?h="+GlobalData.getAuthentication()+"&d=down", threadId)
									.execute();
						}
					}
				}
			} else{
				// Every non-idle state clears pending jumps. Only a tap made after the latest
				// state change is carried out when the list stops.
				Log.printLog(2, "scrolling...");
				isScrolling = true;
				scroll2Up = false;
				scroll2Down = false;
			}
		}

		/**
		 * Timing fields for getSpeed. mLastFirstVisibleItem holds the first visible row from the
		 * previous callback, which is how the scroll direction is found.
		 */
		private long previousEventTime = 0, currTime, timeToScrollOneElement;
		private double speed = 0.0d;
		private boolean scrollUp = true;
		private int mLastFirstVisibleItem = 0, previousFirstVisibleItem = 0;

		/**
		 * Returns rows per second, as computed in onScroll, from the most recent change of the
		 * first visible row.
		 */
		public double getSpeed() {
			return this.speed;
		}

		@Override
		public void onScroll(AbsListView view, final int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Speed is updated only when the first visible row changes: 1000 divided by the
			// milliseconds since the previous change. So 250 ms per row gives 4.0. Two changes in
			// the same millisecond divide a double by zero, which gives Infinity.
			if (previousFirstVisibleItem != firstVisibleItem) {
				currTime = System.currentTimeMillis();
				timeToScrollOneElement = currTime - previousEventTime;
				speed = ((double) 1 / timeToScrollOneElement) * 1000;
				previousFirstVisibleItem = firstVisibleItem;
				previousEventTime = currTime;
			}
			// last visible post, used to track the furthest position reached
			MAX_VIEW = firstVisibleItem - list.getRefreshableView().getHeaderViewsCount() + visibleItemCount - 1;
			// These clamps keep MAX_VIEW a valid index. With 2 header rows, first visible row 5
			// and 4 rows on screen it is 5 - 2 + 4 - 1 = 6, and it drops to 4 when mPost holds
			// only 5 posts.
			if (MAX_VIEW < 0) {
				MAX_VIEW = 0;
			}
			if (mPost != null && mPost.size() > 0
					&& mPost.size() <= MAX_VIEW) {
				MAX_VIEW = mPost.size() - 1;
				if (MAX_VIEW < 0) {
					MAX_VIEW = 0;
				}
			}

			// positionReached only ever grows, so the cache stores the furthest post seen rather
			// than the last one on screen.
			if (mPost != null && mPost.size() > 0
					&& mPost.get(MAX_VIEW).getPostPosition() > positionReached) {
				positionReached = mPost.get(MAX_VIEW).getPostPosition();
			}
			// first visible post, used for caching and auto load
			if (isCurrent) {
				// One row is subtracted for the cached timeline, which has no thread header, and
				// two otherwise. So first visible row 12 gives CURRENT_VIEW 11 or 10.
				CURRENT_VIEW = firstVisibleItem - 1;
			} else {
				CURRENT_VIEW = firstVisibleItem - 2;
			}

			// A larger first visible row than last time means the list moved down.
			if (firstVisibleItem > mLastFirstVisibleItem) {

				// hide text and like/reply menu when scrolling down
				if (scrollUp) {
					// The hide animation plays only on the first downward event after an upward
					// one, because scrollUp is cleared just below.
					Animation hidemenuAnim = AnimationUtils.loadAnimation(
							ThreadTimeLineActivity.this, getResources()
									.getIdentifier("fg_bottom_menu_hide",
											"anim", getPackageName()));
					llTimelineFooter.startAnimation(hidemenuAnim);
				}
				
				// A new post or reply sets scrollNewPost when it rebuilds the list. The first
				// downward event after that leaves the footer visible and clears the flag.
				if (!scrollNewPost) {
					Log.printLog(2, "INVISIBLE");
					llTimelineFooter.setVisibility(View.INVISIBLE);
					scrollUp = false;
				}else{
					scrollNewPost = false;
				}
				Log.printLog(2, "scrolling down...");
			} else {
				// show text and like/reply menu when scrolling up
				if (firstVisibleItem < mLastFirstVisibleItem) {
					if (mLastFirstVisibleItem >= 1) {

						// set visibility for the menu
						if (!scrollUp) {
							// The show animation plays only when scrolling changes from downward
							// to upward. Later upward events just keep the footer visible.
							Animation showmenuAnim = AnimationUtils.loadAnimation(
									ThreadTimeLineActivity.this, getResources()
											.getIdentifier("fg_bottom_menu",
													"anim", getPackageName()));
							llTimelineFooter.startAnimation(showmenuAnim);
							
						}
						llTimelineFooter.setVisibility(View.VISIBLE);

					}
					scrollUp = true;
					Log.printLog(2, "scrolling up...");
				}
			}

			// Stored after the direction checks, so the next callback compares against this one.
			mLastFirstVisibleItem = firstVisibleItem;
			// auto load more when ten posts are left below while scrolling down
			if (mPost != null
					&& CURRENT_VIEW == mPost.size() - 10 && !autoLoad && !scrollUp && !isRequesting2Server) {
				Log.printLog(2, "Auto loadmore : " + CURRENT_VIEW
						+ " mPost size: " + mPost.size());
				// With 30 posts, for example, the prefetch starts when CURRENT_VIEW equals exactly
				// 20, only while moving down and only with no timeline request running. autoLoad
				// then stays true until the posts are appended, or the fetch returns nothing or
				// fails.
				autoLoad = true;
				// loadedFirst blocks on the network, so it runs on a plain thread and only fills
				// loadedMore. It leaves the list alone.
				new Thread(null, loadedFirst).start();
			}
		}
	}
	/**
	 * Exposes the request guard so that other classes can read it or reset it.
	 */
	public boolean isRequesting2Server(){
		return isRequesting2Server;
	}
	public void setRequesting2Server(boolean isRequesting) {
		isRequesting2Server = isRequesting;
	}

	/**
	 * Opens a full-screen preview of the image at url. A tap closes it, and a long press saves the
	 * image once loading has finished.
	 */
	public void showDialogImage(String url) {
		// custom dialog
		Log.printLog(1, url);
		// bitmap is cleared first, so a long press before this image has loaded cannot save the
		// image shown last time.
		bitmap = null;
		final Dialog dialog = new Dialog(ThreadTimeLineActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(getResources().getIdentifier(
				"fg_dialog_preview_image", "layout", getPackageName()));
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		ImageView imgPostComment = (ImageView) dialog.findViewById(getResources().getIdentifier(
												"imgImagePreview", "id", getPackageName()));
		
		imgPostComment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		imgPostComment.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if (bitmap != null)
					SaveImage(bitmap);
				return false;
			}
		});

		// The preview skips the disk cache and decodes as RGB_565, which uses two bytes per pixel
		// instead of the four of ARGB_8888. A failed load or an empty URL shows a placeholder
		// drawable.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(false)
				.bitmapConfig(Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnFail(
						getResources().getIdentifier("fg_chat_bg_media_00",
								"drawable", getPackageName()))
				.showImageForEmptyUri(
						getResources().getIdentifier("fg_chat_bg_media_00",
								"drawable", getPackageName())).build();
		ImageLoader.getInstance().displayImage(url, imgPostComment,options,new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// The loaded bitmap is kept for the long-press handler, and a toast built from the
				// fg_txtSaveImage string is shown.
				bitmap = loadedImage;
				Toast.makeText(ThreadTimeLineActivity.this, getResources().getIdentifier(
						"fg_txtSaveImage",
						"string", getPackageName()), 1500).show();
				Log.printLog(2, bitmap.getWidth()+"|"+bitmap.getHeight());
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
		// Any exception thrown by show() is printed and goes no further.
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The last bitmap loaded into the preview dialog; null until loading completes.
	 */
	private Bitmap bitmap = null;
	
	/**
	 * Writes the bitmap as a JPEG at quality 90 to a new file in a folder under external storage,
	 * creating the folder if needed. The file name carries the current time in milliseconds. On
	 * any failure the partly written file is deleted and the error printed.
	 */
	public void SaveImage(Bitmap finalBitmap) {

        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/Frienger");
        myDir.mkdirs();
        // The millisecond timestamp keeps names apart between saves. The exists check below only
        // matters for two saves within the same millisecond.
        String fname = "Frienger_"+ System.currentTimeMillis() +".jpg";
        File file = new File (myDir, fname);
        if (file.exists ()) file.delete (); 
        try {
               FileOutputStream out = new FileOutputStream(file);
               try {
                   finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                   out.flush();
               } finally {
                   // The stream is closed even when compressing fails, before the outer catch
                   // deletes the file.
                   out.close();
               }
               Toast.makeText(ThreadTimeLineActivity.this, getResources().getIdentifier(
   					"fg_imgSaved",
   					"string", getPackageName()), 1500).show();

        } catch (Exception e) {
               file.delete();
               e.printStackTrace();
        }
  }
	/**
	 * Turns the posts around the current scroll position into a JSON string for the per-thread
	 * cache. It holds up to eleven posts ending at CURRENT_VIEW, the id of that post,
	 * positionReached, the join state and the thread info object. CURRENT_VIEW must be a valid
	 * index into mPost; onDestroy clamps it to at least 0 and only calls this when posts exist.
	 */
	public String cacheData() {
		int startPos = CURRENT_VIEW;
		JSONArray jArrayData = new JSONArray();
		Log.printLog(2, "HOZON IS START !!!! " + startPos+" SIZE :"+mPost.size());
		// Moves the start back by at most ten rows without going below 0. CURRENT_VIEW 15 gives
		// start 5 and stores posts 5 to 15, eleven in all. CURRENT_VIEW 3 gives start 0 and four
		// posts.
		while (startPos > 0) {
			if (startPos > CURRENT_VIEW - 10)
				startPos--;
			else
				break;
		}
		int count = startPos;
		while (count <= CURRENT_VIEW) {

			// The keys written here must match the ones parserStoredData reads when it rebuilds
			// Post objects from the cache.
			Post post = mPost.get(count);
			Post parent = mPost.get(count).getParent();
			JSONObject jPost = new JSONObject();
			JSONObject jParent = new JSONObject();
			try {
				// A post without a parent still gets an empty parent object. parserStoredData
				// reads that object only when parentRt is non-empty.
				if (parent != null) {
					jParent.put("id", parent.getId());
					jParent.put("authorId", parent.getAuthorId());
					jParent.put("authorAvatar", parent.getAuthorAvatar());
					jParent.put("authorName", parent.getAuthorName());
					jParent.put("postPosition", parent.getPostPosition());
					jParent.put("postContent", parent.getPostContent());
					jParent.put("postImg", parent.getPostImg());
					jParent.put("totalLike", parent.getTotalLike());
					jParent.put("totalDislike", parent.getTotalDislike());
					jParent.put("totalReply", parent.getTotalReply());
					jParent.put("totalRetweet", parent.getTotalRetweet());
					jParent.put("timeUpdate", parent.getTimeUpdate());
					jParent.put("isLiked", parent.isLiked());
					jParent.put("isDisliked", parent.isDisliked());
					jParent.put("parentRt", parent.getParentRt());
					jParent.put("type", parent.getType());
				}

				jPost.put("id", post.getId());
				jPost.put("authorId", post.getAuthorId());
				jPost.put("authorAvatar", post.getAuthorAvatar());
				jPost.put("authorName", post.getAuthorName());
				jPost.put("postPosition", post.getPostPosition());
				jPost.put("postContent", post.getPostContent());
				jPost.put("postImg", post.getPostImg());
				jPost.put("totalLike", post.getTotalLike());
				jPost.put("totalDislike", post.getTotalDislike());
				jPost.put("totalReply", post.getTotalReply());
				jPost.put("totalRetweet", post.getTotalRetweet());
				jPost.put("timeUpdate", post.getTimeUpdate());
				jPost.put("isLiked", post.isLiked());
				jPost.put("isDisliked", post.isDisliked());
				jPost.put("parentRt", post.getParentRt());
				jPost.put("parent", jParent);
				jPost.put("type", post.getType());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jArrayData.put(jPost);
			count++;
		}

		// current names the first visible post, which returnRes scrolls back to after a reload.
		// currentPos is read back into currentPostPosition.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("current", mPost.get(CURRENT_VIEW).getId());
			jsonObj.put("currentPos", positionReached);
			jsonObj.put("data", jArrayData);
			jsonObj.put("isJoined", isJoined);
			jsonObj.put("threadInfo", threadInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String data = jsonObj.toString();
		Log.printLog(2, "HOZON DATA : " + data);
		return data;
	}

	/**
	 * Applies results from screens started here, keyed by request code: 0 thread detail, 1 new
	 * post, 2 reply data, 4 post detail. Code 3 comes from the member and like lists and changes
	 * nothing. When GlobalData.isQuit is set, the activity finishes instead.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (GlobalData.isQuit) {
			finish();
		} else {
			if (requestCode == 0) {
				try {
					// Any exception here, including one from a null data intent, is swallowed and
					// leaves the header as it was.
					threadTitle = data.getStringExtra("thread_name");
					threadDes = data.getStringExtra("thread_des");
					threadBg = data.getStringExtra("thread_bg");
					threadAvatar = data.getStringExtra("thread_avatar");
					isJoined = data.getBooleanExtra("isJoined", true);
					isLike = data.getBooleanExtra("thread_isLiked", true);
					isDislike = data.getBooleanExtra("thread_isDisliked", false);
					totalLike = data.getIntExtra("thread_totalLike", 0);
					totalDislike = data.getIntExtra("thread_totalDislike", 0);
					totalMember = data.getIntExtra("thread_totalMember", 0);
					DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.bitmapConfig(Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY)
					.showImageOnFail(
							getResources().getIdentifier(
									"fg_default_thread_icon_m", "drawable",
									getPackageName()))
					.showImageForEmptyUri(
							getResources().getIdentifier(
									"fg_default_thread_icon_m", "drawable",
									getPackageName()))
					.displayer(new RoundedBitmapDisplayer(10)).build();
					ImageLoader.getInstance().displayImage(threadAvatar, imgThreadIcon,options);
					// The toolbar title keeps up to 12 characters; longer titles show the first 11
					// followed by '...', so a 20-character title becomes 11 characters plus the
					// ellipsis. The header title allows 30 characters and cuts longer ones to 29.
					if (threadTitle.length() <= 12) {
						txtThreadTimeline.setText(threadTitle);
					} else {
						txtThreadTimeline.setText(threadTitle.substring(0, 11)
								+ "...");
					}
					if (threadTitle.length() <= 30) {
						txtThreadTitle.setText(threadTitle);
					} else {
						txtThreadTitle.setText(threadTitle.substring(0, 29)
								+ "...");
					}
					txtThreadDescription.setText(threadDes);
					if (isJoined) {
						rlTLJoin.setVisibility(View.GONE);
						llJoin.setVisibility(View.INVISIBLE);
					} else {
						updateJoinList = true;
						rlTLJoin.setVisibility(View.VISIBLE);
						llJoin.setVisibility(View.VISIBLE);
					}
					txtTotalMember.setText(String.valueOf(totalMember));
					DisplayImageOptions options1 = new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.bitmapConfig(Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY)
					.showImageOnFail(
							getResources().getIdentifier(
									"fg_default_bg_picture", "drawable",
									getPackageName()))
					.showImageForEmptyUri(
							getResources().getIdentifier(
									"fg_default_bg_picture", "drawable",
									getPackageName())).build();
					ImageLoader.getInstance().displayImage(threadBg,imgThreadCover, options1);
				} catch (Exception e) {
				}
			} else if (requestCode == 1) {
				try {
					// The new-post screen returns the whole timeline as JSON, which replaces
					// mPost. parserJson also resets TL_MAX_ID and TL_MIN_ID from the first and
					// last posts.
					mPost = parserJson(data.getStringExtra("newPostData"));
					Log.printLog(2,"size of new post: " + mPost.size()
							+ ";size of adapter: " + mAdapter.getCount()
							+ ";num of header view: "
							+ list.getRefreshableView().getHeaderViewsCount());
					// Ten or more posts drop the thread header, but only on API levels above 11.
					// Shorter lists get the header back when it is missing.
					if (mPost.size() >= 10) {
						if(android.os.Build.VERSION.SDK_INT>11){
							try {
								list.getRefreshableView().removeHeaderView(headerView);
							} catch (Exception e) {
								e.printStackTrace();
							}
							isAddedHeader = false;
						}
					} else if (!isAddedHeader) {
						try {
							list.getRefreshableView().addHeaderView(headerView);
						} catch (Exception e) {
							e.printStackTrace();
						}
						isAddedHeader = true;
					}
					// A new listener and adapter are built for the new list. sortType 3 makes the
					// next refresh merge posts instead of replacing the list.
					scrollNewPost = true;
					scrollListener = new SpeedScrollListener();
					list.setOnScrollListener(scrollListener);
					//Update adapter with new data
					mAdapter = new ThreadTimelineAdapter(ThreadTimeLineActivity.this,
							getResources().getIdentifier(
									"fg_timeline_item_layout", "layout",
									getPackageName()), mPost, isJoined, ThreadTimeLineActivity.this, scrollListener,
							currentPostPosition);
					list.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
					sortType = 3;
					llNatalie.setVisibility(View.GONE);
					totalPost++;
					// Lists of more than one post stack from the bottom so the end of the list
					// stays in view. Lists of five or fewer show the footer menu straight away.
					if(mPost.size()>1)	list.getRefreshableView().setStackFromBottom(true);
					if(mPost.size()<=5) llTimelineFooter.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == 2) {
				try {
					// Reply results are handled like a new post, except that totalPost is not
					// increased and the list always stacks from the bottom.
					mPost = parserJson(data.getStringExtra("newReplyData"));
					if (mPost.size() >= 10) {
						if(android.os.Build.VERSION.SDK_INT>11){
							try {
								list.getRefreshableView().removeHeaderView(headerView);
							} catch (Exception e) {
								e.printStackTrace();
							}
							isAddedHeader = false;
						}
					} else if (!isAddedHeader) {
						try {
							list.getRefreshableView().addHeaderView(headerView);
						} catch (Exception e) {
							e.printStackTrace();
						}
						isAddedHeader = true;
					}
					Log.printLog(2, "scrollNewPost change Reply");
					scrollNewPost = true;
					scrollListener = new SpeedScrollListener();
					list.setOnScrollListener(scrollListener);
					//Update adapter with new data
					mAdapter = new ThreadTimelineAdapter(getBaseContext(),
							getResources().getIdentifier(
									"fg_timeline_item_layout", "layout",
									getPackageName()), mPost, isJoined, ThreadTimeLineActivity.this, scrollListener,
							currentPostPosition);
					list.setAdapter(mAdapter);
					list.getRefreshableView().setStackFromBottom(true);
					sortType = 3;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == 3 || requestCode == 4) {
				// Post detail can report that the user joined, along with the id of a post deleted
				// there. Both are applied locally without a new request.
				if(requestCode==4){
					try {
						if (data.getBooleanExtra("isJoined", false) && !isJoined) {
							isJoined = true;
							rlTLJoin.setVisibility(View.GONE);
							llJoin.setVisibility(View.INVISIBLE);
							totalMember++;
							txtTotalMember.setText(totalMember+"");
							updateJoinList = true;
						}
						//if post remove from list
						String postId = data.getStringExtra("postId");
						for (int i = 0; i < mPost.size(); i++) {
							if (mPost.get(i).getId().equals(postId)) {
								mPost.remove(i);
							}
						}
						mAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}

	}

	/**
	 * Asks for confirmation, then starts DeletePost for postId. callbackAfterDeletePost applies
	 * the outcome.
	 */
	public void showDialogDelete(final String postId) {
		AlertDialog.Builder builder;
		// On API 11 and later the context is wrapped in the Holo Light theme, so the dialog uses
		// that style.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			builder = new AlertDialog.Builder(
					new ContextThemeWrapper(this,
							android.R.style.Theme_Holo_Light));
		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setTitle(getResources().getIdentifier("fg_delete_comfirm",
				"string", getPackageName()));
		builder.setPositiveButton(
				getResources().getString(
						getResources().getIdentifier("fg_btnDelete", "string",
								getPackageName())),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new DeletePost(ThreadTimeLineActivity.this, postId)
								.execute();
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(
				getResources().getString(
						getResources().getIdentifier("fg_btnCancel", "string",
								getPackageName())),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
		builder.create().show();
	}
	
	/**
	 * Works like the delete confirmation but sends a report request, whose result arrives in
	 * callbackAfterReportPost.
	 */
	public void showDialogReport(final String postId) {
		AlertDialog.Builder builder;
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			builder = new AlertDialog.Builder(
					new ContextThemeWrapper(this,
							android.R.style.Theme_Holo_Light));
		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setTitle(getResources().getIdentifier("fg_report_post",
				"string", getPackageName()));
		builder.setPositiveButton(
				getResources().getString(
						getResources().getIdentifier("fg_report", "string",
								getPackageName())),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new ReportPost(ThreadTimeLineActivity.this, GlobalData.BASE_URL + "/api/v1/apps/"
								+ GlobalData.APP_ID + "/user/"
								+ GlobalData.USER_ID + "/report/post/"
								+ postId+"/?h="+GlobalData.getAuthentication()).execute();
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(
				getResources().getString(
						getResources().getIdentifier("fg_btnCancel", "string",
								getPackageName())),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
		builder.create().show();
	}

	/**
	 * Returns the thread's current details, counters, join state, notification count and visit
	 * count to the caller, with requestCode as the result code, and closes the screen.
	 */
	@Override
	public void onBackPressed() {
		Intent result = new Intent();
		result.putExtra("threadId", threadId);
		result.putExtra("threadName", threadTitle);
		result.putExtra("threadAvatar", threadAvatar);
		result.putExtra("threadDes", threadDes);
		result.putExtra("threadBg", threadBg);
		result.putExtra("threadAuthorId", threadAuthorId);
		result.putExtra("threadAuthorAvatar", threadAuthorAvatar);
		result.putExtra("threadAuthorName", threadAuthorName);
		result.putExtra("timeUpdate", timeUpdate);
		result.putExtra("totalLike", totalLike);
		result.putExtra("totalDislike", totalDislike);
		result.putExtra("totalMember", totalMember);
		result.putExtra("totalPost", totalPost);
		result.putExtra("isJoined", isJoined);
		result.putExtra("isLiked", isLike);
		result.putExtra("isDisliked", isDislike);
		result.putExtra("showNotify", previousNotifyNumber);
		result.putExtra("updateJoinList", updateJoinList);
		result.putExtra("timeCreateat", timeCreateat);
		result.putExtra("totalView", totalView);
		setResult(requestCode, result);
		finish();
	}
	
	private ImageView imgBtnWrite;
	/**
	 * Handles every click sent to this activity by comparing the view id with ids looked up by
	 * resource name at runtime through getIdentifier.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == getResources().getIdentifier("imgBack", "id",
				getPackageName())) {
			// Sends the same result as onBackPressed; the two sets of extras must stay identical
			// when either changes.
			Intent result = new Intent();
			result.putExtra("threadId", threadId);
			result.putExtra("threadName", threadTitle);
			result.putExtra("threadAvatar", threadAvatar);
			result.putExtra("threadDes", threadDes);
			result.putExtra("threadBg", threadBg);
			result.putExtra("threadAuthorId", threadAuthorId);
			result.putExtra("threadAuthorAvatar", threadAuthorAvatar);
			result.putExtra("threadAuthorName", threadAuthorName);
			result.putExtra("timeUpdate", timeUpdate);
			result.putExtra("totalLike", totalLike);
			result.putExtra("totalDislike", totalDislike);
			result.putExtra("totalMember", totalMember);
			result.putExtra("totalPost", totalPost);
			result.putExtra("isJoined", isJoined);
			result.putExtra("isLiked", isLike);
			result.putExtra("isDisliked", isDislike);
			result.putExtra("showNotify", previousNotifyNumber);
			result.putExtra("updateJoinList", updateJoinList);
			result.putExtra("timeCreateat", timeCreateat);
			result.putExtra("totalView", totalView);
			setResult(requestCode, result);
			finish();
		} else if (view.getId() == getResources().getIdentifier("imgBtnWrite",
				"id", getPackageName())) {
			// Writing requires membership. Non-members see the join prompt, whose OK button sends
			// the join request.
			if (!isJoined) {
				showDialogError();
			} else {
				// Started under request code 1. The result carries the full updated timeline,
				// which onActivityResult swaps in.
				Intent broadCast = new Intent(this, NewPostActivity.class);
				broadCast.putExtra("thread_id", threadId);
				broadCast.putExtra("thread_name", threadTitle);
				startActivityForResult(broadCast, 1);
			}
		}else if(view.getId()==getResources().getIdentifier("imgChoosePicutre", "id", getPackageName())){
			if (!isJoined) {
				showDialogError();
			} else {
				Intent broadCast = new Intent(this, NewPostActivity.class);
				broadCast.putExtra("thread_id", threadId);
				broadCast.putExtra("thread_name", threadTitle);
				broadCast.putExtra("choose_iamge", true);
				startActivityForResult(broadCast, 1);
			}
		} else if (view.getId() == getResources().getIdentifier(
				"llThreadHeader", "id", getPackageName())) {
			// The thread detail screen returns under request code 0, and onActivityResult uses
			// that result to refresh the header.
			Intent threaddetail = new Intent(this, ThreadDetailActivity.class);
			threaddetail.putExtra("thread_id", threadId);
			threaddetail.putExtra("thread_name", threadTitle);
			threaddetail.putExtra("thread_des", threadDes);
			threaddetail.putExtra("thread_avatar", threadAvatar);
			threaddetail.putExtra("thread_bg", threadBg);
			threaddetail.putExtra("thread_authorId", threadAuthorId);
			threaddetail.putExtra("thread_createdTime",
					GlobalData.getStandardTime(timeUpdate));
			threaddetail.putExtra("thread_likenumber", totalLike);
			threaddetail.putExtra("thread_dislikenumber", totalDislike);
			threaddetail.putExtra("thread_totalmember", totalMember);
			threaddetail.putExtra("thread_totalpost", totalPost);
			threaddetail.putExtra("thread_isJoined", isJoined);
			threaddetail.putExtra("thread_isLiked", isLike);
			threaddetail.putExtra("thread_isDisliked", isDislike);
			
			startActivityForResult(threaddetail, 0);
		} else if (view.getId() == getResources().getIdentifier("imgHome",
				"id", getPackageName())) {
			// CLEAR_TOP brings back an existing HomeActivity in the task, closing this screen and
			// any others above it.
			Intent intent = new Intent(this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}else if (view.getId() == getResources().getIdentifier("btnJoinThread",
				"id", getPackageName())) {
			// Joining from the join bar needs no confirmation. callbacAfterJoinGroup updates the
			// membership state on success.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				new JoinThread(ThreadTimeLineActivity.this,GlobalData.BASE_URL + "/api/v1/apps/"
						+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
						+ "/group/"+ threadId + "/join/?h="+GlobalData.getAuthentication())
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[] { "Test" });
			}else{
				new JoinThread(ThreadTimeLineActivity.this,GlobalData.BASE_URL + "/api/v1/apps/"
						+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
						+ "/group/"+ threadId + "/join/?h="+GlobalData.getAuthentication())
				.execute();
			}
		} else if (view.getId() == getResources().getIdentifier(
				"llTotalMember", "id", getPackageName())) {
			// The member, like and dislike lists open only when their count is positive. list_type
			// 3, 1 and 2 select the list, and all of them return under code 3.
			if(totalMember>0){
			Intent listUser = new Intent(this,ListUserActivity.class);
			listUser.putExtra("id", threadId);
			listUser.putExtra("list_type",3);
			startActivityForResult(listUser, 3);
			}
		} else if (view.getId() == getResources().getIdentifier(
				"txtLikeThreadNumber", "id", getPackageName())) {
			if(totalLike>0){
			Intent listUser = new Intent(this,ListUserActivity.class);
			listUser.putExtra("id", threadId);
			listUser.putExtra("list_type", 1);
			startActivityForResult(listUser, 3);
			}
		} else if (view.getId() == getResources().getIdentifier(
				"txtDisLikeThreadNumber", "id", getPackageName())) {
		if(totalDislike>0){
			Intent listUser = new Intent(this,ListUserActivity.class);
			listUser.putExtra("id", threadId);
			listUser.putExtra("list_type", 2);
			startActivityForResult(listUser, 3);
		}
		} else if (view.getId() == getResources().getIdentifier("imgNotifyBar",
				"id", getPackageName())) {
			// Opening notifications clears the badge and sets the shared count to zero. The popup
			// is built once and then reused; its dismiss listener shows the main layout and footer
			// again.
			parentView = view;
			llNumberNotifi.setVisibility(View.INVISIBLE);
			GlobalData.NOTIFICATION_NUMBER = 0;
			previousNotifyNumber = 0;
			final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			if (notify == null) {
				View notify_view = inflater.inflate(getResources()
						.getIdentifier("fg_notify_layout", "layout",
								getPackageName()), null);
				notify = new PopupWindow(notify_view, LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				notify.setContentView(notify_view);
				notify.setOutsideTouchable(true);
				notify.setFocusable(true);
				notify.setBackgroundDrawable(new BitmapDrawable());
				notify.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						notify.dismiss();
						llMainlayout.setVisibility(View.VISIBLE);
						llTimelineFooter.setVisibility(View.VISIBLE);
					}
				});
			}
			// If an earlier list had entries, it is shown at once. A fresh list is then fetched,
			// and callbackAfterGetNotificationList shows the popup again when the new list is
			// non-empty.
			if (notifyUI != null && notifyUI.notifyList.getCount() > 0
					&& notifyUI.notifyList != null) {
				notify.showAsDropDown(view, 0, 0);
				llMainlayout.setVisibility(View.INVISIBLE);
				llTimelineFooter.setVisibility(View.INVISIBLE);
				llTimelineFooter.setVisibility(View.INVISIBLE);
			}
			new GetNotificationList(this).execute();

		} else if (view.getId() == getResources().getIdentifier("imgBackToGame",
				"id", getPackageName())) {
			// isQuit makes this activity finish now, and it makes onResume and onActivityResult
			// finish instead of carrying on. Polling is stopped first.
			GlobalData.isQuit = true;
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
				handler = null;
			}
			finish();
		}
		else if (view.getId() ==getResources().getIdentifier(
				"imgArrowDown", "id", getPackageName())) {
			// The down arrow does nothing while downable is false, which is the case while a load
			// at the bottom is pending. During a fling the jump waits for onScrollStateChanged.
			if(downable){
				if(isScrolling){
					Log.printLog(2,"ignore go 2 last until finish scrolling");
					scroll2Down = true;
				}
				else{
					sortType = 2;
					if (!isRequesting2Server) {
						isRequesting2Server = true;
						if (android.os.Build.VERSION.SDK_INT >= 11) {
							new GetThreadTimeline(ThreadTimeLineActivity.this,
									GlobalData.BASE_URL + "/api/v1/apps/"
											+ GlobalData.APP_ID + "/user/"
											+ GlobalData.USER_ID + "/post/"
											+ threadId + "/timeline/"+ "?h="+GlobalData.getAuthentication()+"&d=down",
									threadId).executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new String[] { "test" });
						} else {
							new GetThreadTimeline(ThreadTimeLineActivity.this,
									GlobalData.BASE_URL + "/api/v1/apps/"
											+ GlobalData.APP_ID + "/user/"
											+ GlobalData.USER_ID + "/post/"
											+ threadId + "/timeline/"+ "?h="+GlobalData.getAuthentication()+"&d=down",
									threadId).execute();
						}
					}
				}
            }
		}else if (view.getId() ==getResources().getIdentifier(
				"imgArrowUp", "id", getPackageName())) {
			// The up arrow has no downable check. During a fling it waits; otherwise it resets
			// paging, restores the header and reloads from the top.
			if(isScrolling){
				Log.printLog(2,"ignore go 2 top until finish scrolling");
				scroll2Up = true;
			}
			else{
			sortType = 1;
            scrolltoEnd = false;
            autoLoad = false;
            downable = true;
            if (!isAddedHeader) {
				try {
					list.getRefreshableView().addHeaderView(headerView);
				} catch (Exception e) {
					e.printStackTrace();
				}
				isAddedHeader = true;
			}
            if (!isRequesting2Server) {
            	isRequesting2Server = true;
            	if (android.os.Build.VERSION.SDK_INT >= 11) {
					new GetThreadTimeline(ThreadTimeLineActivity.this,
							GlobalData.BASE_URL + "/api/v1/apps/"
									+ GlobalData.APP_ID + "/user/"
									+ GlobalData.USER_ID + "/post/"
									+ threadId+"/timeline/"+"?h="+GlobalData.getAuthentication(), threadId)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[] { "Test" });
				}else{
					new GetThreadTimeline(ThreadTimeLineActivity.this,
							GlobalData.BASE_URL + "/api/v1/apps/"
									+ GlobalData.APP_ID + "/user/"
									+ GlobalData.USER_ID + "/post/"
									+ threadId + "/timeline/"+ "?h="+GlobalData.getAuthentication(), threadId).execute();
				}
            }	
			}
        }
	}

	/**
	 * Builds the screen from saved state or from the launching intent. Saved state restores the
	 * fields and posts directly and reconnects the list. A fresh launch either loads the first
	 * page from the server or rebuilds from the cached JSON stored under this thread id.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// GlobalData.application points at this activity, and isRunning stays true until onStop
		// clears it.
		GlobalData.isRunning = true;
		GlobalData.application = this;
		setContentView(getResources().getIdentifier(
				"fg_thread_timeline_layout", "layout", getPackageName()));
		// Paging starts idle, with the down arrow enabled.
		loadmoreable = false;
		downable = true;
		// The device language is stored globally; callbackAfterLikePost checks it to pick singular
		// English wording.
		GlobalData.LANGUAGE = Locale.getDefault().getLanguage();
		if (savedInstanceState != null) {
			try {
				threadId = savedInstanceState.getString("threadId");
				isJoined = savedInstanceState.getBoolean("isJoined");
				threadTitle = savedInstanceState.getString("threadTitle");
				isAddedHeader = savedInstanceState.getBoolean("isAddedHeader");
				timeUpdate = savedInstanceState.getInt("timeUpdate");
				threadDes = savedInstanceState.getString("threadDes");
				totalMember = savedInstanceState.getInt("totalMember");
				totalPost = savedInstanceState.getInt("totalPost");
				totalLike = savedInstanceState.getInt("totalLike");
				totalDislike = savedInstanceState.getInt("totalDislike");
				isLike = savedInstanceState.getBoolean("isLike");
				isDislike = savedInstanceState.getBoolean("isDislike");
				timeCreateat = savedInstanceState.getInt("timeCreateat");
				fromNotification = savedInstanceState
						.getBoolean("fromNotification");
				threadAvatar = savedInstanceState.getString("threadAvatar");
				threadBg = savedInstanceState.getString("threadBg");
				threadAuthorName = savedInstanceState
						.getString("threadAuthorName");
				threadAuthorAvatar = savedInstanceState
						.getString("threadAuthorAvatar");
				threadAuthorId = savedInstanceState.getString("threadAuthorId");
				sortType = savedInstanceState.getInt("sortType");
				tutorialStep = savedInstanceState.getInt("tutorialStep");
				GlobalData.TL_MAX_ID = savedInstanceState
						.getString("TL_MAX_ID");
				GlobalData.TL_MIN_ID = savedInstanceState
						.getString("TL_MIN_ID");
				previousNotifyNumber = savedInstanceState
						.getInt("previousNotifyNumber");
				// putParcelableArrayList requires Post to implement Parcelable, so the posts come
				// back without a network call.
				mPost = savedInstanceState.getParcelableArrayList("mPost");
				threadInf = savedInstanceState.getString("threadInfo");
				// This is restored after mPost, and only when threadInfo was saved.
				if (threadInf != null)
					threadInfo = new JSONObject(threadInf);
				totalView = savedInstanceState.getInt("totalView");
				previousTotalView = savedInstanceState.getInt("previousTotalView");
				// requestCode is restored so the result code stays the one the caller sent.
				requestCode =  savedInstanceState.getInt("requestCode");
			} catch (Exception e) {
				e.printStackTrace();
			}

			GlobalData.getDataInLowMemoryMode(this);

			// image disk cache directory
			String root = Environment.getExternalStorageDirectory().toString();
			File myDir = new File(root + "/Frienger/IMGCache");
			myDir.mkdirs();

			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheOnDisk(true)
			.cacheInMemory(true)
			.bitmapConfig(Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.showImageOnFail(
					getResources().getIdentifier("defaultimage", "drawable",
							getPackageName())).showImageForEmptyUri(
									getResources().getIdentifier("defaultimage",
											"drawable", getPackageName())).build();

			// Three loader threads, an unlimited disk cache in that folder, a weak-reference
			// memory cache, and images stored on disk at no more than 960 by 960. init is skipped
			// when the loader singleton is already configured.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					this).threadPoolSize(3)
					.diskCache(new UnlimitedDiscCache(myDir))
					.diskCacheExtraOptions(960, 960, null)
					.memoryCache(new WeakMemoryCache())
					.defaultDisplayImageOptions(options).build();

			if (!ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().init(config);
			}
			initializeGUI();

			llTutorial.setVisibility(View.INVISIBLE);
			// A missing saved list becomes an empty one, so the adapter always gets a list. An
			// empty list shows llNatalie in place of posts.
			if (mPost == null) mPost = new ArrayList<Post>();
			// if no post belong to this thread
			if (mPost.size() < 1) {
				llNatalie.setVisibility(View.VISIBLE);
				llNatalie.setOnClickListener(this);
			} else {
				llNatalie.setVisibility(View.GONE);
			}
			scrollListener = new SpeedScrollListener();
			list.setOnScrollListener(scrollListener);
			mAdapter = new ThreadTimelineAdapter(getBaseContext(),
					getResources().getIdentifier("fg_timeline_item_layout",
							"layout", getPackageName()), mPost, isJoined, ThreadTimeLineActivity.this,
					scrollListener, currentPostPosition);

			list.setAdapter(mAdapter);
			if (previousNotifyNumber == 0) {
				llNumberNotifi.setVisibility(View.INVISIBLE);
			} else {
				llNumberNotifi.setVisibility(View.VISIBLE);
				txtNumberNotifi.setText(Integer.toString(previousNotifyNumber));
			}
			// The restored path first shows the saved badge count, then asks the server for a
			// current one.
			new GetNotificationNumber(this).execute();
		} else {
			try {
				Bundle extras = getIntent().getExtras();
				threadId = extras.getString("threadId");
				// An intent that carries only threadId comes from a notification. The header
				// fields then stay unset, initializeGUI skips filling them, and updateThreadInfo
				// fills them when the timeline arrives.
				if(extras.size()==1) fromNotification = true;
				else{
					threadTitle = extras.getString("threadName");
					threadDes = extras.getString("threadDes");
					threadAvatar = extras.getString("threadAvatar");
					threadBg = extras.getString("threadBg");
					threadAuthorId = extras.getString("threadAuthorId");
					threadAuthorName = extras.getString("threadAuthorName");
					threadAuthorAvatar = extras.getString("threadAuthorAvatar");
					timeUpdate = extras.getInt("timeUpdate");
					totalLike = extras.getInt("totalLike");
					totalDislike = extras.getInt("totalDislike");
					totalMember = extras.getInt("totalMember");
					totalPost = extras.getInt("totalPost");
					isJoined = extras.getBoolean("isJoined");
					isLike = extras.getBoolean("isLiked");
					isDislike = extras.getBoolean("isDisliked");
					threadType = extras.getInt("threadType");
					totalView = extras.getInt("totalView");
					requestCode = extras.getInt("requestCode");
					// The visit count at launch is kept as the floor that updateThreadInfo keeps
					// totalView above.
					previousTotalView = totalView;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			initializeGUI();
			
			// initializeGUI has just added headerView, so the flag is set to match.
			isAddedHeader = true;
					llTimeLineMain.setVisibility(View.VISIBLE);
					llTutorial.setVisibility(View.INVISIBLE);
					previousNotifyNumber = GlobalData.NOTIFICATION_NUMBER;
					if (previousNotifyNumber == 0) {
						llNumberNotifi.setVisibility(View.INVISIBLE);
					} else {
						llNumberNotifi.setVisibility(View.VISIBLE);
						txtNumberNotifi.setText(Integer
								.toString(previousNotifyNumber));
					}

					// The cache is a SharedPreferences string per thread id, written by onDestroy.
					// A missing or empty entry means a first visit: the first page is fetched with
					// firsttime=1 and handled under sort order 1.
					SharedPreferences sp = getSharedPreferences(
							GlobalData.TIMELIME_KEY, Context.MODE_PRIVATE);
					final String currentPostId = sp.getString(threadId, "");
					Log.printLog(2, "Cache :"+currentPostId);
					if (currentPostId == null || currentPostId.equals("")) { // no cached timeline: load from server
						loadFromCache = false;
						Log.printLog(2, "Current id is null or Empty");
						if (android.os.Build.VERSION.SDK_INT >= 11) {
							new GetThreadTimeline(this, GlobalData.BASE_URL
									+ "/api/v1/apps/" + GlobalData.APP_ID
									+ "/user/" + GlobalData.USER_ID + "/post/"
									+ threadId + "/timeline/"+ "?firsttime=1&h="+GlobalData.getAuthentication(), threadId)
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new String[] { "Test" });
						} else {
							new GetThreadTimeline(this, GlobalData.BASE_URL
									+ "/api/v1/apps/" + GlobalData.APP_ID
									+ "/user/" + GlobalData.USER_ID + "/post/"
									+ threadId + "/timeline/"+ "?firsttime=1&h="+GlobalData.getAuthentication(), threadId)
									.execute();
						}

					} else {
						// A cached entry sets sortType 3, isCurrent and scrolltoEnd.
						// parserStoredData rebuilds mPost from the stored posts and starts
						// loadMoreListItems for the posts after TL_MIN_ID. returnRes then attaches
						// an adapter and scrolls to the stored current post.
						loadFromCache = true;
						sortType = 3;
						isCurrent = true;
						scrolltoEnd = true;
						// load from cache
						try {
							JSONObject data = new JSONObject(currentPostId);
							isJoined = data.getBoolean("isJoined");
							JSONArray postArray = data.getJSONArray("data");
							currentPostionId = data.getString("current");
							currentPostPosition = data.getInt("currentPos");
							if(data.has("threadInfo")){
								threadInfo = data.getJSONObject("threadInfo");
							}
							parserStoredData(postArray,threadInfo,isJoined);
							Log.printLog(2, "HOZON SIZE : "
									+ postArray.length());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				// Both fresh-launch paths request the badge count once loading has started.
				if(android.os.Build.VERSION.SDK_INT>=11) new GetNotificationNumber(this).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "Test" });
			else	new GetNotificationNumber(this).execute();
				
		}
	}

	/**
	 * Stores the cache snapshot for this thread when there are posts, after clamping the scroll
	 * indexes to 0 so cacheData starts from a valid index. Notification polling is stopped as
	 * well.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.CURRENT_VIEW < 0) {
			this.CURRENT_VIEW = 0;
		}
		if (this.MAX_VIEW < 0) {
			this.MAX_VIEW = 0;
		}

		if (mPost != null && mPost.size() > 0) {
			String data = this.cacheData();
			// commit() writes synchronously, so the entry is saved before the activity goes away.
			getSharedPreferences(GlobalData.TIMELIME_KEY, Context.MODE_PRIVATE)
					.edit().putString(threadId, data).commit();
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
			Log.printLog(2, "Remove Callback Notification OnDestroy");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused, callbackAfterGetNotificationNumber does not restart polling.
		isActivityResumed = false;
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
			Log.printLog(2, "Remove Callback Notification OnPause");
		}
	}

	/**
	 * Finishes when GlobalData.isQuit is set, restarts polling, and shows the badge from the
	 * shared GlobalData count, which it also stores as the previous count.
	 */
	@Override
	protected void onResume() {
    	Log.printLog(2, "Sort type onResume = "+sortType);
		super.onResume();
		isActivityResumed = true;
		if (GlobalData.isQuit) {
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
				handler = null;
			}
            finish();
		}
		// Both branches schedule polling once. A new Handler is created when onPause or onStop
		// released the old one.
		if(handler != null)
			scheduleUpdate();
		else{
			handler = new Handler();
			scheduleUpdate();
		}
		if (GlobalData.NOTIFICATION_NUMBER == 0) {
			llNumberNotifi.setVisibility(View.INVISIBLE);
		} else {
			llNumberNotifi.setVisibility(View.VISIBLE);
			txtNumberNotifi.setText(Integer
					.toString(GlobalData.NOTIFICATION_NUMBER));
		}
		previousNotifyNumber = GlobalData.NOTIFICATION_NUMBER;
	}

	/**
	 * Copies the thread fields from the server's thread JSON, recomputes totalView and refreshes
	 * the header views. A missing key throws and is caught: fields read before that key keep their
	 * new values, and the views are not updated.
	 */
	public void updateThreadInfo(
			JSONObject threadInfo, boolean isJoined) {
		try {
			totalLike = (int) threadInfo.getInt("total_likes");
			totalDislike = (int) threadInfo.getInt("total_dislikes");
			totalMember = (int) threadInfo.getInt("number_members");
			totalPost = (int) threadInfo.getInt("number_posts");
			threadAvatar = threadInfo.getString("avatar");
			threadTitle = threadInfo.getString("title");
			timeCreateat = (int) threadInfo.getInt("created_at");
			timeUpdate = (int) threadInfo.getInt("updated_at");
			threadDes = threadInfo.getString("description");
			totalDislike = (int) threadInfo.getInt("total_dislikes");
			totalLike = (int) threadInfo.getInt("total_likes");
			totalMember = (int) threadInfo.getInt("number_members");
			totalPost = (int) threadInfo.getInt("number_posts");
			threadAuthorId = threadInfo.getJSONObject("author").getString("oid");
			this.isJoined = isJoined;
			isLike = threadInfo.getBoolean("is_liked");
			isDislike = threadInfo.getBoolean("is_disliked");
			// visited is optional. A launch from the cache counts this visit by adding 1, and the
			// result is never below previousTotalView + 1. With previousTotalView 7, visited 5
			// gives 8; visited 12 gives 12, or 13 when loaded from the cache.
			if(threadInfo.has("visited")){
				totalView = threadInfo.getInt("visited");
			}
			if(loadFromCache) totalView = totalView+1;
			if(totalView< (previousTotalView+1)){
				totalView = previousTotalView+1;
			}
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheOnDisk(true)
			.bitmapConfig(Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.showImageOnFail(
					getResources().getIdentifier(
							"fg_default_thread_icon_m", "drawable",
							getPackageName()))
					.showImageForEmptyUri(
							getResources().getIdentifier(
									"fg_default_thread_icon_m", "drawable",
									getPackageName()))
					.displayer(new RoundedBitmapDisplayer(10)).build();
			ImageLoader.getInstance().displayImage(threadAvatar, imgThreadIcon,options);

			// Unlike the other title paths, this one keeps 12 characters before the ellipsis when
			// cutting the short title.
			if (threadTitle.length() <= 12) {
				txtThreadTimeline.setText(threadTitle);
			} else {
				txtThreadTimeline.setText(threadTitle.substring(0, 12) + "...");
			}
			if (threadTitle.length() <= 30) {
				txtThreadTitle.setText(threadTitle);
			} else {
				txtThreadTitle.setText(threadTitle.substring(0, 29) + "...");
			}
			txtThreadDescription.setText(threadDes);
			txtTotalMember.setText(Integer.toString(totalMember) + "");
			txtTotalPost.setText(Integer.toString(totalPost) + "");
			if (this.isJoined) {
				rlTLJoin.setVisibility(View.GONE);
				llJoin.setVisibility(View.INVISIBLE);
			} else {
				rlTLJoin.setVisibility(View.VISIBLE);
				llJoin.setVisibility(View.VISIBLE);
			}
			// The tutorial appears on each update until the tutorial02 flag is saved, which
			// showTutorial does at its last step.
			if (!getBaseContext().getSharedPreferences(
					GlobalData.TUTORIAL_KEY, Context.MODE_PRIVATE)
					.getBoolean("tutorial02",  false)) {
				llTimelineFooter.setVisibility(View.VISIBLE);
				showTutorial();
			}

			txtTimeCreated.setText(GlobalData
					.getStandardTime(timeUpdate));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the fields onCreate restores on recreation, including the global paging ids TL_MAX_ID
	 * and TL_MIN_ID and the posts themselves.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("threadId", threadId); // need for the first request
		outState.putBoolean("isJoined", isJoined);
		outState.putString("threadTitle", threadTitle);
		outState.putBoolean("isAddedHeader", isAddedHeader);
		outState.putInt("timeUpdate", timeUpdate);
		outState.putString("threadDes", threadDes);
		outState.putInt("totalMember", totalMember);
		outState.putInt("totalPost", totalPost);
		outState.putInt("totalLike", totalLike);
		outState.putInt("totalDislike", totalDislike);
		outState.putBoolean("isLike", isLike);
		outState.putBoolean("isDislike", isDislike);
		outState.putInt("timeCreateat", timeCreateat);
		outState.putBoolean("fromNotification", fromNotification);
		outState.putString("threadAvatar", threadAvatar);
		outState.putString("threadBg", threadBg);
		outState.putString("threadAuthorName", threadAuthorName);
		outState.putString("threadAuthorAvatar", threadAuthorAvatar);
		outState.putString("threadAuthorId", threadAuthorId);
		outState.putInt("sortType", sortType);
		outState.putInt("tutorialStep", tutorialStep);
		outState.putString("TL_MAX_ID", GlobalData.TL_MAX_ID);
		outState.putString("TL_MIN_ID", GlobalData.TL_MIN_ID);
		outState.putInt("previousNotifyNumber", previousNotifyNumber);
		outState.putParcelableArrayList("mPost", mPost);
		outState.putInt("totalView", totalView);
		outState.putInt("previousTotalView", previousTotalView);
		outState.putInt("requestCode", requestCode);
		// threadInfo is null until a timeline response or the cache supplies it. The exception
		// that follows is caught and the key stays absent, which onCreate checks for.
		try {
			threadInf = threadInfo.toString();
			outState.putString("threadInfo", threadInf);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Analytics tracking starts here and stops in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// isRunning is cleared once the activity is no longer visible, and polling stops here too.
		GlobalData.isRunning = false;
		EasyTracker.getInstance(this).activityStop(this);
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
			Log.printLog(2, "Remove Callback Notification OnStop");
		}
	}

	/**
	 * Finds views by resource name and adds the list footer and the thread header. It wires the
	 * click, scroll, last-item, refresh and item listeners, and fills the header from the current
	 * fields unless the launch came from a notification. Both onCreate paths call it, and it adds
	 * headerView on every call.
	 */
	public void initializeGUI() {
		list = (PullToRefreshListView) findViewById(getResources()
				.getIdentifier("lvListNewThread", "id", getPackageName()));
		//add headerview and footer
		footerView = ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				getResources().getIdentifier("footerlistview", "layout",
						getPackageName()), null, false);
		headerView = ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				getResources().getIdentifier(
						"fg_timeline_list_headerview", "layout",
						getPackageName()), null, false);
		ListView listView = list.getRefreshableView();
		// Footer and header are added before any adapter is set. ListView before API 19 throws if
		// addHeaderView is called after setAdapter, and the later add and remove calls are each
		// wrapped in try/catch.
		listView.addFooterView(footerView);
		listView.addHeaderView(headerView);
		try {
			if(android.os.Build.VERSION.SDK_INT>=11){
				list.getRefreshableView().setFastScrollEnabled(false);
				// On API 11 and later fast scroll is turned off and scroll friction is doubled, so
				// flings stop sooner.
				list.getRefreshableView().setFriction(ViewConfiguration.getScrollFriction() * 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		progress = (ProgressBar) findViewById(getResources().getIdentifier(
				"progressbar_more", "id", getPackageName()));
		progress.setVisibility(View.INVISIBLE);
		footerView.setClickable(false);

		llTimelineFooter = (LinearLayout) findViewById(getResources()
				.getIdentifier("llTimelineFooter", "id", getPackageName()));
		imgThreadIcon = (ImageView) headerView.findViewById(getResources()
				.getIdentifier("imgThreadIcon", "id", getPackageName()));
		imgThreadCover = (ImageView) headerView.findViewById(getResources()
				.getIdentifier("imgCover", "id", getPackageName()));
		txtThreadTimeline = (TextView) findViewById(getResources()
				.getIdentifier("txtThreadTimeline", "id", getPackageName()));
		txtThreadTitle = (TextView) headerView.findViewById(getResources()
				.getIdentifier("txtTitle", "id", getPackageName()));
		txtThreadDescription = (TextView) headerView.findViewById(getResources()
				.getIdentifier("txtThreadDescription", "id", getPackageName()));
		txtTimeCreated = (TextView) headerView.findViewById(getResources()
				.getIdentifier("txtTimeCreated", "id", getPackageName()));
		txtTotalMember = (TextView) headerView.findViewById(getResources()
				.getIdentifier("txtTotalMember", "id", getPackageName()));
		llTotalMember = (LinearLayout) headerView.findViewById(getResources()
				.getIdentifier("llTotalMember", "id", getPackageName()));
		llTotalMember.setOnClickListener(this);
		txtTotalPost = (TextView) headerView.findViewById(getResources()
				.getIdentifier("txtTotalPost", "id", getPackageName()));
		llNatalie = (LinearLayout) headerView.findViewById(getResources()
				.getIdentifier("llNatalie", "id", getPackageName()));
		llNatalie.setVisibility(View.GONE);

		ImageView imgHome = (ImageView) findViewById(getResources()
				.getIdentifier("imgBackToGame", "id", getPackageName()));
		imgHome.setOnClickListener(this);

		imgNotifyBar = (ImageView) findViewById(getResources().getIdentifier(
				"imgNotifyBar", "id", getPackageName()));
		// for handling notify
		imgNotifyBar.setOnClickListener(this);
		llMainlayout = (LinearLayout) findViewById(getResources().getIdentifier(
				"llMainlayout", "id", getPackageName()));
		llNumberNotifi = (LinearLayout) findViewById(getResources()
				.getIdentifier("llNumberNotifi", "id", getPackageName()));
		txtNumberNotifi = (TextView) findViewById(getResources().getIdentifier(
				"txtNumberNotifi", "id", getPackageName()));
		// rl in timeline
		rlTLJoin = (RelativeLayout) findViewById(getResources().getIdentifier(
				"rlTLJoin", "id", getPackageName()));
		llJoin = (LinearLayout) findViewById(getResources().getIdentifier(
				"llJoin", "id", getPackageName()));
		btnJoin = (Button) findViewById(getResources().getIdentifier(
				"btnJoinThread", "id", getPackageName()));
		btnJoin.setOnClickListener(this);
		ImageView imgBack = (ImageView) findViewById(getResources()
				.getIdentifier("imgBack", "id", getPackageName()));
		imgBack.setOnClickListener(this);
		imgBtnWrite = (ImageView) findViewById(getResources().getIdentifier(
				"imgBtnWrite", "id", getPackageName()));
		imgBtnWrite.setOnClickListener(this);
		imgArrowUp = (ImageView) findViewById(getResources().getIdentifier(
				"imgArrowUp", "id", getPackageName()));
		imgArrowUp.setOnClickListener(this);
		imgArrowDown = (ImageView) findViewById(getResources().getIdentifier(
				"imgArrowDown", "id", getPackageName()));
		imgArrowDown.setOnClickListener(this);

		llTimeLineMain = (LinearLayout) findViewById(getResources()
				.getIdentifier("llTimeLineMain", "id", getPackageName()));
		llTutorial = (RelativeLayout) findViewById(getResources().getIdentifier(
				"llTutorial", "id", getPackageName()));
		
		scrollListener = new SpeedScrollListener();
		list.setOnScrollListener(scrollListener);
		// When the last row appears, posts already prefetched into loadedMore are appended at once
		// on the UI thread. Otherwise loadMoreListItems is started, and loadmoreable keeps this
		// listener from starting a second thread while one runs. The down arrow stays disabled
		// until the append completes.
		list.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				progress.setVisibility(View.VISIBLE);
				downable = false;
				if(loadedMore != null && loadedMore.size()>0){
					runOnUiThread(addloadedData);
				}else{
				if (!loadmoreable) {
					GlobalData.trackUserBehavior(LOAD_MORE_THREADS,
							ThreadTimeLineActivity.this);
					loadmoreable = true;
					new Thread(null, loadMoreListItems).start();
				}
				}
			}
		});
		// Pull-to-refresh picks its query from sortType: 1 fetches from the top, while 2 and 3
		// fetch downward, bounded by max=GlobalData.TL_MAX_ID. These requests neither check nor
		// set isRequesting2Server.
		list.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.printLog(2, "Sort Type:"+sortType);
				if(sortType==1){
					if(android.os.Build.VERSION.SDK_INT>=11){
						new GetThreadTimeline(
								ThreadTimeLineActivity.this,
								GlobalData.BASE_URL
										+ "/api/v1/apps/" + GlobalData.APP_ID
										+ "/user/" + GlobalData.USER_ID
										+ "/post/" + threadId + "/timeline/" + "?h="+GlobalData.getAuthentication(),
								threadId)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
										new String[] { "Test" });
					}
					else{
						new GetThreadTimeline(
								ThreadTimeLineActivity.this,
								GlobalData.BASE_URL
										+ "/api/v1/apps/" + GlobalData.APP_ID
										+ "/user/" + GlobalData.USER_ID
										+ "/post/" + threadId + "/timeline/" + "?h="+GlobalData.getAuthentication(),
								threadId).execute();
					}
				}
				else if(sortType==2){
					Log.printLog(2, "MAX="+GlobalData.TL_MAX_ID+"Type = "+sortType);
					if(android.os.Build.VERSION.SDK_INT>=11){
						new GetThreadTimeline(
								ThreadTimeLineActivity.this,
								GlobalData.BASE_URL
										+ "/api/v1/apps/" + GlobalData.APP_ID
										+ "/user/" + GlobalData.USER_ID
										+ "/post/" + threadId + "/timeline/" + "?h="+GlobalData.getAuthentication()+"&d=down&max="
										+ GlobalData.TL_MAX_ID, threadId)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
										new String[] { "Test" });
					}
					else{
						new GetThreadTimeline(
								ThreadTimeLineActivity.this,
								GlobalData.BASE_URL
										+ "/api/v1/apps/" + GlobalData.APP_ID
										+ "/user/" + GlobalData.USER_ID
										+ "/post/" + threadId + "/timeline/" + "?h="+GlobalData.getAuthentication()+"&d=down&max="
										+ GlobalData.TL_MAX_ID, threadId).execute();
					}
				}
				else if(sortType==3){
					Log.printLog(2, "MAX="+GlobalData.TL_MAX_ID);
					if(android.os.Build.VERSION.SDK_INT>=11){
						new GetThreadTimeline(
								ThreadTimeLineActivity.this,
								GlobalData.BASE_URL
										+ "/api/v1/apps/" + GlobalData.APP_ID
										+ "/user/" + GlobalData.USER_ID
										+ "/post/" + threadId + "/timeline/" + "?h="+GlobalData.getAuthentication()+"&d=down&max="
										+ GlobalData.TL_MAX_ID, threadId)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
										new String[] { "Test" });
					}else{
						new GetThreadTimeline(
								ThreadTimeLineActivity.this,
								GlobalData.BASE_URL
										+ "/api/v1/apps/" + GlobalData.APP_ID
										+ "/user/" + GlobalData.USER_ID
										+ "/post/" + threadId + "/timeline/" + "?h="+GlobalData.getAuthentication()+"&d=down&max="
										+ GlobalData.TL_MAX_ID, threadId).execute();
					}
				}
			}
		});
		// pos includes header rows, so subtracting getHeaderViewsCount gives the index into mPost.
		// The chosen post's fields go to the detail screen, which answers under request code 4.
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
				Log.printLog(2, "Sort type after call PostDetail :"+sortType);
				try {
					Intent postDetail = new Intent(ThreadTimeLineActivity.this,PostDetailActitity.class);
					postDetail.putExtra("postId", mPost.get(pos-list.getRefreshableView().getHeaderViewsCount()).getId());
					postDetail.putExtra("postPosition", mPost.get(pos-list.getRefreshableView().getHeaderViewsCount()).getPostPosition());
					postDetail.putExtra("postAuthorId", mPost.get(pos-list.getRefreshableView().getHeaderViewsCount()).getAuthorId());
					postDetail.putExtra("postAuthorAvatar", mPost.get(pos-list.getRefreshableView().getHeaderViewsCount()).getAuthorAvatar());
					postDetail.putExtra("postAuthorName", mPost.get(pos-list.getRefreshableView().getHeaderViewsCount()).getAuthorName());
					postDetail.putExtra("postTimeupdate", mPost.get(pos-list.getRefreshableView().getHeaderViewsCount()).getTimeUpdate());
					postDetail.putExtra("postContent", mPost.get(pos-list.getRefreshableView().getHeaderViewsCount()).getPostContent());
					postDetail.putExtra("postImg", mPost.get(pos-list.getRefreshableView().getHeaderViewsCount()).getPostImg());
					postDetail.putExtra("postTotalLike", mPost.get(pos-list.getRefreshableView().getHeaderViewsCount()).getTotalLike());
					postDetail.putExtra("postTotalDislike", mPost.get(pos-list.getRefreshableView().getHeaderViewsCount()).getTotalDislike());
					postDetail.putExtra("postTotalReply", mPost.get(pos-list.getRefreshableView().getHeaderViewsCount()).getTotalReply());
					postDetail.putExtra("postTotalRetweet", mPost.get(pos-list.getRefreshableView().getHeaderViewsCount()).getTotalRetweet());
					postDetail.putExtra("isJoined", isJoined);
					postDetail.putExtra("isLiked", mPost.get(pos-list.getRefreshableView().getHeaderViewsCount()).isLiked());
					postDetail.putExtra("isDisliked", mPost.get(pos-list.getRefreshableView().getHeaderViewsCount()).isDisliked());
					postDetail.putExtra("threadTitle", threadTitle);
					postDetail.putExtra("threadId", threadId);
					postDetail.putExtra("postParentRt", mPost.get(pos-list.getRefreshableView().getHeaderViewsCount()).getParentRt());
					// A reply or retweet passes its parent as parentPost; an ordinary post passes
					// itself under the same key.
					Post parent = mPost.get(pos-list.getRefreshableView().getHeaderViewsCount()).getParent();
					if(parent != null){
						postDetail.putExtra("parentPost", parent);
					}else{
						postDetail.putExtra("parentPost", mPost.get(pos-list.getRefreshableView().getHeaderViewsCount()));
					}
					startActivityForResult(postDetail, 4);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		llThreadHeader = (LinearLayout) headerView.findViewById(getResources()
				.getIdentifier("llThreadHeader", "id", getPackageName()));
		llThreadHeader.setOnClickListener(this);
		// Skipped for notification launches, where threadTitle is still null and calling length()
		// on it would throw.
		if(!fromNotification){
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheOnDisk(true)
		.bitmapConfig(Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.showImageOnLoading(
				getResources().getIdentifier("fg_default_thread_icon_m",
						"drawable", getPackageName()))
				.showImageOnFail(
						getResources().getIdentifier(
								"fg_default_thread_icon_m", "drawable",
								getPackageName()))
								.showImageForEmptyUri(
										getResources().getIdentifier(
												"fg_default_thread_icon_m", "drawable",
												getPackageName()))
												.displayer(new RoundedBitmapDisplayer(10)).build();
		ImageLoader.getInstance().displayImage(threadAvatar, imgThreadIcon,options);

		if (threadTitle.length() <= 12) {
			txtThreadTimeline.setText(threadTitle);
		} else {
			txtThreadTimeline.setText(threadTitle.substring(0, 11) + "...");
		}
		if (threadTitle.length() <= 30) {
			txtThreadTitle.setText(threadTitle);
		} else {
			txtThreadTitle.setText(threadTitle.substring(0, 29) + "...");
		}
		txtThreadDescription.setText(threadDes);
		txtTotalMember.setText(Integer.toString(totalMember));
		txtTotalPost.setText(Integer.toString(totalPost));
		if (isJoined) {
			rlTLJoin.setVisibility(View.GONE);
			llJoin.setVisibility(View.INVISIBLE);
		} else {
			rlTLJoin.setVisibility(View.VISIBLE);
			llJoin.setVisibility(View.VISIBLE);
		}
		}
		// add date created
		txtTimeCreated.setText(GlobalData.getStandardTime(timeUpdate));
		
		// The cover falls back to a default picture when threadBg is empty or fails to load.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheOnDisk(true)
		.bitmapConfig(Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnFail(
						getResources().getIdentifier(
								"fg_default_bg_picture", "drawable",
								getPackageName()))
								.showImageForEmptyUri(
										getResources().getIdentifier(
												"fg_default_bg_picture", "drawable",
												getPackageName())).build();
		ImageLoader.getInstance().displayImage(threadBg,imgThreadCover, options);
	}

	/**
	 * Receives a timeline response. When isLive is false, only isJoined is cleared. Otherwise the
	 * request guard is released, threadInfo is stored, the posts are applied according to sortType
	 * and the thread info is refreshed. Every call ends by requesting the notification count.
	 */
	public void callbackAfterGetThreadTimeLine(final boolean isLive,
			final ArrayList<Post> result,final boolean isJoined,final JSONObject threadInfo) {
		if (isLive) {
			isRequesting2Server = false;
			this.threadInfo = threadInfo;
			if (result.size() < 1) {
				llNatalie.setVisibility(View.VISIBLE);
        llNatalie.setOnClickListener(ThreadTimeLineActivity.this);
			} else {
				llNatalie.setVisibility(View.GONE);
			}
			Log.printLog(2, "SORTTYPE = " + sortType);
			// Order 1 replaces the list, builds a new listener and adapter, and stacks from the
			// top so the list opens at its first post.
			if (sortType == 1) {
				mPost = new ArrayList<Post>();
				mPost = result;
				scrollListener = new SpeedScrollListener();
				list.setOnScrollListener(scrollListener);
				mAdapter = new ThreadTimelineAdapter(getBaseContext(),
						getResources().getIdentifier("fg_timeline_item_layout",
								"layout", getPackageName()), mPost, isJoined,
						ThreadTimeLineActivity.this, scrollListener,
						currentPostPosition);
				list.setAdapter(mAdapter);
				list.onRefreshComplete();
				this.isJoined = isJoined;
				list.getRefreshableView().setStackFromBottom(false);
				
				updateThreadInfo(this.threadInfo, this.isJoined);
			} else if (sortType == 2) {
				// Order 2 switches to 3 so that later refreshes merge. The old adapter is cleared
				// and the list replaced, and after layout the selection moves to row
				// result.size(), near the end of the list.
				sortType = 3;
				if (mAdapter != null) {
					mAdapter.clear();
				}
				mPost = result;
				if (result.size() >= 10){
					// remove headerview
					if(android.os.Build.VERSION.SDK_INT>11){
						try {
							list.getRefreshableView().removeHeaderView(headerView);
						} catch (Exception e) {
							e.printStackTrace();
						}
						isAddedHeader = false;
					}
				}
				else if (!isAddedHeader && !isCurrent) {
					try {
						list.getRefreshableView().addHeaderView(headerView);
					} catch (Exception e) {
						e.printStackTrace();
					}
					isAddedHeader = true;
				}
				scrollListener = new SpeedScrollListener();
				list.setOnScrollListener(scrollListener);
				mAdapter = new ThreadTimelineAdapter(getBaseContext(),
						getResources().getIdentifier("fg_timeline_item_layout",
								"layout", getPackageName()), mPost, isJoined,
						ThreadTimeLineActivity.this, scrollListener,
						currentPostPosition);
				list.setAdapter(mAdapter);
				list.onRefreshComplete();
				this.isJoined = isJoined;
				updateThreadInfo(this.threadInfo, this.isJoined);
				list.post(new Runnable() {
					@Override
					public void run() {
				Log.printLog(2, "TO 2");
						list.getRefreshableView().setSelection(result.size());

					}
				});
				progress.setVisibility(View.INVISIBLE);
			} else if (sortType == 3) {
				// Walks result from its end so that prepending keeps the response order. With
				// result [A, B] on mPost [C], B is inserted first, then A, giving [A, B, C]. Posts
				// already present, matched by id, are replaced where they are.
				for (int i = result.size() - 1; i >= 0; i--) {
					int postId = getPostIndex(result.get(i).getId());
					if (postId == -1) {
						mPost.add(0, result.get(i));
					} else {
						mPost.set(postId, result.get(i));
					}
				}
				// A response of fewer than 10 posts puts the header back and returns sortType to 1
				// for the next refresh.
				if (result.size() >= 10) {
					// remove headerview
					if(android.os.Build.VERSION.SDK_INT>11){
						try {
							list.getRefreshableView().removeHeaderView(headerView);
						} catch (Exception e) {
							e.printStackTrace();
						}
						isAddedHeader = false;
					}
				} else {
					if (!isAddedHeader) {
						try {
							list.getRefreshableView().addHeaderView(headerView);
						} catch (Exception e) {
							e.printStackTrace();
						}
						isAddedHeader = true;
					}
					sortType = 1;
				}
				mAdapter.notifyDataSetChanged();
				list.onRefreshComplete();
				this.isJoined = isJoined;
				updateThreadInfo(this.threadInfo, this.isJoined);
				list.post(new Runnable() {
					@Override
					public void run() {
						Log.printLog(2, "TO 3");
						list.getRefreshableView().setSelection(result.size());
					}
				});
				if (mPost.size() > 0) {
					llNatalie.setVisibility(View.GONE);
				}
			}
		} else {
			this.isJoined = false;
		}
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			new GetNotificationNumber(this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "Test" });
		} else
			new GetNotificationNumber(this).execute();
	}

	/**
	 * Builds the notification adapter and UI inside the popup created in onClick. The popup is
	 * shown, anchored to the tapped view, when the list has entries. Both notify and parentView
	 * must already be set by a tap on the notification bar.
	 */
	public void callbackAfterGetNotificationList(
			ArrayList<Notification> notifyArrayList) {
		notificationAdapter = new NotificationAdapter(this, getResources()
				.getIdentifier("notification_list_item", "layout",
						getPackageName()), notifyArrayList);
		notifyUI = new NotificationUI(this, notify, notificationAdapter, 2);
		notifyUI.setView();
		if (notificationAdapter.getCount() > 0) {
			notify.showAsDropDown(parentView, 0, 0);
			llMainlayout.setVisibility(View.INVISIBLE);
			llTimelineFooter.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Updates the badge and the shared count. hasNotify is true only when the count rose since the
	 * previous call. If polling stopped while the screen is resumed, it is restarted here.
	 */
	public void callbackAfterGetNotificationNumber(int notifyNumber) {
		if (notifyNumber > 0) {
			llNumberNotifi.setVisibility(View.VISIBLE);
			txtNumberNotifi.setText(Integer.toString(notifyNumber));
			if (notifyNumber > previousNotifyNumber)
				hasNotify = true;
			else
				hasNotify = false;
		} else {
			hasNotify = false;
			llNumberNotifi.setVisibility(View.INVISIBLE);
		}
		this.previousNotifyNumber = notifyNumber;
		GlobalData.NOTIFICATION_NUMBER = notifyNumber;
		Log.printLog(2, "GET Callback 1!!");
		if(this.handler==null && isActivityResumed)
		{
			this.handler = new Handler();
			scheduleUpdate();			
		}
	
	}

	/**
	 * Posts a runnable that requests the notification count and then posts itself again. Counts
	 * are fetched every 20 seconds, the first after 20 seconds, until the handler's callbacks are
	 * removed. handler must not be null.
	 */
	public void scheduleUpdate() {
		Log.printLog(2, "GET NOTIFICATION SCHEDULE UPDATE");
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.printLog(2, "GET NOTIFICATION NUMBER");
				new GetNotificationNumber(ThreadTimeLineActivity.this).execute();
				handler.postDelayed(this, 20000L);
			}
		}, 20000L);

	}

	/**
	 * Parses a JSON array of server posts into Post objects and attaches a parent to replies and
	 * retweets. The first and last posts set GlobalData.TL_MAX_ID and TL_MIN_ID, the bounds later
	 * used by refresh and paging. A parse error stops the loop, and the posts parsed so far are
	 * returned.
	 */
	public ArrayList<Post> parserJson(String data) {
		ArrayList<Post> parseData = new ArrayList<Post>();

		try {
			JSONArray arrPosts = new JSONArray(data); // data -> JSONArray
			for (int i = 0; i < arrPosts.length(); i++) {
				JSONObject postsObject = arrPosts.getJSONObject(i);
				String postId = postsObject.getString("oid");
				JSONObject authorObject = postsObject.getJSONObject("author");
				JSONObject contentObject = postsObject.getJSONObject("content");
				Post post;

				// if the post is retweet/reply
				if (!postsObject.getString("parent_retweet").equals("")) {
					JSONObject parentPost = postsObject
							.getJSONObject("parent");
					// For a deleted parent no content object is read. It gets the localized
					// fg_post_deleted text and an empty image instead.
					if(parentPost.getBoolean("deleted")){
						JSONObject pAuthorObject = parentPost.getJSONObject("author");
						Post par = new Post(
								parentPost.getString("oid"),
								pAuthorObject.getString("oid"),
								pAuthorObject.getString("name"),
								pAuthorObject.getString("avatar"),
								parentPost.getInt("order"),
								getResources().getString(getResources().getIdentifier("fg_post_deleted", "string", getPackageName())),
								"", parentPost.getInt("number_like"),
								parentPost.getInt("number_dislike"),
								parentPost.getInt("total_reply"),
								parentPost.getInt("total_retweet"),
								parentPost.getInt("updated_at"),
								parentPost.getBoolean("is_liked"),
								parentPost.getBoolean("is_dislike"),
								parentPost.getString("parent_retweet"),
								parentPost.getInt("type"));
						post = new Post(postId, authorObject.getString("oid"),
								authorObject.getString("name"),
								authorObject.getString("avatar"),
								postsObject.getInt("order"),
								contentObject.getString("text"),
								contentObject.getString("image"),
								postsObject.getInt("number_like"),
								postsObject.getInt("number_dislike"),
								postsObject.getInt("total_reply"),
								postsObject.getInt("total_retweet"),
								postsObject.getInt("updated_at"),
								postsObject.getBoolean("is_liked"),
								postsObject.getBoolean("is_dislike"),
								postsObject.getString("parent_retweet"), par,
								postsObject.getInt("type"));
					}else{
						JSONObject pAuthorObject = parentPost.getJSONObject("author");
						JSONObject pContentObject = parentPost
								.getJSONObject("content");
						Post par = new Post(
								parentPost.getString("oid"),
								pAuthorObject.getString("oid"),
								pAuthorObject.getString("name"),
								pAuthorObject.getString("avatar"),
								parentPost.getInt("order"),
								pContentObject.getString("text"),
								pContentObject.getString("image"),
								parentPost.getInt("number_like"),
								parentPost.getInt("number_dislike"),
								parentPost.getInt("total_reply"),
								parentPost.getInt("total_retweet"),
								parentPost.getInt("updated_at"),
								parentPost.getBoolean("is_liked"),
								parentPost.getBoolean("is_dislike"),
								parentPost.getString("parent_retweet"),
								parentPost.getInt("type"));
						post = new Post(postId, authorObject.getString("oid"),
								authorObject.getString("name"),
								authorObject.getString("avatar"),
								postsObject.getInt("order"),
								contentObject.getString("text"),
								contentObject.getString("image"),
								postsObject.getInt("number_like"),
								postsObject.getInt("number_dislike"),
								postsObject.getInt("total_reply"),
								postsObject.getInt("total_retweet"),
								postsObject.getInt("updated_at"),
								postsObject.getBoolean("is_liked"),
								postsObject.getBoolean("is_dislike"),
								postsObject.getString("parent_retweet"), par,
								postsObject.getInt("type"));
					}
						
				} else {
					post = new Post(postId, authorObject.getString("oid"),
							authorObject.getString("name"),
							authorObject.getString("avatar"),
							postsObject.getInt("order"),
							contentObject.getString("text"),
							contentObject.getString("image"),
							postsObject.getInt("number_like"),
							postsObject.getInt("number_dislike"),
							postsObject.getInt("total_reply"),
							postsObject.getInt("total_retweet"),
							postsObject.getInt("updated_at"),
							postsObject.getBoolean("is_liked"),
							postsObject.getBoolean("is_dislike"),
							postsObject.getString("parent_retweet"),
							postsObject.getInt("type"));
				}

				parseData.add(post);
				// Three posts with oids a, b and c set TL_MAX_ID to a and TL_MIN_ID to c; a single
				// post sets both to its own oid.
				if (i == 0) {
					GlobalData.TL_MAX_ID = postsObject.getString("oid");
				}
				if (i == arrPosts.length() - 1) {
					GlobalData.TL_MIN_ID = postsObject.getString("oid");
				}
			}
			return parseData;
		} catch (Exception je) {
			je.printStackTrace();
		}
		return parseData;
	}

	/**
	 * Rebuilds mPost from the cache format written by cacheData and sets the paging bounds from
	 * the first and last stored ids. It applies either the join state alone or the full thread
	 * info, then starts loadMoreListItems for the posts after the stored range. No adapter is
	 * attached here.
	 */
	public void parserStoredData(JSONArray array, JSONObject object, boolean isJoined) {
		mPost = new ArrayList<Post>();
		int i = 0;
		try {
			for (; i < array.length(); i++) {
				JSONObject postObject = array.getJSONObject(i);
				Post post;
				if (!postObject.getString("parentRt").equals("")) {
					JSONObject parentObject = postObject.getJSONObject("parent");
					Post par = new Post(parentObject.getString("id"),
							parentObject.getString("authorId"),
							parentObject.getString("authorName"),
							parentObject.getString("authorAvatar"),
							parentObject.getInt("postPosition"),
							parentObject.getString("postContent"),
							parentObject.getString("postImg"),
							parentObject.getInt("totalLike"),
							parentObject.getInt("totalDislike"),
							parentObject.getInt("totalReply"),
							parentObject.getInt("totalRetweet"),
							parentObject.getInt("timeUpdate"),
							parentObject.getBoolean("isLiked"),
							parentObject.getBoolean("isDisliked"),
							parentObject.getString("parentRt"),
							parentObject.getInt("type"));
					post = new Post(postObject.getString("id"),
							postObject.getString("authorId"),
							postObject.getString("authorName"),
							postObject.getString("authorAvatar"),
							postObject.getInt("postPosition"),
							postObject.getString("postContent"),
							postObject.getString("postImg"),
							postObject.getInt("totalLike"),
							postObject.getInt("totalDislike"),
							postObject.getInt("totalReply"),
							postObject.getInt("totalRetweet"),
							postObject.getInt("timeUpdate"),
							postObject.getBoolean("isLiked"),
							postObject.getBoolean("isDisliked"),
							postObject.getString("parentRt"), par,
							postObject.getInt("type"));
				} else {
					post = new Post(postObject.getString("id"),
							postObject.getString("authorId"),
							postObject.getString("authorName"),
							postObject.getString("authorAvatar"),
							postObject.getInt("postPosition"),
							postObject.getString("postContent"),
							postObject.getString("postImg"),
							postObject.getInt("totalLike"),
							postObject.getInt("totalDislike"),
							postObject.getInt("totalReply"),
							postObject.getInt("totalRetweet"),
							postObject.getInt("timeUpdate"),
							postObject.getBoolean("isLiked"),
							postObject.getBoolean("isDisliked"),
							postObject.getString("parentRt"),
							postObject.getInt("type"));
				}
				mPost.add(post);
				if (i == 0) {
					GlobalData.TL_MAX_ID = postObject.getString("id");
				}
				if (i == array.length() - 1) {
					GlobalData.TL_MIN_ID = postObject.getString("id");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A new listener is created but not attached to the list here. returnRes passes it to the
		// adapter it builds.
		scrollListener = new SpeedScrollListener();
		// The cached timeline is shown without the thread header, which matches the one-row offset
		// that CURRENT_VIEW uses when isCurrent is true.
		if (isCurrent) {
			try {
				Log.printLog(2, "mPost size =  SINCE = " + String.valueOf(list.getRefreshableView()));
				list.getRefreshableView().removeHeaderView(headerView);
			} catch (Exception e) {
				Log.printLog(2, "Cannot Remove ");
				e.printStackTrace();
			}
			isAddedHeader = false;
		}
		if (object != null) {
			updateThreadInfo(object, isJoined);
		} else {
			this.isJoined = isJoined;
			if (this.isJoined) {
				rlTLJoin.setVisibility(View.GONE);
				llJoin.setVisibility(View.INVISIBLE);
			} else {
				rlTLJoin.setVisibility(View.VISIBLE);
				llJoin.setVisibility(View.VISIBLE);
			}
		}
		new Thread(null, loadMoreListItems).start();
	}

	/**
	 * Prefetches the next page into loadedMore on a background thread without touching the list,
	 * so the rows can be appended as soon as the last row appears. The query uses since=TL_MIN_ID,
	 * adding d=down for order 2 and for order 3 outside the cached timeline.
	 */
	private Runnable loadedFirst = new Runnable() {

		@Override
		public void run() {
			loadedMore = new ArrayList<Post>();
			String url = "", json = "";
			if (sortType == 1) {
				url = GlobalData.BASE_URL + "/api/v1/apps/"
						+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
						+ "/post/" + threadId + "/timeline/"+ "?h="+GlobalData.getAuthentication()+"&since="
						+ GlobalData.TL_MIN_ID;
				json = GlobalData.getDataFromServer(url, ThreadTimeLineActivity.this);
			} else if (sortType == 2) {
				url = GlobalData.BASE_URL + "/api/v1/apps/"
						+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
						+ "/post/" + threadId + "/timeline/"+ "?h="+GlobalData.getAuthentication()+"&since="
						+ GlobalData.TL_MIN_ID + "&d=down";
				json = GlobalData.getDataFromServer(url, ThreadTimeLineActivity.this);
			} else if (sortType == 3) {
				if (isCurrent) {
					url = GlobalData.BASE_URL + "/api/v1/apps/"
							+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
							+ "/post/" + threadId + "/timeline/"+ "?h="+GlobalData.getAuthentication()+"&since="
							+ GlobalData.TL_MIN_ID;
					json = GlobalData.getDataFromServer(url ,ThreadTimeLineActivity.this);
				} else {
					url = GlobalData.BASE_URL + "/api/v1/apps/"
							+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
							+ "/post/" + threadId + "/timeline/"+ "?h="+GlobalData.getAuthentication()+"&since="
							+ GlobalData.TL_MIN_ID + "&d=down";
					json = GlobalData.getDataFromServer(url,ThreadTimeLineActivity.this);
				}
			}
			Log.printLog(2, "Loaded first : " + json);

			try {
				JSONObject data = new JSONObject(json);
				// The posts sit under data. getString gives its text form, which is then parsed as
				// an array.
				JSONArray posts = new JSONArray(data.getString("data"));

				for (int i = 0; i < posts.length(); i++) {
					JSONObject obj = posts.getJSONObject(i);
					JSONObject author = obj.getJSONObject("author");
					JSONObject content = obj.getJSONObject("content");
					Post post;
					Post servePost = null;

					if (!obj.getString("parent_retweet").equals("")) {
						JSONObject serverPost = obj.getJSONObject("parent");
						if(serverPost.getBoolean("deleted")){
							JSONObject sAuthor = serverPost.getJSONObject("author");
							servePost = new Post(
									serverPost.getString("oid"),
									sAuthor.getString("oid"),
									sAuthor.getString("name"),
									sAuthor.getString("avatar"),
									serverPost.getInt("order"),
									getResources().getString(getResources().getIdentifier("fg_post_deleted", "string", getPackageName())),
									"", serverPost.getInt("number_like"),
									serverPost.getInt("number_dislike"),
									serverPost.getInt("total_reply"),
									serverPost.getInt("total_retweet"),
									serverPost.getInt("updated_at"),
									serverPost.getBoolean("is_liked"),
									serverPost.getBoolean("is_dislike"),
									serverPost.getString("parent_retweet"),
									serverPost.getInt("type"));
							post = new Post(obj.getString("oid"), author.getString("oid"),
									author.getString("name"),
									author.getString("avatar"), obj.getInt("order"),
									content.getString("text"),
									content.getString("image"),
									obj.getInt("number_like"),
									obj.getInt("number_dislike"),
									obj.getInt("total_reply"),
									obj.getInt("total_retweet"),
									obj.getInt("updated_at"),
									obj.getBoolean("is_liked"),
									obj.getBoolean("is_dislike"),
									obj.getString("parent_retweet"), servePost,
									obj.getInt("type"));
						}else{
							JSONObject sAuthor = serverPost
									.getJSONObject("author");
							JSONObject sContent = serverPost
									.getJSONObject("content");
							servePost = new Post(serverPost.getString("oid"),
									sAuthor.getString("oid"),
									sAuthor.getString("name"),
									sAuthor.getString("avatar"),
									serverPost.getInt("order"),
									sContent.getString("text"),
									sContent.getString("image"),
									serverPost.getInt("number_like"),
									serverPost.getInt("number_dislike"),
									serverPost.getInt("total_reply"),
									serverPost.getInt("total_retweet"),
									serverPost.getInt("updated_at"),
									serverPost.getBoolean("is_liked"),
									serverPost.getBoolean("is_dislike"),
									serverPost.getString("parent_retweet"),
									serverPost.getInt("type"));
							post = new Post(obj.getString("oid"), author.getString("oid"),
									author.getString("name"),
									author.getString("avatar"), obj.getInt("order"),
									content.getString("text"),
									content.getString("image"),
									obj.getInt("number_like"),
									obj.getInt("number_dislike"),
									obj.getInt("total_reply"),
									obj.getInt("total_retweet"),
									obj.getInt("updated_at"),
									obj.getBoolean("is_liked"),
									obj.getBoolean("is_dislike"),
									obj.getString("parent_retweet"), servePost,
									obj.getInt("type"));
						}
						
					} else {
						post = new Post(obj.getString("oid"), author.getString("oid"),
								author.getString("name"),
								author.getString("avatar"), obj.getInt("order"),
								content.getString("text"),
								content.getString("image"),
								obj.getInt("number_like"),
								obj.getInt("number_dislike"),
								obj.getInt("total_reply"),
								obj.getInt("total_retweet"),
								obj.getInt("updated_at"),
								obj.getBoolean("is_liked"),
								obj.getBoolean("is_dislike"),
								obj.getString("parent_retweet"), obj.getInt("type"));
					}

					// Posts already in mPost are updated where they are rather than added again,
					// so overlapping pages add no duplicate rows. Only unseen posts are queued.
					int postId = getPostIndex(obj.getString("oid"));
					if (postId == -1) {
						loadedMore.add(post);
					} else {
						Post p = mPost.get(postId);
						p.setAuthorId(author.getString("oid"));
						p.setAuthorName(author.getString("name"));
						p.setAuthorAvatar(author.getString("avatar"));
						p.setPostPosition(obj.getInt("order"));
						p.setPostContent(content.getString("text"));
						p.setPostImg(content.getString("image"));
						p.setTotalLike(obj.getInt("number_like"));
						p.setTotalDislike(obj.getInt("number_dislike"));
						p.setTotalReply(obj.getInt("total_reply"));
						p.setTotalRetweet(obj.getInt("total_retweet"));
						p.setTimeUpdate(obj.getInt("updated_at"));
						p.setLiked(obj.getBoolean("is_liked"));
						p.setDisliked(obj.getBoolean("is_dislike"));
						p.setParentRt(obj.getString("parent_retweet"));
						if (servePost != null)
							p.setParentPost(servePost);
					}
					// TL_MIN_ID moves to the last post of each page, so the next fetch carries on
					// after it.
					if (i == posts.length() - 1) {
						GlobalData.TL_MIN_ID = obj.getString("oid");
					}
				} // end for loop
				// An empty page clears autoLoad, so the prefetch can fire again later; a failure
				// clears it too.
				if (loadedMore.size() == 0) {
					autoLoad = false;
				}
			} catch (Exception e) {
				autoLoad = false;
				e.printStackTrace();
			}

		}
	};

	/**
	 * Runs on the UI thread. It appends the prefetched posts, resets the paging flags and ends any
	 * refresh animation.
	 */
	private Runnable addloadedData = new Runnable() {

		@Override
		public void run() {
			Log.printLog(2, "loadedMore size = " + loadedMore.size());
			if (loadedMore != null && loadedMore.size() > 0) {
				for (int i = 0; i < loadedMore.size(); i++) {
					mPost.add(loadedMore.get(i));
				}
			}
			loadedMore.clear();
			autoLoad = false;
			downable = true;
			loadmoreable = false;
			mAdapter.notifyDataSetChanged();
			list.onRefreshComplete();
		}
	};

	/**
	 * Linear search that returns the index of the first post with this id, or -1 when the id is
	 * absent or mPost is null.
	 */
	private int getPostIndex(String postId) {
		if (mPost != null) {
			for (int i = 0; i < mPost.size(); i++) {
				if (mPost.get(i).getId().equals(postId)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Set when a new post or reply rebuilds the list; onScroll reads it and clears it.
	 */
	private boolean scrollNewPost = false;
	/**
	 * Fetches the page after TL_MIN_ID on a background thread. Known posts are updated in place
	 * and new ones collected in more, then the work passes to returnRes on the UI thread unless
	 * GlobalData reports maintenance or a lost connection. On a parse or network failure the
	 * paging flags are reset so that loading can be tried again.
	 */
	private Runnable loadMoreListItems = new Runnable() {

		@Override
		public void run() {
			more = new ArrayList<Post>();
			String url = "", json = "";
			Log.printLog(2,"MIN_ID = "+ GlobalData.TL_MIN_ID);
			if (sortType == 1) {
				url = GlobalData.BASE_URL + "/api/v1/apps/"
						+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
						+ "/post/" + threadId + "/timeline/"+ "?h="+GlobalData.getAuthentication()+"&since="
						+ GlobalData.TL_MIN_ID;
				json = GlobalData.getDataFromServer(url,ThreadTimeLineActivity.this);
			} else if (sortType == 2) {
				url = GlobalData.BASE_URL + "/api/v1/apps/"
						+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
						+ "/post/" + threadId + "/timeline/"+ "?h="+GlobalData.getAuthentication()+"&since="
						+ GlobalData.TL_MIN_ID + "&d=down";
				json = GlobalData.getDataFromServer(url, ThreadTimeLineActivity.this);
			} else if (sortType == 3) {
				if (isCurrent) {
					url = GlobalData.BASE_URL + "/api/v1/apps/"
							+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
							+ "/post/" + threadId + "/timeline/"+ "?h="+GlobalData.getAuthentication()+"&since="
							+ GlobalData.TL_MIN_ID;
					json = GlobalData.getDataFromServer(url,ThreadTimeLineActivity.this);
				} else {
					url = GlobalData.BASE_URL + "/api/v1/apps/"
							+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
							+ "/post/" + threadId + "/timeline/"+ "?h="+GlobalData.getAuthentication()+"&since="
							+ GlobalData.TL_MIN_ID + "&d=down";
					json = GlobalData.getDataFromServer(url, ThreadTimeLineActivity.this);
				}
			}
			Log.printLog(2, "Loadmore :" + json);
			try {
				JSONObject data = new JSONObject(json);
				JSONArray posts = new JSONArray(data.getString("data"));
				Log.printLog(2, "Loadmore size :" + posts.length());
				for (int i = 0; i < posts.length(); i++) {
					JSONObject obj = posts.getJSONObject(i);
					Log.printLog(2, "OBJ " + i + " :" + obj);
					JSONObject author = obj.getJSONObject("author");
					JSONObject content = obj.getJSONObject("content");
					Post p;
					Post servePost = null;
					if (!obj.getString("parent_retweet").equals("")) {
						JSONObject serverPost = obj.getJSONObject("parent");
						if(serverPost.getBoolean("deleted")){
							JSONObject sAuthor = serverPost.getJSONObject("author");
							 servePost = new Post(
									serverPost.getString("oid"),
									sAuthor.getString("oid"),
									sAuthor.getString("name"),
									sAuthor.getString("avatar"),
									serverPost.getInt("order"),
									getResources().getString(getResources().getIdentifier("fg_post_deleted", "string", getPackageName())),
									"", serverPost.getInt("number_like"),
									serverPost.getInt("number_dislike"),
									serverPost.getInt("total_reply"),
									serverPost.getInt("total_retweet"),
									serverPost.getInt("updated_at"),
									serverPost.getBoolean("is_liked"),
									serverPost.getBoolean("is_dislike"),
									serverPost.getString("parent_retweet"),
									serverPost.getInt("type"));
							 p = new Post(obj.getString("oid"),
									author.getString("oid"),
									author.getString("name"),
									author.getString("avatar"),
									obj.getInt("order"),
									content.getString("text"),
									content.getString("image"),
									obj.getInt("number_like"),
									obj.getInt("number_dislike"),
									obj.getInt("total_reply"),
									obj.getInt("total_retweet"),
									obj.getInt("updated_at"),
									obj.getBoolean("is_liked"),
									obj.getBoolean("is_dislike"),
									obj.getString("parent_retweet"),
									servePost, obj.getInt("type"));
						}else{
							JSONObject sAuthor = serverPost.getJSONObject("author");
							 JSONObject sContent = serverPost.getJSONObject("content");
							 servePost = new Post(
									serverPost.getString("oid"),
									sAuthor.getString("oid"),
									sAuthor.getString("name"),
									sAuthor.getString("avatar"),
									serverPost.getInt("order"),
									sContent.getString("text"),
									sContent.getString("image"),
									serverPost.getInt("number_like"),
									serverPost.getInt("number_dislike"),
									serverPost.getInt("total_reply"),
									serverPost.getInt("total_retweet"),
									serverPost.getInt("updated_at"),
									serverPost.getBoolean("is_liked"),
									serverPost.getBoolean("is_dislike"),
									serverPost.getString("parent_retweet"),
									serverPost.getInt("type"));
							 p = new Post(obj.getString("oid"),
									author.getString("oid"),
									author.getString("name"),
									author.getString("avatar"),
									obj.getInt("order"),
									content.getString("text"),
									content.getString("image"),
									obj.getInt("number_like"),
									obj.getInt("number_dislike"),
									obj.getInt("total_reply"),
									obj.getInt("total_retweet"),
									obj.getInt("updated_at"),
									obj.getBoolean("is_liked"),
									obj.getBoolean("is_dislike"),
									obj.getString("parent_retweet"),
									servePost, obj.getInt("type"));
						}
						
					} else {
						p = new Post(obj.getString("oid"), author.getString("oid"),
								author.getString("name"),
								author.getString("avatar"), obj.getInt("order"),
								content.getString("text"),
								content.getString("image"),
								obj.getInt("number_like"),
								obj.getInt("number_dislike"),
								obj.getInt("total_reply"),
								obj.getInt("total_retweet"),
								obj.getInt("updated_at"),
								obj.getBoolean("is_liked"),
								obj.getBoolean("is_dislike"),
								obj.getString("parent_retweet"), obj.getInt("type"));
					}

					int postId = getPostIndex(obj.getString("oid"));
					if (postId == -1) {
						more.add(p);
					} else {
						Post origin = mPost.get(postId);
						origin.setAuthorId(author.getString("oid"));
						origin.setAuthorName(author.getString("name"));
						origin.setAuthorAvatar(author.getString("avatar"));
						origin.setPostPosition(obj.getInt("order"));
						origin.setPostContent(content.getString("text"));
						origin.setPostImg(content.getString("image"));
						origin.setTotalLike(obj.getInt("number_like"));
						origin.setTotalDislike(obj.getInt("number_dislike"));
						origin.setTotalReply(obj.getInt("total_reply"));
						origin.setTotalRetweet(obj.getInt("total_retweet"));
						origin.setTimeUpdate(obj.getInt("updated_at"));
						origin.setLiked(obj.getBoolean("is_liked"));
						origin.setDisliked(obj.getBoolean("is_dislike"));
						origin.setParentRt(obj.getString("parent_retweet"));
						if (servePost != null)
							origin.setParentPost(servePost);
					}
					if (i == posts.length() - 1) {
						GlobalData.TL_MIN_ID = obj.getString("oid");
					}
				}

				if (!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION)
					runOnUiThread(returnRes);
			} catch (Exception e) {
				loadmoreable = false;
				downable = true;
				autoLoad = false;
				e.printStackTrace();
			}

		}
	};

	/**
	 * Appends the fetched page on the UI thread. For a cache restore it also attaches an adapter
	 * built on the full list, and scrolls once to the stored current post.
	 */
	private Runnable returnRes = new Runnable() {

		@Override
		public void run() {
			if (more != null && more.size() > 0) {
				for (int i = 0; i < more.size(); i++) {
					mPost.add(more.get(i));
				}
			}
			more.clear();

			if (isCurrent && scrolltoEnd) {
				// change adapter
				Log.printLog(2, "Return res");
				mAdapter = new ThreadTimelineAdapter(getBaseContext(),
						getResources().getIdentifier("fg_timeline_item_layout",
								"layout", getPackageName()), mPost, isJoined,
						ThreadTimeLineActivity.this, scrollListener,
						currentPostPosition);
				list.setAdapter(mAdapter);
			}
			progress.setVisibility(View.INVISIBLE);
			loadmoreable = false;
			downable = true;
			mAdapter.notifyDataSetChanged();

			if (scrolltoEnd) {
				if (scrolltoEnd) {
					scrolltoEnd = false;
					// The loop keeps the last match. If the stored id is missing, currentPos keeps
					// its earlier value, which is 0 on first use.
					for (int i = 0; i < mPost.size(); i++) {
						if (mPost.get(i).getId().equals(currentPostionId)) {
							currentPos = i;
						}
					}
					Log.printLog(2, "GO TO " + currentPos + "|"
							+ mPost.get(currentPos).getPostContent());
					list.post(new Runnable() {
						@Override
						public void run() {
								Log.printLog(2, "TO 1");
							// The selection is the post's index plus one row.
							list.getRefreshableView().setSelection(currentPos + 1);

						}
					});
				}
			}
		}
	};

	/**
	 * Scrolls to the post whose postPosition equals pos, offset by the header rows. With positions
	 * 40 to 49 loaded, pos 45 selects index 5, pos 30 goes to the top and pos 60 moves nothing.
	 * mPost must not be empty when nothing matches.
	 */
	public void scrollListview(int pos) {
		int index = 0;
		boolean isGoto = false;
		for (int i = 0; i < mPost.size(); i++) {
			if (mPost.get(i).getPostPosition() == pos) {
				isGoto = true;
				index = i;
				break;
			}
		}
		final int moveTo = index;

		if (!isGoto) {
			if (pos <= mPost.get(0).getPostPosition()) {
				// list.post queues the selection behind pending UI work, so it runs against the
				// adapter that is current by then.
				list.post(new Runnable() {
					@Override
					public void run() {
						list.getRefreshableView().setSelection(
								moveTo + list.getRefreshableView().getHeaderViewsCount());
					}
				});
			}
		} else {
			list.post(new Runnable() {
				@Override
				public void run() {
					list.getRefreshableView().setSelection(
							moveTo + list.getRefreshableView().getHeaderViewsCount());
				}
			});
		}
	}

	/**
	 * Tells the user they must join first. OK sends the join request directly, and its result
	 * arrives in callbacAfterJoinGroup.
	 */
	public void showDialogError() {
		AlertDialog.Builder builder;
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			builder = new AlertDialog.Builder(
					new ContextThemeWrapper(this,
							android.R.style.Theme_Holo_Light));
		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setTitle(getResources().getIdentifier("fg_join_group_message",
				"string", this.getPackageName()));
		builder.setMessage(getResources().getIdentifier("fg_dont_join_error",
				"string", this.getPackageName()));
		builder.setPositiveButton(
				this.getResources().getString(
						getResources().getIdentifier("fg_btnOK", "string",
								this.getPackageName())),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						if (android.os.Build.VERSION.SDK_INT >= 11) {
							new JoinThread(ThreadTimeLineActivity.this,GlobalData.BASE_URL + "/api/v1/apps/"
									+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
									+ "/group/"+ threadId + "/join/?h="+GlobalData.getAuthentication())
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[] { "Test" });
						}else{
							new JoinThread(ThreadTimeLineActivity.this,GlobalData.BASE_URL + "/api/v1/apps/"
									+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
									+ "/group/"+ threadId + "/join/?h="+GlobalData.getAuthentication())
							.execute();
						}
					}
				});

		builder.setNegativeButton(
				this.getResources().getString(
						getResources().getIdentifier("fg_btnCancel", "string",
								this.getPackageName())),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	// update join relative layout
	public void callbacAfterJoinGroup(boolean result) {
		// On success the join bar is hidden, the member count goes up by one, and updateJoinList
		// is set for the result intent. A failed join changes nothing.
		if (result) { // join group success
			isJoined = true;
			rlTLJoin.setVisibility(View.GONE);
			llJoin.setVisibility(View.INVISIBLE);
			totalMember++;
			txtTotalMember.setText(totalMember+"");
			updateJoinList = true;
		}
	}

	/**
	 * On success the post is removed locally, totalPost goes down, and llNatalie appears when the
	 * adapter becomes empty. A failed delete changes nothing.
	 */
	public void callbackAfterDeletePost(boolean result, String postId) {
		if (result) {
			totalPost--;
			Toast.makeText(
					this,
					getResources().getIdentifier("fg_delete_post_success",
							"string", getPackageName()), 1000).show();
			for (int i = 0; i < mPost.size(); i++) {
				if (mPost.get(i).getId().equals(postId)) {
					mPost.remove(i);
				}
			}
			mAdapter.notifyDataSetChanged();
			if (mAdapter.getCount() == 0) {
				llNatalie.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void callbackAfterReportPost(boolean result) {
		if (result) {
			Toast.makeText(
					this,
					getResources().getIdentifier("fg_report_post_success",
							"string", getPackageName()), 1000).show();
		}
	}

	/**
	 * Applies a like toggle for postId directly to the given row's views, without going through
	 * the adapter. Status 1 likes and 0 unlikes, keeping the count at 0 or above; other values
	 * only rewrite the label. An unknown id changes nothing.
	 */
	public void callbackAfterLikePost(String postId, int status,
			ThreadTimelineAdapter.TimeLineViewHolder holder) {
		int index = getPostIndex(postId);
		String likeText = getResources().getString(
				getResources().getIdentifier("fg_like_text", "string",
						getPackageName()));
		String text = "";
		if (index != -1) {
			if (status == 1) {
				mPost.get(index).setLiked(true);
				mPost.get(index).totalLike++;
				holder.imgLikeThread.setImageResource(getResources()
						.getIdentifier("fg_thread_1st_like_button_active",
								"drawable", getPackageName()));
			} else if (status == 0) {
				mPost.get(index).setLiked(false);
				if (mPost.get(index).totalLike > 0) {
					mPost.get(index).totalLike--;
				}
				holder.imgLikeThread.setImageResource(getResources()
						.getIdentifier("fg_like_btn_style", "drawable",
								getPackageName()));
			}
			// fg_like_text contains a {X0} placeholder that is replaced by the count. In English a
			// count of 1 turns likes into like, and a count of 0 hides the label.
			text = likeText.replace("{X0}",
					Integer.toString(mPost.get(index).totalLike));
			if (mPost.get(index).totalLike == 0) {
				holder.txtTotalLike.setVisibility(View.GONE);
			} else {
				holder.txtTotalLike.setVisibility(View.VISIBLE);
				if (mPost.get(index).totalLike == 1
						&& GlobalData.LANGUAGE.equals("en")) {
					text = text.replace("likes", "like");
				}
				holder.txtTotalLike.setText(text);
			}
		}
	}
	
	/**
	 * Updates the dislike state on every post with this id, keeping counts at 0 or above, then
	 * redraws through the adapter.
	 */
	public void callbackAfterDisLikePost(String postId, int status) {
		for (int i = 0; i < mPost.size(); i++) {
			if (mPost.get(i).getId().equals(postId)) {
				if (status == 1) {
					mPost.get(i).setDisliked(true);
					mPost.get(i).totalDislike++;
				} else if (status == 0) {
					mPost.get(i).setDisliked(false);
					if (mPost.get(i).totalDislike > 0)
						mPost.get(i).totalDislike--;
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Uses the given bitmap as the list background. Any exception is printed and the background
	 * stays as it was.
	 */
	public void callbackAfterGetBackground(Bitmap bitmap) {
		try {
			Drawable out = new BitmapDrawable(bitmap);
			list.setBackgroundDrawable(out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Thread dislike result: status 0 removes the dislike with the count kept at 0 or above, 1
	 * adds it, and other values are ignored. Only fields change, and they leave through the result
	 * intent.
	 */
	public void callbackAfterDislikeThread(int status) {
		switch (status) {
		case 0:{
			isDislike = false;
			if (totalDislike > 0)
				totalDislike--;
			break;
		}
		case 1:{
			isDislike = true;
			totalDislike++;
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Thread like result, handled the same way as the dislike result; the values reach the caller
	 * through the result intent.
	 */
	public void callbackAfterLikeThread(int status) {
		switch (status) {
		case 0:{
			isLike = false;
			if (totalLike > 0)
				totalLike--;
			break;
		}
		case 1:{
			isLike = true;
			totalLike++;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Runs the three-step overlay. Each tap on llTutorial shows the next panel, and the tap on the
	 * third hides the overlay and saves tutorial02, so updateThreadInfo stops calling this.
	 * Nothing happens when tutorialStep is above 0, as after a restore in the middle of the
	 * tutorial.
	 */
	public void showTutorial() {
		if (tutorialStep <= 0) {
			llTutorial.setVisibility(View.VISIBLE);
			final LinearLayout llTutorial1 = (LinearLayout) findViewById(getResources()
					.getIdentifier("llTutorial1", "id", getPackageName()));
			final LinearLayout llTutorial2 = (LinearLayout) findViewById(getResources()
					.getIdentifier("llTutorial2", "id", getPackageName()));
			final LinearLayout llTutorial3 = (LinearLayout) findViewById(getResources()
					.getIdentifier("llTutorial3", "id", getPackageName()));
			llTutorial1.setVisibility(View.VISIBLE);
			llTutorial2.setVisibility(View.INVISIBLE);
			llTutorial3.setVisibility(View.INVISIBLE);
			llTutorial.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// At step 2 the counter no longer rises, so further taps just repeat the hide
					// and the save.
					if (tutorialStep == 0) {
						tutorialStep++;
						llTutorial1.setVisibility(View.INVISIBLE);
						llTutorial2.setVisibility(View.VISIBLE);
						llTutorial3.setVisibility(View.INVISIBLE);
					} else if (tutorialStep == 1) {
						tutorialStep++;
						llTutorial1.setVisibility(View.INVISIBLE);
						llTutorial2.setVisibility(View.INVISIBLE);
						llTutorial3.setVisibility(View.VISIBLE);
					} else if (tutorialStep == 2) {
						llTimeLineMain.setVisibility(View.VISIBLE);
						llTutorial.setVisibility(View.INVISIBLE);
						getBaseContext()
								.getSharedPreferences(
										GlobalData.TUTORIAL_KEY,
										Context.MODE_PRIVATE)
								.edit()
								.putBoolean("tutorial02", true)
								.commit();
					}
				}
			});
		}
	}

}
