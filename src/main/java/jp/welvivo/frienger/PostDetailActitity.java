/*
 * Shows one post and its replies: the post sits in a list header, the replies are list rows, and a
 * composer at the bottom sends a reply with an optional image. onCreate fills the post fields from
 * a saved state bundle or from intent extras, builds the views with initializeGUI, then starts
 * GetPostInfo. Its callbackAfterGetPostInfo redraws the header and starts GetPostDetail, and
 * callbackAfterGetPostDetail installs the replies in a new adapter. Scrolling to the last row
 * fetches further pages on a worker thread, using the process-wide GlobalData.POST_DETAIL_MIN_ID
 * offset. Like, dislike, delete, report, join and reply results arrive through the public callback
 * methods.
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
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pulltorefresh.library.PullToRefreshBase;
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
import com.nostra13.universalimageloader.core.display.RoundedVignetteBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

import jp.welvivo.frienger.adapter.PostDetailAdapter;
import jp.welvivo.frienger.baseclass.Notification;
import jp.welvivo.frienger.baseclass.Post;
import jp.welvivo.frienger.connect.DeletePost;
import jp.welvivo.frienger.connect.GetPostDetail;
import jp.welvivo.frienger.connect.GetPostInfo;
import jp.welvivo.frienger.connect.JoinThread;
import jp.welvivo.frienger.connect.LikeOrDislike;
import jp.welvivo.frienger.connect.NewReply;
import jp.welvivo.frienger.connect.ReportPost;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views, layouts, strings and drawables are all found by name through Resources.getIdentifier, not
 * through generated R constants. Renaming a resource therefore breaks its lookup at run time, not
 * at build time, because getIdentifier returns 0 for a name it can't find.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("ShowToast")
public class PostDetailActitity extends Activity implements OnClickListener {

	// views
	public  PullToRefreshListView list;
	/**
	 * Built over mReply. callbackAfterGetPostDetail replaces both the list and this adapter
	 * together, so code that keeps a reference to an older adapter stops seeing new rows.
	 */
	public PostDetailAdapter mAdapter;
	/**
	 * llLikeCount holds the like-count text and is hidden when the count is zero. llMoreAction
	 * opens the delete or report popup.
	 */
	LinearLayout llMoreAction, llLikeCount;
	/**
	 * Container for the retweeted-post box. callbackAfterGetPostInfo fills it or hides it.
	 */
	LinearLayout llParentPost;
	PopupWindow actionMore;
	public TextView txtPostTitle;
	TextView txtPostDetailTitle, txtTimeUpdate, txtLikeCount;
	/**
	 * All of these except imgCamera live in headerView. imgCamera sits in the composer and also
	 * shows the preview of a chosen image.
	 */
	ImageView btnLike, imgAvatar, btnRetweet, btnReply,
			imgCamera;
	public TextView txtPostContent;
	ImageView imgPost;
	Button btnSend;
	EditText edtPostContent;
	TextView txtCharacterLeft;
	ProgressBar progress;

	// data
	public  ArrayList<Post> mReply;
	/**
	 * threadId is used in the join URL, sent to the reply and retweet screens, and used as the
	 * SharedPreferences key that is reset after a reply. threadTitle is appended to the header
	 * title once the post info arrives.
	 */
	public String threadId, threadTitle;
	int timeUpdate, postTotalLike, postTotalDislike, postTotalReply,
			postPosition, postTotalTweet;
	/**
	 * Raw parent_retweet value from the last post-info response. An empty string hides the
	 * retweeted-post box.
	 */
	String parentRetweet = "";
	/**
	 * Header post fields. They come from intent extras, from saved state or from the post-info
	 * response, and onSaveInstanceState writes them back so they survive re-creation.
	 */
	String postId, postAuthorId, postAuthorName, postContent, postImg,
				postAuthorAvatar, postParentRT;
	/**
	 * Parent object of the last post-info response. It is read only while the retweeted-post box
	 * is being filled.
	 */
	JSONObject parent = null;
	/**
	 * The header post as a Post object. It is passed to the retweet screen and stored in the saved
	 * state bundle.
	 */
	Post parentPost;
	/**
	 * Both are inflated and added to the inner ListView once, in initializeGUI. headerView carries
	 * the post's own views.
	 */
	View headerView, footerView;
	/**
	 * isJoined decides whether replying, retweeting and typing are allowed. isLiked picks the like
	 * button image.
	 */
	public boolean isJoined, isLiked, isDisliked;
	/**
	 * Set only when the launching intent carried exactly one extra. In that case nothing is drawn
	 * until the post info arrives.
	 */
	private boolean fromNotification;
	/**
	 * characterLeft passes the remaining count from onTextChanged to afterTextChanged. It is
	 * counted down from 1000.
	 */
	int initLength = 0, length = 0, characterLeft = 0;

	
	/**
	 * Event label sent through GlobalData.trackUserBehavior each time a further page of replies is
	 * requested.
	 */
	private final String loadMorePost="Load more posts in PostDetail";
	
	// more
	ArrayList<Post> more;
	/**
	 * Set on the UI thread before a page load and cleared when the load ends. It is volatile
	 * because the worker thread clears it directly on one path.
	 */
	private volatile boolean isLoadingMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both are process-wide. GlobalData.application ends up pointing at whichever screen was
		// created most recently, and onStop clears isRunning again.
		GlobalData.isRunning = true;
		// A window feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		GlobalData.application = this;
		// The layout is resolved by name, like every other resource on this screen.
		setContentView(getApplication().getResources().getIdentifier(
				"fg_post_detail_layout", "layout",
				getApplication().getPackageName()));
		// Keeps the keyboard closed on entry, even though the reply box is on screen.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Holds the unsent reply text restored from saved state. It stays empty on a fresh start.
		String txtReply = "";
		// A non-null bundle means the screen is being re-created. The fields come back from the
		// keys written in onSaveInstanceState, and some of those keys differ from the intent keys
		// read below.
		if (savedInstanceState != null) {
			// A failure part way through leaves the later fields at their defaults. The rest of
			// onCreate still runs with them.
			try {
				postId = savedInstanceState.getString("postId");
				postPosition = savedInstanceState.getInt("postPosition");
				postAuthorId = savedInstanceState.getString("postAuthorId");
				postAuthorAvatar = savedInstanceState
						.getString("postAuthorAvatar");
				postAuthorName = savedInstanceState.getString("postAuthorName");
				timeUpdate = savedInstanceState.getInt("timeUpdate");
				postContent = savedInstanceState.getString("postContent");
				postImg = savedInstanceState.getString("postImg");
				postTotalLike = savedInstanceState.getInt("postTotalLike");
				postTotalDislike = savedInstanceState.getInt("postTotalDislike");
				postTotalReply = savedInstanceState.getInt("postTotalReply");
				postTotalTweet = savedInstanceState.getInt("postTotalTweet");
				isJoined = savedInstanceState.getBoolean("isJoined");
				isLiked = savedInstanceState.getBoolean("isLiked");
				isDisliked = savedInstanceState.getBoolean("isDisliked");
				threadTitle = savedInstanceState.getString("threadTitle");
				threadId = savedInstanceState.getString("threadId");
				postParentRT = savedInstanceState.getString("postParentRT");
				// The page offset and the chosen image path live in GlobalData. They are restored
				// here so paging and the pending image carry on after the process was recreated.
				GlobalData.POST_DETAIL_MIN_ID = savedInstanceState
						.getInt("POST_DETAIL_MIN_ID");
				GlobalData.IMAGE_PATH_CAMERA = savedInstanceState
						.getString("IMAGE_PATH_CAMERA");

				txtReply = savedInstanceState.getString("edtContent");
				// Restoring the loaded replies lets the list show them at once, before the refetch
				// below completes.
				mReply = savedInstanceState
						.getParcelableArrayList("mReply");
				parentPost = savedInstanceState.getParcelable("parentPost");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Runs only on the restore path, before the image loader is configured.
			GlobalData.getDataInLowMemoryMode(PostDetailActitity.this);

			// Cache folder under external storage. mkdirs does nothing when the folders already
			// exist.
			String filePath = Environment.getExternalStorageDirectory()
					.toString();
			File file = new File(filePath + "/Frienger" + "/IMGCache");
			file.mkdirs();
			// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves bitmap
			// memory. The same default image covers both failed loads and empty URIs.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisk(true).cacheInMemory(true)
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

			// Uses three loader threads, an unlimited disk cache in the folder above and a
			// weak-reference memory cache. Images written to the disk cache are capped at 960 by
			// 960 pixels.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					PostDetailActitity.this).threadPoolSize(3)
					.diskCache(new UnlimitedDiscCache(file))
					.diskCacheExtraOptions(960, 960, null).memoryCache(
							new WeakMemoryCache())
					.defaultDisplayImageOptions(options).build();

			// init runs only if no other screen has configured the singleton yet. When it is
			// already set up, this config is discarded.
			if (!ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().init(config);
			}
			// Must run before any view field below is used, because every view reference stays
			// null until it runs.
			initializeGUI();

			edtPostContent.setText(txtReply);
			// The counter is 1000 minus the restored text length. For example, 40 restored
			// characters show 960.
			txtCharacterLeft.setText(Integer
					.toString(1000 - edtPostContent.getText().toString()
							.length()));
			txtPostDetailTitle.setText(postAuthorName);
			// The title is the position, a dot and the author name. Position 12 gives "12."
			// followed by the name. callbackAfterGetPostInfo later appends the thread title.
			txtPostTitle.setText(postPosition + "." + postAuthorName);

			// Avatar options add a vignette with corner radius 10 and fall back to the small user
			// icon. The post image options below fall back to a media placeholder.
			DisplayImageOptions options_roundness = new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY)
					.showImageOnFail(
							getResources().getIdentifier(
									"fg_default_user_icon_s", "drawable",
									getPackageName()))
					.showImageForEmptyUri(
							getResources().getIdentifier(
									"fg_default_user_icon_s", "drawable",
									getPackageName()))
					.displayer(new RoundedVignetteBitmapDisplayer(10, 10))
					.build();
			DisplayImageOptions options_square = new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY)
					.showImageOnFail(
							getResources().getIdentifier(
									"fg_chat_bg_media_00", "drawable",
									getPackageName()))
					.showImageForEmptyUri(
							getResources().getIdentifier(
									"fg_chat_bg_media_00", "drawable",
									getPackageName()))
					.build();

			ImageLoader.getInstance().displayImage(postAuthorAvatar,
					imgAvatar, options_roundness);
			// Restored content may be null if state was saved before the post info arrived, so
			// drawing is skipped in that case.
			if (postContent != null)
				displayTextReply(txtPostContent, postContent);
			// updated_at is an int that GlobalData.getStandardTime turns into display text.
			txtTimeUpdate.setText(GlobalData.getStandardTime(timeUpdate));

			// postImg, postContent and mReply are null when saved before post info arrived; an
			// empty string means the post has no image.
			if (postImg != null && !postImg.equals("")) {
				imgPost.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(postImg, imgPost,
						options_square);
			} else {
				imgPost.setVisibility(View.GONE);
			}
			Log.printLog(2, "post detail is liked: " + isLiked);
			// The like button image reflects isLiked as restored. It is redrawn later when the
			// post info or a like result comes in.
			if (isLiked) {
				btnLike.setImageResource(getApplication()
						.getResources()
						.getIdentifier("fg_thread_1st_like_button_active",
								"drawable", getApplication().getPackageName()));
			} else {
				btnLike.setImageResource(getApplication().getResources()
						.getIdentifier("fg_like_btn_style", "drawable",
								getApplication().getPackageName()));
			}

			// From API 11, plain execute runs tasks one at a time on a shared serial executor. The
			// thread pool is chosen so this fetch doesn't wait behind other tasks; older platforms
			// only offer execute. Both branches build the same detail URL, with the auth value
			// passed as parameter h. The post is refetched even after a restore, so the header is
			// refreshed from the server.
			if (Build.VERSION.SDK_INT >= 11) {
				/* post detail */
				GetPostInfo httptaskDetail = new GetPostInfo(
						GlobalData.BASE_URL
								+ "/api/v1/apps/"
								+ GlobalData.APP_ID
								+ "/user/"
								+ GlobalData.USER_ID
								+ "/post/"
								+ postId
								+ "/detail/"
								+ "?h="
								+ GlobalData
										.getAuthentication(),
						PostDetailActitity.this);
				httptaskDetail
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								"Test");
			} else {
				/* post detail */
				GetPostInfo httptaskDetail = new GetPostInfo(
						GlobalData.BASE_URL
								+ "/api/v1/apps/"
								+ GlobalData.APP_ID
								+ "/user/"
								+ GlobalData.USER_ID
								+ "/post/"
								+ postId
								+ "/detail/"
								+ "?h="
								+ GlobalData
										.getAuthentication(),
						PostDetailActitity.this);
				httptaskDetail.execute();
			}

			// The adapter needs a non-null list. An empty one stands in until
			// callbackAfterGetPostDetail replaces the list and the adapter.
			if (mReply == null)
				mReply = new ArrayList<Post>();
			mAdapter = new PostDetailAdapter(getBaseContext(),
					getResources().getIdentifier("fg_timeline_item_layout",
							"id", getPackageName()), mReply, isJoined,
					PostDetailActitity.this);
			list.setAdapter(mAdapter);
		} else {
			try {
				// Fresh start: the post fields come from the intent extras.
				Bundle mBundle = getIntent().getExtras();
				postId = mBundle.getString("postId");
				// An intent with exactly one extra is treated as a launch from a notification.
				// Only postId is known then, and every other header field stays unset until
				// GetPostInfo answers.
				if (mBundle.size() == 1) {
					fromNotification = true;
				} else {
					postPosition = mBundle.getInt("postPosition");
					postAuthorId = mBundle.getString("postAuthorId");
					postAuthorAvatar = mBundle.getString("postAuthorAvatar");
					postAuthorName = mBundle.getString("postAuthorName");
					// The intent keys postTimeupdate, postTotalRetweet and postParentRt differ
					// from the saved-state keys for the same fields, so the two key sets are not
					// interchangeable.
					timeUpdate = mBundle.getInt("postTimeupdate");
					postContent = mBundle.getString("postContent");
					postImg = mBundle.getString("postImg");
					postTotalLike = mBundle.getInt("postTotalLike");
					postTotalDislike = mBundle.getInt("postTotalDislike");
					postTotalReply = mBundle.getInt("postTotalReply");
					postTotalTweet = mBundle.getInt("postTotalRetweet");
					isJoined = mBundle.getBoolean("isJoined");
					isLiked = mBundle.getBoolean("isLiked");
					isDisliked = mBundle.getBoolean("isDisliked");
					threadTitle = mBundle.getString("threadTitle");
					threadId = mBundle.getString("threadId");
					postParentRT = mBundle.getString("postParentRt");
					parentPost = mBundle.getParcelable("parentPost");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			initializeGUI();

			// With full extras the header is drawn at once and then refreshed by the fetch. A
			// notification launch skips the drawing and only fetches.
			if (!fromNotification) {
				txtPostDetailTitle.setText(postAuthorName);
				txtPostTitle
						.setText(postPosition + "." + postAuthorName);
				DisplayImageOptions options_roundness = new DisplayImageOptions.Builder()
						.cacheOnDisk(true)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.imageScaleType(ImageScaleType.EXACTLY)
						.showImageOnFail(
								getResources().getIdentifier(
										"fg_default_user_icon_s",
										"drawable", getPackageName()))
						.showImageForEmptyUri(
								getResources().getIdentifier(
										"fg_default_user_icon_s",
										"drawable", getPackageName()))
						.displayer(new RoundedVignetteBitmapDisplayer(10, 10))
						.build();
				DisplayImageOptions options_square = new DisplayImageOptions.Builder()
						.cacheOnDisk(true)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.imageScaleType(ImageScaleType.EXACTLY)
						.showImageOnFail(
								getResources().getIdentifier(
										"fg_chat_bg_media_00", "drawable",
										getPackageName()))
						.showImageForEmptyUri(
								getResources().getIdentifier(
										"fg_chat_bg_media_00", "drawable",
										getPackageName()))
						.build();

				ImageLoader.getInstance().displayImage(postAuthorAvatar,
						imgAvatar, options_roundness);
				displayTextReply(txtPostContent, postContent);
				txtTimeUpdate.setText(GlobalData.getStandardTime(timeUpdate));

				// postImg is not null-checked on this path, so callers must pass an empty string
				// for a post without an image.
				if (!postImg.equals("")) {
					imgPost.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(postImg, imgPost,
							options_square);
				} else {
					imgPost.setVisibility(View.GONE);
				}
				Log.printLog(2, "post detail is liked: " + isLiked);
				if (isLiked) {
					btnLike.setImageResource(getApplication()
							.getResources()
							.getIdentifier(
									"fg_thread_1st_like_button_active",
									"drawable",
									getApplication().getPackageName()));
				} else {
					btnLike.setImageResource(getApplication().getResources()
							.getIdentifier("fg_like_btn_style", "drawable",
									getApplication().getPackageName()));
				}

				if (Build.VERSION.SDK_INT >= 11) {
					/* post detail */
					GetPostInfo httptaskDetail = new GetPostInfo(
							GlobalData.BASE_URL
									+ "/api/v1/apps/"
									+ GlobalData.APP_ID
									+ "/user/"
									+ GlobalData.USER_ID
									+ "/post/"
									+ postId
									+ "/detail/"
									+ "?h="
									+ GlobalData
											.getAuthentication(),
							PostDetailActitity.this);
					httptaskDetail
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									"Test");
				} else {
					/* post detail */
					GetPostInfo httptaskDetail = new GetPostInfo(
							GlobalData.BASE_URL
									+ "/api/v1/apps/"
									+ GlobalData.APP_ID
									+ "/user/"
									+ GlobalData.USER_ID
									+ "/post/"
									+ postId
									+ "/detail/"
									+ "?h="
									+ GlobalData
											.getAuthentication(),
							PostDetailActitity.this);
					httptaskDetail.execute();
				}
			} else {
				// Notification launch: the same detail fetch runs, with nothing drawn beforehand.
				if (Build.VERSION.SDK_INT >= 11) {
					/* post detail */
					GetPostInfo httptaskDetail = new GetPostInfo(
							GlobalData.BASE_URL
									+ "/api/v1/apps/"
									+ GlobalData.APP_ID
									+ "/user/"
									+ GlobalData.USER_ID
									+ "/post/"
									+ postId
									+ "/detail/"
									+ "?h="
									+ GlobalData
											.getAuthentication(),
							PostDetailActitity.this);
					httptaskDetail
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									"Test");
				} else {
					/* post detail */
					GetPostInfo httptaskDetail = new GetPostInfo(
							GlobalData.BASE_URL
									+ "/api/v1/apps/"
									+ GlobalData.APP_ID
									+ "/user/"
									+ GlobalData.USER_ID
									+ "/post/"
									+ postId
									+ "/detail/"
									+ "?h="
									+ GlobalData
											.getAuthentication(),
							PostDetailActitity.this);
					httptaskDetail.execute();
				}

			}

		}

	}

	/*
	 * handle load more informations in list
	 */
	
	private Runnable loadMoreListItems = new Runnable() {

		@Override
		public void run() {
			// Runs on a worker thread. Each run fills a fresh list and hands it to returnRes
			// through this field, relying on isLoadingMore to keep two runs from overlapping.
			more = new ArrayList<Post>();
			// Blocking network call for the page of related posts that starts at the shared offset
			// POST_DETAIL_MIN_ID.
			String jsonStr = GlobalData.getDataFromServer(
					GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID
							+ "/user/" + GlobalData.USER_ID + "/post/"
							+ postId + "/relation/" + "?index="
							+ GlobalData.POST_DETAIL_MIN_ID + "&h="
							+ GlobalData.getAuthentication(),
					PostDetailActitity.this);

			Post post;
			JSONArray relationObj;
			try {
				// The response must be a JSON array of post objects. A missing key in any element
				// throws and sends control to the catch below.
				relationObj = new JSONArray(jsonStr);
				for (int j = 0; j < relationObj.length(); j++) {
					JSONObject postObj = relationObj.getJSONObject(j);
					JSONObject authorObj = postObj.getJSONObject("author");
					JSONObject postContentObj = postObj
							.getJSONObject("content");
					// The argument order must match Post's constructor: ids, author name and
					// avatar, order, text, image, the four counts, updated_at, the two flags,
					// parent_retweet and type.
					post = new Post(postObj.getString("oid").toString(),
							authorObj.getString("oid").toString(),
							authorObj.getString("name").toString(),
							authorObj.getString("avatar").toString(),
							postObj.getInt("order"),
							postContentObj.getString("text").toString(),
							postContentObj.getString("image").toString(),
							postObj.getInt("number_like"),
							postObj.getInt("number_dislike"),
							postObj.getInt("total_reply"),
							postObj.getInt("total_retweet"),
							postObj.getInt("updated_at"),
							postObj.getBoolean("is_liked"),
							postObj.getBoolean("is_dislike"),
							postObj.getString("parent_retweet"),
							postObj.getInt("type"));
					more.add(post);
					// The offset grows by the page size once, after the last element has parsed.
					// For example, offset 20 and a page of 10 posts gives 30. An empty page, or
					// one that fails part way, leaves the offset where it was, so the next scroll
					// asks for the same index.
					if (j == relationObj.length() - 1) {
						GlobalData.POST_DETAIL_MIN_ID += relationObj
								.length();
					}
				}
				// Rows are shown only when neither the maintenance flag nor the lost-connection
				// flag is set. Otherwise only the loading flag is cleared.
				if ((!GlobalData.IS_MAINTAINCE)
						&& (!GlobalData.LOST_CONNECTION)) {

					// Adapter and view changes must happen on the main thread, so the append is
					// posted there.
					PostDetailActitity.this.runOnUiThread(returnRes);

				} else {
					isLoadingMore = false;
				}
			} catch (Exception e) {
				// A parse error in any element drops the whole page, because returnRes is never
				// posted. The progress bar and the list's refresh state are closed on the UI
				// thread instead.
				PostDetailActitity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.setVisibility(View.INVISIBLE);
						list.onRefreshComplete();
						isLoadingMore = false;
					}
				});
				e.printStackTrace();
			}
		}
	};
	
	private Runnable returnRes = new Runnable() {

		@Override
		public void run() {

			// Appends to mReply, the list the current adapter was built over, so
			// notifyDataSetChanged below shows the new rows.
			if (more != null) {
				if (more.size() > 0) {
					for (int i = 0; i < more.size(); i++) {
						mReply.add(more.get(i));
					}
				}
			}
			progress.setVisibility(View.INVISIBLE);
			mAdapter.notifyDataSetChanged();
			list.onRefreshComplete();
			// Cleared last, so the next time the last row becomes visible another page can start.
			isLoadingMore = false;
		}
	};

	/**
	 * Looks up every view by name, adds the header and footer to the list, wires the click
	 * handlers and the character counter, and turns on paging when the last row becomes visible.
	 * It must run after setContentView and before any view field is used.
	 */
	public void initializeGUI() {

		list = ((PullToRefreshListView) findViewById(getApplication()
				.getResources().getIdentifier("lvListPost", "id",
						getApplication().getPackageName())));
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int fotter_res = getApplication().getResources().getIdentifier(
				"footerlistview", "layout", getApplication().getPackageName());
		// Inflated with a null parent because the list supplies layout params to its header and
		// footer views.
		footerView = vi.inflate(fotter_res, null, false);

		int post_detail_headerview_res = getApplication().getResources()
				.getIdentifier("fg_post_detail_headerview", "layout",
						getApplication().getPackageName());
		headerView = vi.inflate(post_detail_headerview_res, null, false);

		// Before API 19, header and footer views have to be added before setAdapter. onCreate
		// keeps that order by calling this method before it sets the adapter.
		ListView lvPosts = list.getRefreshableView();
		lvPosts.addFooterView(footerView);
		lvPosts.addHeaderView(headerView);

		progress = (ProgressBar) findViewById(getApplication().getResources()
				.getIdentifier("progressbar_more", "id",
						getApplication().getPackageName()));
		progress.setVisibility(View.INVISIBLE);

		txtPostDetailTitle = (TextView) findViewById(getApplication()
				.getResources().getIdentifier("txtPostDetailTitle", "id",
						getApplication().getPackageName()));
		// The post's own views are looked up inside headerView. The title bar, the back buttons
		// and the composer come from the activity layout.
		txtPostTitle = (TextView) headerView.findViewById(getApplication()
				.getResources().getIdentifier("txtThreadTitle", "id",
						getApplication().getPackageName()));
		imgAvatar = (ImageView) headerView.findViewById(getApplication()
				.getResources().getIdentifier("imgAuthorAvatar", "id",
						getApplication().getPackageName()));
		txtPostContent = (TextView) headerView.findViewById(getApplication()
				.getResources().getIdentifier("txtThreadDescription", "id",
						getApplication().getPackageName()));
		txtTimeUpdate = (TextView) headerView.findViewById(getApplication()
				.getResources().getIdentifier("txtTimeCreated", "id",
						getApplication().getPackageName()));
		imgPost = (ImageView) headerView.findViewById(getApplication()
				.getResources().getIdentifier("imgPostImage", "id",
						getApplication().getPackageName()));
		btnLike = (ImageView) headerView.findViewById(getApplication()
				.getResources().getIdentifier("imgLikeThread", "id",
						getApplication().getPackageName()));
		btnReply = (ImageView) headerView.findViewById(getApplication()
				.getResources().getIdentifier("imgReply", "id",
						getApplication().getPackageName()));
		btnRetweet = (ImageView) headerView.findViewById(getApplication()
				.getResources().getIdentifier("imgTweet", "id",
						getApplication().getPackageName()));

		txtLikeCount = (TextView) headerView.findViewById(getResources()
				.getIdentifier("txtLikeCount", "id", getPackageName()));

		llLikeCount = (LinearLayout) headerView.findViewById(getResources()
				.getIdentifier("llLikeCount", "id", getPackageName()));
		llMoreAction = (LinearLayout) headerView.findViewById(getApplication()
				.getResources().getIdentifier("llMoreAction", "id",
						getApplication().getPackageName()));
		llParentPost = (LinearLayout) findViewById(getApplication()
				.getResources().getIdentifier("llParentPost", "id",
						getApplication().getPackageName()));

		ImageView imgBackToGame = (ImageView) findViewById(getApplication()
				.getResources().getIdentifier("imgBackToGame", "id",
						getApplication().getPackageName()));
		imgBackToGame.setOnClickListener(this);

		ImageView imgBack = (ImageView) findViewById(getApplication()
				.getResources().getIdentifier("imgBack", "id",
						getApplication().getPackageName()));
		imgBack.setOnClickListener(this);

		imgCamera = (ImageView) findViewById(getApplication().getResources()
				.getIdentifier("imgCamera", "id",
						getApplication().getPackageName()));
		btnSend = (Button) findViewById(getApplication().getResources()
				.getIdentifier("btnSend", "id",
						getApplication().getPackageName()));
		edtPostContent = (EditText) findViewById(getApplication()
				.getResources().getIdentifier("edtPostContent", "id",
						getApplication().getPackageName()));
		txtCharacterLeft = (TextView) findViewById(getApplication()
				.getResources().getIdentifier("txtCharacterRemain", "id",
						getApplication().getPackageName()));

		// Every click goes to onClick, which tells the views apart by comparing ids looked up by
		// name.
		imgAvatar.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		btnLike.setOnClickListener(this);
		txtLikeCount.setOnClickListener(this);
		btnReply.setOnClickListener(this);
		btnRetweet.setOnClickListener(this);
		llMoreAction.setOnClickListener(this);
		imgCamera.setOnClickListener(this);
		edtPostContent.setOnClickListener(this);
		txtPostTitle.setOnClickListener(this);

		// The counter starts at 1000 minus whatever text the box already holds.
		txtCharacterLeft.setText(1000 - edtPostContent.getText().length() + "");
		 
		// The "@N" hint names the post being answered. callbackAfterGetPostInfo sets it again once
		// the real position is known.
		edtPostContent.setHint("@"+postPosition);
		edtPostContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (s.length() >= 0) {
					// The remaining count is 1000 minus the current length. For example, 30 typed
					// characters leave 970.
					characterLeft = 1000 - s.length();

				}
				// The send button looks active while there is text. An empty box keeps it active
				// only when an image path is set, and otherwise switches it to the inactive
				// drawable.
				if (s.length() > 0) {
					btnSend.setBackgroundResource(getResources()
							.getIdentifier("fg_buton_send_style", "drawable",
									getPackageName()));
				} else {
					if (GlobalData.IMAGE_PATH_CAMERA != null
							&& !GlobalData.IMAGE_PATH_CAMERA.equals("")) {

					} else {
						btnSend.setBackgroundResource(getResources()
								.getIdentifier("fg_post_dt_create_inactive",
										"drawable", getPackageName()));
					}

				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the count worked out in onTextChanged, after the edit has been applied.
				txtCharacterLeft.setText(Integer.toString(characterLeft));
			}
		});

		// Pull-down refresh is off, so scrolling to the end is the only way to load more rows.
		list.setPullToRefreshEnabled(false);

		list.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// load more replies when the last item becomes visible
				if (isLoadingMore) {
					return;
				}
				// The flag is set on the UI thread before the worker starts, so repeated last-item
				// callbacks during a load return early.
				isLoadingMore = true;
				GlobalData.trackUserBehavior(loadMorePost, PostDetailActitity.this);
				progress.setVisibility(View.VISIBLE);
				// When the last row becomes visible and no page load is running, a new worker
				// thread starts one.
				Thread thread = new Thread(null, loadMoreListItems);
				thread.start();
			}
		});

	}

	@Override
	public void onBackPressed() {
		// Clears the chosen image so the next screen starts without one. The caller receives
		// isJoined with result code 4, the same as the back button in onClick.
		GlobalData.IMAGE_PATH_CAMERA = "";
		Intent i = new Intent();
		i.putExtra("isJoined", isJoined);
		setResult(4, i);

		finish();
	}

	/**
	 * Post text is either plain or a JSON object with text, size and bold_indexes, and
	 * GlobalData.isJSONObject decides which. showSpanText gets the plain flag as the negation of
	 * that test. A JSON text missing any of the three keys throws before showSpanText runs, so the
	 * view keeps its earlier text.
	 */
	public void displayTextReply(TextView txtPost, String postContent) {
		try {
			String json_str = postContent;
			String origin_str = "";
			JSONArray obj_json_arr = null;
			String size_str = "";
			if (GlobalData.isJSONObject(json_str)) {
				JSONObject obj_json = new JSONObject(json_str);
				origin_str = obj_json.getString("text");
				size_str = obj_json.getString("size");
				obj_json_arr = obj_json.getJSONArray("bold_indexes");
			} else {
				origin_str = postContent;
			}

			// Passed to showSpanText as a no-op listener.
			OnClickListener onClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			};
			GlobalData.showSpanText(txtPost, origin_str,
					!GlobalData.isJSONObject(json_str), obj_json_arr, size_str,
					onClickListener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings({ "deprecation" })
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When GlobalData.isQuit is set, this screen finishes as well. The switch below still runs
		// afterwards.
		if (GlobalData.isQuit) {
			GlobalData.IMAGE_PATH_CAMERA = "";
			finish();
		}
		// Request codes match those passed to startActivityForResult in onClick: 0 for the
		// gallery, 1 for reply, 2 for retweet and 3 for the liker list.
		switch (requestCode) {
		case 1:// REPLY
		case 2:
			try {
				// The reply and retweet screens return a postId, which replaces this screen's post
				// and is then refetched. If no data comes back, getStringExtra throws on the null
				// intent and the catch skips the refetch.
				postId = data.getStringExtra("postId");
				GetPostInfo httptaskDetail = new GetPostInfo(
						GlobalData.BASE_URL + "/api/v1/apps/"
								+ GlobalData.APP_ID + "/user/"
								+ GlobalData.USER_ID + "/post/" + postId
								+ "/detail/" + "?h="
								+ GlobalData.getAuthentication(),
						PostDetailActitity.this);
				// Uses plain execute whatever the platform version, unlike the fetches in
				// onCreate.
				httptaskDetail.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case 3:
			break;
		case 0:// camera
			try {
				Log.printLog(2,
						"IMG : " + data.getStringExtra("img_choose"));
				// The chosen path is stored globally. onResume, which the platform calls after
				// this method, shows the thumbnail.
				GlobalData.IMAGE_PATH_CAMERA = data
						.getStringExtra("img_choose");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;

		}

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		// Each branch compares the clicked view's id with an id looked up by name. A view that
		// matches no branch does nothing.
		if (v.getId() == getApplication().getResources().getIdentifier(
				"imgBack", "id", getApplication().getPackageName())) {
			GlobalData.IMAGE_PATH_CAMERA = "";
			Intent i = new Intent();
			i.putExtra("isJoined", isJoined);
			setResult(4, i);
			finish();
		} else if (v.getId() == getApplication().getResources().getIdentifier(
				"imgHome", "id", getApplication().getPackageName())) {
			Intent intent = new Intent(PostDetailActitity.this,
					HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (v.getId() == getApplication().getResources().getIdentifier(
				"imgLikeThread", "id", getApplication().getPackageName())) {
			// Likes the header post. No field or view changes here.
			LikeOrDislike likeTask = new LikeOrDislike(PostDetailActitity.this,
					3, postId);
			likeTask.execute();
		} else if (v.getId() == getApplication().getResources().getIdentifier(
				"txtLikeCount", "id", getApplication().getPackageName())) {
			// The liker list opens only when there is at least one like. Request code 3 has
			// nothing to handle when it returns.
			if (postTotalLike > 0) {
				Intent i = new Intent(PostDetailActitity.this,
						ListUserActivity.class);
				i.putExtra("id", postId);
				i.putExtra("list_type", 4);
				startActivityForResult(i, 3);
			}
		} else if (v.getId() == getApplication().getResources().getIdentifier(
				"llMoreAction", "id", getApplication().getPackageName())) {
			// Builds the popup for the header post. Its single item deletes the post when the
			// current user wrote it, and reports it otherwise.
			LayoutInflater inflater = (LayoutInflater) getBaseContext()
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			View popupView = inflater.inflate(getResources().getIdentifier(
					"fg_popup_action_delete", "layout", getPackageName()), null);
			actionMore = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			actionMore.setContentView(popupView);
			actionMore.setOutsideTouchable(true);
			actionMore.setFocusable(true);
			// A background drawable lets outside touches and the back key dismiss the popup on
			// older platforms.
			actionMore.setBackgroundDrawable(new BitmapDrawable());

			// Shown just below the button, shifted up by 10 pixels.
			actionMore.showAsDropDown(v, 0, -10);

			LinearLayout llDelete = (LinearLayout) popupView
					.findViewById(getResources().getIdentifier("llPopup", "id",
							getPackageName()));
			TextView txtActionDelete = (TextView) popupView
					.findViewById(getResources().getIdentifier(
							"txtActionDelete", "id", getPackageName()));
			// The same author test picks the label here and the action in the listener below, so
			// the two always agree.
			if (GlobalData.USER_ID.equals(postAuthorId)) {
				txtActionDelete.setText(getResources().getIdentifier(
						"fg_btnDelete", "string", getPackageName()));
			} else {
				txtActionDelete.setText(getResources().getIdentifier(
						"fg_report", "string", getPackageName()));
			}
			llDelete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (GlobalData.USER_ID.equals(postAuthorId)) {
						showDialogDelete(postId);
						actionMore.dismiss();
					} else {
						showDialogReport(postId);
						actionMore.dismiss();
					}
				}
			});

		} else if (v.getId() == getResources().getIdentifier("imgReply", "id",
				getPackageName())) {
			// Replying and retweeting both require membership. Non-members get the join dialog
			// instead.
			if (isJoined) {
				Intent replyScreen = new Intent(PostDetailActitity.this,
						ReplyActivity.class);

				replyScreen.putExtra("postId", postId);
				replyScreen.putExtra("postAuthor", postAuthorName);
				replyScreen.putExtra("position", postPosition);
				replyScreen.putExtra("threadName", threadTitle);
				replyScreen.putExtra("postContent", postContent);
				replyScreen.putExtra("threadId", threadId);
				Log.printLog(2, "THREAD NAME :" + threadTitle);
				replyScreen.putExtra("fromPostDetailAct", true);
				// Request code 1 makes onActivityResult refetch the post that the reply screen
				// returns.
				startActivityForResult(replyScreen, 1);
			} else {
				showDialogError();
			}
		} else if (v.getId() == getResources().getIdentifier("imgTweet", "id",
				getPackageName())) {
			if (isJoined) {
				Intent replyScreen = new Intent(PostDetailActitity.this,
						RetweetActivity.class);

				replyScreen.putExtra("postId", postId);
				replyScreen.putExtra("position", postPosition);
				replyScreen.putExtra("threadName", threadTitle);
				replyScreen.putExtra("postContent", postContent);
				replyScreen.putExtra("postImage", postImg);
				replyScreen.putExtra("parentRt", postParentRT);
				replyScreen.putExtra("fromPostDetailAct", true);
				// parentPost is still null on a notification launch until the post info has been
				// parsed.
				replyScreen.putExtra("parentPost", parentPost);
				replyScreen.putExtra("threadId", threadId);
				startActivityForResult(replyScreen, 2);
			} else {
				showDialogError();
			}
		} else if (v.getId() == getApplication().getResources().getIdentifier(
				"imgBackToGame", "id", getApplication().getPackageName())) {
			// isQuit is process-wide. onResume and onActivityResult finish screens that see it
			// set.
			GlobalData.isQuit = true;
			finish();
		} else if (v.getId() == getApplication().getResources().getIdentifier(
				"imgCamera", "id", getApplication().getPackageName())) {
			Intent iIntent = new Intent(PostDetailActitity.this,
					GalleryActivity.class);
			startActivityForResult(iIntent, 0);
		} else if (v.getId() == getApplication().getResources().getIdentifier(
				"btnSend", "id", getApplication().getPackageName())) {
			// A send needs text, an image, or both. GlobalData.IMAGE_PATH_CAMERA must not be null
			// at this point, since equals is called on it.
			if (edtPostContent.getText().toString().length() <= 0
					&& GlobalData.IMAGE_PATH_CAMERA.equals("")) {
				showDialogErrorReply();
			} else {
				// The reply starts with "@", the position, a space, the author name, a space and a
				// newline, then the typed text. Position 5 gives "@5 " followed by the name.
				String reply_content = "@" + postPosition + " "
						+ postAuthorName + " \n"
						+ edtPostContent.getText().toString();
				NewReply newReply = new NewReply(PostDetailActitity.this,
						GlobalData.BASE_URL + "/api/v1/apps/"
								+ GlobalData.APP_ID + "/user/"
								+ GlobalData.USER_ID + "/post/" + postId
								+ "/reply/" + "?h="
								+ GlobalData.getAuthentication(),
						reply_content, GlobalData.IMAGE_PATH_CAMERA);
				newReply.execute();
			}

		} else if (v.getId() == getApplication().getResources().getIdentifier(
				"edtPostContent", "id", getApplication().getPackageName())) {
			// Non-members see the join dialog, and the box stops taking focus until
			// callbacAfterJoinGroup turns touch focus back on.
			if (!isJoined) {
				showDialogError();
				edtPostContent.setFocusable(false);
			}
		} else if (v.getId() == getApplication().getResources().getIdentifier(
				"imgAuthorAvatar", "id", getApplication().getPackageName())) {
			// Tapping your own avatar opens your own timeline. Any other author opens that
			// author's timeline by id.
			if (postAuthorId.equals(GlobalData.USER_ID)) {
				Intent iI = new Intent(PostDetailActitity.this,
						MyTimelineActivity.class);
				startActivity(iI);
			} else {
				Intent iI = new Intent(PostDetailActitity.this,
						OtherTimelineActivity.class);
				iI.putExtra("userId", postAuthorId);
				startActivity(iI);
			}
		} else if (v.getId() == getApplication().getResources().getIdentifier(
				"txtThreadTitle", "id", getApplication().getPackageName())) {
			// The thread screen gets only the id and name. The remaining extras are blanks, zeros
			// and false, with type 1.
			Intent i = new Intent(PostDetailActitity.this,
					ThreadTimeLineActivity.class);
			i.putExtra("threadId", threadId);
			i.putExtra("threadName", threadTitle);
			i.putExtra("threadDes", "");
			i.putExtra("threadAvatar", "");
			i.putExtra("threadBg", "");
			i.putExtra("threadAuthorId", "");
			i.putExtra("threadAuthorAvatar", "");
			i.putExtra("threadAuthorName", "");
			i.putExtra("timeUpdate", 0);
			i.putExtra("totalLike", 0);
			i.putExtra("totalDislike", 0);
			i.putExtra("totalMember", 0);
			i.putExtra("totalPost", 0);
			i.putExtra("isJoined", false);
			i.putExtra("isLiked", false);
			i.putExtra("isDisliked", false);
			i.putExtra("threadType", 1);

			startActivity(i);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Covers coming back to this screen after isQuit was set elsewhere. The code below still
		// runs during this call.
		if (GlobalData.isQuit) {
			GlobalData.IMAGE_PATH_CAMERA = "";
			finish();
		}

		// A chosen image is previewed in the camera button. The shared loader is destroyed and
		// rebuilt with a gallery cache capped at 200 by 200 to read the local file. On success it
		// is rebuilt again with the post cache, so later post images go back to the 960 by 960
		// setup.
		if (GlobalData.IMAGE_PATH_CAMERA != null
				&& !GlobalData.IMAGE_PATH_CAMERA.equals("")) {
			String filePath = Environment.getExternalStorageDirectory()
					.toString();
			File file = new File(filePath + "/Frienger" + "/GalerryCache");
			file.mkdirs();
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisk(true).cacheInMemory(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY).build();

			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					PostDetailActitity.this)
					.threadPoolSize(3)
					.diskCache(new UnlimitedDiscCache(file))
					.diskCacheExtraOptions(200, 200, null).memoryCache(
							new WeakMemoryCache())
					.defaultDisplayImageOptions(options).build();

			if(ImageLoader.getInstance() !=null)
			ImageLoader.getInstance().destroy();
			
			ImageLoader.getInstance().init(config);
			ImageLoader.getInstance().displayImage(
					"file://" + GlobalData.IMAGE_PATH_CAMERA, imgCamera,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							// A failed preview drops the selection, so a later send needs text
							// again.
							GlobalData.IMAGE_PATH_CAMERA = "";
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {

							// The send button turns active once an image is ready, even if the box
							// is empty.
							btnSend
									.setBackgroundResource(getResources()
											.getIdentifier(
													"fg_buton_send_style",
													"drawable",
													getPackageName()));
							String filePath = Environment
									.getExternalStorageDirectory().toString();
							File file = new File(filePath + "/Frienger"
									+ "/IMGCache");
							file.mkdirs();

							DisplayImageOptions options = new DisplayImageOptions.Builder()
									.cacheOnDisk(true)
									.bitmapConfig(Bitmap.Config.RGB_565)
									.imageScaleType(ImageScaleType.EXACTLY)
									.showImageOnFail(
											getApplication()
													.getResources()
													.getIdentifier(
															"fg_default_user_icon_s",
															"drawable",
															getApplication()
																	.getPackageName()))
									.showImageForEmptyUri(
											getApplication()
													.getResources()
													.getIdentifier(
															"fg_default_user_icon_s",
															"drawable",
															getApplication()
																	.getPackageName()))
									.build();

							ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
									PostDetailActitity.this)
									.threadPoolSize(3)
									.diskCache(new UnlimitedDiscCache(file))
									.diskCacheExtraOptions(960, 960, null)
									.memoryCache(new WeakMemoryCache())
									.defaultDisplayImageOptions(options)
									.build();

							if(ImageLoader.getInstance() !=null)
								ImageLoader.getInstance().destroy();
							
							ImageLoader.getInstance().init(config);

						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {

						}
					});
		}

	}

	/**
	 * Asks the user to join the group. Join runs JoinThread on the group's join URL, and
	 * setCancelable(false) keeps back presses and outside touches from closing the dialog.
	 */
	public void showDialogError() {
		AlertDialog.Builder builder;
		// The Holo light theme is used from API 11. Older platforms use the default dialog theme.
		if (Build.VERSION.SDK_INT >= 11) {
			builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
					android.R.style.Theme_Holo_Light));
		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setTitle(getApplication().getResources().getIdentifier(
				"fg_txtError", "string", getApplication().getPackageName()));
		builder.setMessage(getApplication().getResources().getIdentifier(
				"fg_join_group_title", "string",
				getApplication().getPackageName()));
		builder.setNegativeButton(getResources().getString(
				getApplication().getResources().getIdentifier(
						"fg_btnCancel", "string",
						getApplication().getPackageName())),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(getResources().getString(
				getApplication().getResources().getIdentifier(
						"fg_btnJoin", "string",
						getApplication().getPackageName())),
				new DialogInterface.OnClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (Build.VERSION.SDK_INT >= 11) {
							JoinThread httpTask = new JoinThread(
									PostDetailActitity.this,
									GlobalData.BASE_URL + "/api/v1/apps/"
											+ GlobalData.APP_ID + "/user/"
											+ GlobalData.USER_ID + "/group/"
											+ threadId + "/join/" + "?h="
											+ GlobalData.getAuthentication());
							httpTask.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, "Test");
						} else {
							JoinThread httpTask = new JoinThread(
									PostDetailActitity.this,
									GlobalData.BASE_URL + "/api/v1/apps/"
											+ GlobalData.APP_ID + "/user/"
											+ GlobalData.USER_ID + "/group/"
											+ threadId + "/join/" + "?h="
											+ GlobalData.getAuthentication());
							httpTask.execute();
						}

					}
				});
		Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Only a successful join changes state: it allows replies and retweets and lets the reply box
	 * take touch focus again. A failed join leaves everything as it was.
	 */
	public void callbacAfterJoinGroup(boolean value) {
		if (value) {
			isJoined = true;
			edtPostContent.setFocusableInTouchMode(true);
		}
	}

	/**
	 * Asks for confirmation, then runs ReportPost for the given id and closes the dialog. Cancel
	 * only closes it.
	 */
	public void showDialogReport(final String postId) {
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= 11) {
			builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
					android.R.style.Theme_Holo_Light));
		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setTitle(getApplication().getResources().getIdentifier(
				"fg_report_post", "string", getApplication().getPackageName()));
		builder.setPositiveButton(getResources().getString(
				getApplication().getResources().getIdentifier("fg_report",
						"string", getApplication().getPackageName())),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ReportPost reportPost = new ReportPost(
								PostDetailActitity.this, GlobalData.BASE_URL
										+ "/api/v1/apps/" + GlobalData.APP_ID
										+ "/user/" + GlobalData.USER_ID
										+ "/report/post/" + postId + "/"
										+ "?h="
										+ GlobalData.getAuthentication());
						reportPost.execute();
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(getResources().getString(
				getApplication().getResources().getIdentifier("fg_btnCancel",
						"string", getApplication().getPackageName())),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Tells the user that a reply can't be empty. The only button closes the dialog.
	 */
	public void showDialogErrorReply() {
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
					android.R.style.Theme_Holo_Light));
		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setTitle(getResources().getIdentifier("fg_txtError", "string",
				getPackageName()));
		builder.setMessage(getResources().getIdentifier("fg_post_not_empty",
				"string", getPackageName()));
		builder.setPositiveButton(getResources().getString(
				getResources().getIdentifier("fg_btnOK", "string",
						getPackageName())),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves every header field, the shared page offset and image path, the unsent text and the
		// loaded replies. onCreate reads them back, and the key names must stay the same in both
		// places.
		super.onSaveInstanceState(outState);
		outState.putString("postId", postId);
		outState.putInt("postPosition", postPosition);
		outState.putString("postAuthorId", postAuthorId);
		outState.putString("postAuthorAvatar", postAuthorAvatar);
		outState.putString("postAuthorName", postAuthorName);
		outState.putInt("timeUpdate", timeUpdate);
		outState.putString("postContent", postContent);
		outState.putString("postImg", postImg);
		outState.putInt("postTotalLike", postTotalLike);
		outState.putInt("postTotalDislike", postTotalDislike);
		outState.putInt("postTotalReply", postTotalReply);
		outState.putInt("postTotalTweet", postTotalTweet);
		outState.putBoolean("isJoined", isJoined);
		outState.putBoolean("isLiked", isLiked);
		outState.putBoolean("isDisliked", isDisliked);
		outState.putString("threadTitle", threadTitle);
		outState.putString("threadId", threadId);
		outState.putString("postParentRT", postParentRT);
		outState.putInt("POST_DETAIL_MIN_ID", GlobalData.POST_DETAIL_MIN_ID);
		outState.putString("IMAGE_PATH_CAMERA", GlobalData.IMAGE_PATH_CAMERA);
		outState.putString("edtContent", edtPostContent.getText().toString());
		// Keeping the loaded replies carries any pages fetched so far across re-creation.
		outState.putParcelableArrayList("mReply", mReply);
		outState.putParcelable("parentPost", parentPost);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking for this screen starts here and stops in onStop, so the two calls
		// must stay paired.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clears the process-wide running flag that onCreate set.
		GlobalData.isRunning = false;
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Asks for confirmation, then runs DeletePost for the given id and closes the dialog. Cancel
	 * only closes it.
	 */
	public void showDialogDelete(final String postId) {
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= 11) {
			builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
					android.R.style.Theme_Holo_Light));
		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setTitle(getApplication().getResources().getIdentifier(
				"fg_delete_comfirm", "string",
				getApplication().getPackageName()));
		builder.setPositiveButton(getResources().getString(
				getApplication().getResources().getIdentifier("fg_btnDelete",
						"string", getApplication().getPackageName())),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DeletePost deletePost = new DeletePost(
								PostDetailActitity.this, postId);
						deletePost.execute();
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(getResources().getString(
				getApplication().getResources().getIdentifier("fg_btnCancel",
						"string", getApplication().getPackageName())),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	// type: 1 = disliked, 0 = dislike removed
	public void callbackAfterDisLikePost(String postId2, int type) {
		// An id not found among the loaded replies is treated as the header post. Only its fields
		// change, and no header view is redrawn. Decrements stop at zero, so a count of 0 stays 0.
		if (getPostIndexOnReplyList(postId2) == -1) {
			if (type == 1) {
				isDisliked = true;
				postTotalDislike += 1;
			} else if (type == 0) {
				isDisliked = false;
				if (postTotalDislike > 0) {
					postTotalDislike -= 1;
				}
			}
		} else {
			// A reply row's flag and count change inside its Post object, and the adapter redraws
			// the row.
			int index = getPostIndexOnReplyList(postId2);
			Log.printLog(1, "dislike index :" + index);
			if (type == 1) {
				mReply.get(index).isDisliked = true;
				mReply.get(index).totalDislike += 1;
			} else if (type == 0) {
				mReply.get(index).isDisliked = false;
				if (mReply.get(index).totalDislike > 0) {
					mReply.get(index).totalDislike -= 1;
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	// type: 1 = liked, 0 = like removed
	public void callbackAfterLikePost(String postId2, int type) {
		// An id that is not among the replies means the header post. Its button image, count and
		// like-count row are updated together.
		if (getPostIndexOnReplyList(postId2) == -1) {
			if (type == 1) {
				isLiked = true;
				btnLike.setImageResource(getApplication().getResources()
						.getIdentifier("fg_thread_1st_like_button_active",
								"drawable", getApplication().getPackageName()));
				postTotalLike += 1;

				// The like text comes from two string resources whose {X0} placeholder becomes the
				// count, so 3 likes put "3" in both. GlobalData.setTextColor gets the full text,
				// the element text and black.
				String likeStr = getResources().getString(
						getResources().getIdentifier(
								"fg_post_detail_like_count", "string",
								getPackageName()));
				String likeJsonStr = getResources().getString(
						getResources().getIdentifier(
								"fg_post_detail_like_element", "string",
								getPackageName()));

				likeStr = likeStr.replace("{X0}",
						Integer.toString(postTotalLike));
				likeJsonStr = likeJsonStr.replace("{X0}",
						Integer.toString(postTotalLike));

				// After an increment the count is at least 1, so in practice this branch shows the
				// row.
				if (postTotalLike == 0) {
					llLikeCount.setVisibility(View.GONE);

				} else {
					llLikeCount.setVisibility(View.VISIBLE);
					txtLikeCount.setVisibility(View.VISIBLE);

					// English singular form: at exactly 1, "people" becomes "person" in both
					// strings and "like" becomes "likes" in the full text only. String.replace
					// changes every occurrence, not just the first.
					if (postTotalLike == 1 && GlobalData.LANGUAGE.equals("en")) {
						likeStr = likeStr.replace("people", "person");
						likeStr = likeStr.replace("like", "likes");
						likeJsonStr = likeJsonStr
								.replace("people", "person");
					}

					GlobalData.setTextColor(txtLikeCount, likeStr,
							likeJsonStr, Color.BLACK);
				}
			} else if (type == 0) {
				isLiked = false;
				btnLike.setImageResource(getApplication().getResources()
						.getIdentifier("fg_like_btn_style", "drawable",
								getApplication().getPackageName()));
				if (postTotalLike > 0) {
					postTotalLike -= 1;
				}

				String likeStr = getResources().getString(
						getResources().getIdentifier(
								"fg_post_detail_like_count", "string",
								getPackageName()));
				String likeJsonStr = getResources().getString(
						getResources().getIdentifier(
								"fg_post_detail_like_element", "string",
								getPackageName()));

				likeStr = likeStr.replace("{X0}",
						Integer.toString(postTotalLike));
				likeJsonStr = likeJsonStr.replace("{X0}",
						Integer.toString(postTotalLike));

				// Removing the last like brings the count to 0, which hides the like row.
				if (postTotalLike == 0) {
					llLikeCount.setVisibility(View.GONE);

				} else {
					llLikeCount.setVisibility(View.VISIBLE);
					txtLikeCount.setVisibility(View.VISIBLE);

					if (postTotalLike == 1 && GlobalData.LANGUAGE.equals("en")) {
						likeStr = likeStr.replace("people", "person");
						likeStr = likeStr.replace("like", "likes");
						likeJsonStr = likeJsonStr
								.replace("people", "person");
					}

					GlobalData.setTextColor(txtLikeCount, likeStr,
							likeJsonStr, Color.BLACK);
				}
			}
		} else {
			// For a reply row only the Post object changes, and the adapter then redraws it.
			int index = getPostIndexOnReplyList(postId2);
			if (type == 1) {
				mReply.get(index).isLiked = true;
				mReply.get(index).totalLike += 1;

			} else if (type == 0) {
				mReply.get(index).isLiked = false;
				if (mReply.get(index).totalLike > 0) {
					mReply.get(index).totalLike -= 1;
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Does nothing when the delete failed. On success it either closes the screen, returning the
	 * id and isJoined with result code 4, or removes the matching reply rows and redraws the list.
	 */
	public void callbackAfterDeletePost(boolean value, String postId2) {
		if (value) {
			if (postId2 == postId) {
				Intent i = new Intent();
				i.putExtra("postId", postId2);
				i.putExtra("isJoined", isJoined);
				setResult(4, i);
				finish();
			} else {
				for (int i = 0; i < mReply.size(); i++) {
					if (mReply.get(i).getId().equals(postId2)) {
						mReply.remove(i);
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * get index of Post in the reply list, or -1 if it is not a reply
	 */
	private int getPostIndexOnReplyList(String postId) {
		// Until the reply list arrives, every id is taken to be the header post.
		if (mReply == null) {
			// Until any replies are loaded, every id is answered with -1.
			return -1;
		}
		// Linear search by id in which the first match wins. The like and dislike callbacks read
		// -1 as the header post.
		for (int i = 0; i < this.mReply.size(); i++) {
			if (mReply.get(i).getId().equals(postId)) {
				return i;
			}
		}
		return -1;
	}

	public void callbackAfterReply(boolean value, int reason) {
		// On success it clears the text and the chosen image, resets the camera button, writes -1
		// under threadId in the THREAD_KEY preferences, and reloads the replies through
		// GetPostDetail without an index parameter.
		if (value) {
			Log.printLog(2, "Reply Successfully !!!!");
			edtPostContent.setText("");
			imgCamera.setImageResource(getResources().getIdentifier(
					"fg_thread_detail_camera_style", "drawable",
					getPackageName()));
			GlobalData.IMAGE_PATH_CAMERA = "";
			SharedPreferences sP = getSharedPreferences(
					GlobalData.THREAD_KEY, 0);
			sP.edit().putInt(threadId, -1).commit();
			GetPostDetail task = new GetPostDetail(PostDetailActitity.this,
					GlobalData.BASE_URL + "/api/v1/apps/"
							+ GlobalData.APP_ID + "/user/"
							+ GlobalData.USER_ID + "/post/" + postId
							+ "/relation/" + "?h="
							+ GlobalData.getAuthentication());
			task.execute();
		} else {
			// Reason 2015 gets its own error message, and any other failure reason gets a second
			// one.
			if (reason == 2015) {
				// Toasts are posted to the UI thread, so this branch also works when the callback
				// comes from a background thread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(
								PostDetailActitity.this.getBaseContext(),
								getResources().getIdentifier(
										"fg_hundred_post_error", "string",
										getPackageName()), 1000).show();
					}
				});

			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(
								PostDetailActitity.this.getBaseContext(),
								getResources().getIdentifier(
										"fg_retweet_post_error", "string",
										getPackageName()), 1000).show();
					}
				});

			}
		}

	}

	public void callbackAfterReportPost(boolean result) {
		if (result) {
			// Only a successful report shows a message. A failure shows nothing.
			Toast.makeText(this, getResources().getIdentifier("fg_report_post_success", "string", getPackageName()), 1000).show();
		}
	}

	public void callbackAfterGetNotificationList(ArrayList<Notification> mNotification) {

	}
	
	/**
	 * A null response only shows an error toast. Otherwise the fields are parsed, the header and
	 * like row are redrawn, the retweeted-post box is built or hidden, and GetPostDetail is
	 * started for the replies.
	 */
	public void callbackAfterGetPostInfo(JSONObject postObj){
		if (postObj == null) {
			Toast.makeText(PostDetailActitity.this, getApplication().getResources().getIdentifier("fg_get_post_info_error", "string", getApplication().getPackageName()), 1000).show();
		} else {
			JSONObject contentObj = null;
			// Parsing stops at the first missing key. Fields read before it have new values, later
			// ones keep their old values, and drawing still continues with that mix.
			try {
				postPosition = postObj.getInt("order");
				JSONObject authorObj = postObj.getJSONObject("author");

				postAuthorId = authorObj.getString("oid");
				postAuthorName = authorObj.getString("name");
				postAuthorAvatar = authorObj.getString("avatar");
				timeUpdate = postObj.getInt("updated_at");
				contentObj = postObj.getJSONObject("content");
				postImg = contentObj.getString("image");
				Log.printLog(2, "post img: " + postImg);
				postContent = contentObj.getString("text");
				postTotalLike = postObj.getInt("number_like");
				postTotalDislike = postObj.getInt("number_dislike");
				postTotalReply = postObj.getInt("total_reply");
				postTotalTweet = postObj.getInt("total_retweet");
				isLiked = postObj.getBoolean("is_liked");
				isDisliked = postObj.getBoolean("is_dislike");
				threadId = postObj.getJSONObject("group")
						.getString("oid");
				threadTitle = postObj.getJSONObject("group")
						.getString("title");
				// set state join or not
				isJoined = postObj.getJSONObject("group").getBoolean(
						"is_joined");
				// Stored in both fields: parentRetweet controls the box below, and postParentRT is
				// saved in the state bundle and passed to the retweet screen.
				parentRetweet = postObj
						.getString("parent_retweet");
				postParentRT = parentRetweet;

				// A response without a parent object throws here, so parentPost keeps its previous
				// value.
				parent = postObj.getJSONObject("parent");
				// parentPost is built with postParentRT, which holds the parentRetweet value
				// parsed above.
				parentPost = new Post(postId, postAuthorId,
						postAuthorName, postAuthorAvatar, postPosition,
						postContent, postImg, postTotalLike,
						postTotalDislike, postTotalReply, postTotalTweet,
						timeUpdate, isLiked, isDisliked, postParentRT,
						postObj.getInt("type"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			txtPostDetailTitle.setText(postAuthorName);
			// The title now ends with an arrow and the thread title. Position 12 gives "12."
			// followed by the author name, " ▶ " and the title.
			txtPostTitle
					.setText(postPosition + "." + postAuthorName + " \u25b6 " + threadTitle);
			edtPostContent.setHint("@"+postPosition);

			// The avatar here uses plain rounded corners with radius 10, not the vignette
			// displayer used in onCreate.
			DisplayImageOptions options_roundness = new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY)
					.showImageOnFail(
							getResources().getIdentifier(
									"fg_default_user_icon_s", "drawable",
									getPackageName()))
					.showImageForEmptyUri(
							getResources().getIdentifier(
									"fg_default_user_icon_s", "drawable",
									getPackageName()))
					.displayer(new RoundedBitmapDisplayer(10)).build();
			DisplayImageOptions options_square = new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY)
					.showImageOnFail(
							getResources().getIdentifier(
									"fg_chat_bg_media_00", "drawable",
									getPackageName()))
					.showImageForEmptyUri(
							getResources().getIdentifier(
									"fg_chat_bg_media_00", "drawable",
									getPackageName()))
					.build();

			ImageLoader.getInstance().displayImage(postAuthorAvatar,
					imgAvatar, options_roundness);
			displayTextReply(txtPostContent, postContent);
			txtTimeUpdate.setText(GlobalData.getStandardTime(timeUpdate));

			// postImg must be non-null here. An empty string hides the image view.
			if (!postImg.equals("")) {
				imgPost.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(postImg, imgPost,
						options_square);
			} else {
				imgPost.setVisibility(View.GONE);
			}
			// Tapping the post image opens it in a dialog, reading postImg at tap time.
			imgPost.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					GlobalData.showDialogImage(postImg,
							PostDetailActitity.this, GlobalData.DEFAULT_IMG_VIEW);
				}
			});

			// Builds the like row the same way as callbackAfterLikePost, from the freshly parsed
			// count.
			String likeStr = getResources().getString(
					getResources().getIdentifier("fg_post_detail_like_count",
							"string", getPackageName()));
			String likeJsonStr = getResources().getString(
					getResources().getIdentifier("fg_post_detail_like_element",
							"string", getPackageName()));

			likeStr = likeStr.replace("{X0}", Integer.toString(postTotalLike));
			likeJsonStr = likeJsonStr.replace("{X0}",
					Integer.toString(postTotalLike));

			if (postTotalLike == 0) {
				llLikeCount.setVisibility(View.GONE);

			} else {
				llLikeCount.setVisibility(View.VISIBLE);
				txtLikeCount.setVisibility(View.VISIBLE);

				if (postTotalLike == 1 && GlobalData.LANGUAGE.equals("en")) {
					likeStr = likeStr.replace("people", "person");
					likeStr = likeStr.replace("like", "likes");
					likeJsonStr = likeJsonStr.replace("people", "person");
				}

				GlobalData.setTextColor(txtLikeCount, likeStr, likeJsonStr,
						Color.BLACK);
			}

			if (isLiked) {
				btnLike.setImageResource(getApplication()
						.getResources()
						.getIdentifier("fg_thread_1st_like_button_active",
								"drawable", getApplication().getPackageName()));
			} else {
				btnLike.setImageResource(getApplication().getResources()
						.getIdentifier("fg_like_btn_style", "drawable",
								getApplication().getPackageName()));
			}

			// parent post layout
			if (parentRetweet != null && parentRetweet.equals("")) {
				llParentPost.setVisibility(View.GONE);
			} else {
				llParentPost.setVisibility(View.VISIBLE);
				LayoutInflater inflater1 = (LayoutInflater) getBaseContext()
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				View retweeted_post_layout = inflater1.inflate(
						getResources().getIdentifier(
								"fg_retweeted_post_layout", "layout",
								getPackageName()), null);

				ImageView imgParentAvatar = (ImageView) retweeted_post_layout
						.findViewById(getResources().getIdentifier(
								"imgParentAvatar", "id", getPackageName()));
				TextView txtParentTitle = (TextView) retweeted_post_layout
						.findViewById(getResources().getIdentifier(
								"txtParentTitle", "id", getPackageName()));
				TextView txtParentTimeCreate = (TextView) retweeted_post_layout
						.findViewById(getResources().getIdentifier(
								"txtParentCreatedTime", "id", getPackageName()));
				TextView txtParentPostContent = (TextView) retweeted_post_layout
						.findViewById(getResources().getIdentifier(
								"txtParentContent", "id", getPackageName()));
				ImageView imgParentImg = (ImageView) retweeted_post_layout
						.findViewById(getResources().getIdentifier(
								"imgParentPostImage", "id", getPackageName()));
				// Any failure while reading the parent object skips attaching the new layout. The
				// box stays visible with whatever it held before.
				try {
					DisplayImageOptions options_round_parent = new DisplayImageOptions.Builder()
							.cacheOnDisk(true)
							.bitmapConfig(Bitmap.Config.RGB_565)
							.imageScaleType(ImageScaleType.EXACTLY)
							.showImageOnLoading(
									getResources().getIdentifier(
											"fg_default_user_icon_s",
											"drawable", getPackageName()))
							.showImageOnFail(
									getResources().getIdentifier(
											"fg_default_user_icon_s",
											"drawable", getPackageName()))
							.showImageForEmptyUri(
									getResources().getIdentifier(
											"fg_default_user_icon_s",
											"drawable", getPackageName()))
							.displayer(new RoundedBitmapDisplayer(5)).build();
					ImageLoader
							.getInstance()
							.displayImage(
									parent.getJSONObject("author").getString(
											"avatar"), imgParentAvatar,
									options_round_parent);
					txtParentTitle.setText(parent.getInt("order") + "."
							+ parent.getJSONObject("author").getString("name"));
					txtParentTimeCreate.setText(GlobalData
							.getStandardTime(parent.getInt("updated_at")));

					// A deleted parent shows a placeholder text and no image.
					if (parent.getBoolean("deleted")) {
						txtParentPostContent
								.setText(getResources()
										.getString(
												getResources()
														.getIdentifier(
																"fg_post_deleted",
																"string",
																getPackageName())));
						imgParentImg.setVisibility(View.GONE);
					} else {
						// The parent image is loaded with the loader's default options, so it uses
						// whatever configuration was last set with init.
						if (!parent.getJSONObject("content").getString("image")
								.equals("")) {
							ImageLoader
									.getInstance()
									.displayImage(
											parent.getJSONObject("content")
													.getString("image"),
											imgParentImg);
						} else {
							imgParentImg.setVisibility(View.GONE);
						}
						// Parent text uses the same plain-or-JSON format as displayTextReply, and
						// the JSON form passes false as the plain flag.
						if (GlobalData
								.isJSONObject(parent.getJSONObject("content")
										.getString("text"))) {
							OnClickListener onClickListener = new OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							};
							try {
								JSONObject parentObj;
								parentObj = new JSONObject(parent
										.getJSONObject("content").getString(
												"text"));
								String text = parentObj.getString("text");
								String size = parentObj.getString("size");
								JSONArray bolds = parentObj
										.getJSONArray("bold_indexes");
								GlobalData.showSpanText(txtParentPostContent,
										text, false, bolds, size,
										onClickListener);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else {
							OnClickListener onClickListener = new OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							};

							GlobalData.showSpanText(txtParentPostContent,
									parent.getJSONObject("content").getString(
											"text"), true, null, "",
									onClickListener);

						}

					}

					// Any earlier parent layout is removed first, so the newly filled copy is
					// always attached.
					llParentPost.removeAllViews();
					llParentPost.addView(retweeted_post_layout);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// Replies are requested only after the post info has been handled, so the header is
			// always filled first.
			GetPostDetail task = new GetPostDetail(PostDetailActitity.this,
					GlobalData.BASE_URL + "/api/v1/apps/"
							+ GlobalData.APP_ID + "/user/"
							+ GlobalData.USER_ID + "/post/" + postId
							+ "/relation/" + "?h="
							+ GlobalData.getAuthentication());
			task.execute();

		}

	}
	
	/**
	 * On success it replaces mReply with the fetched list and installs a new adapter built with
	 * the current isJoined, dropping any rows loaded before. A failure keeps the current list and
	 * adapter.
	 */
	public void callbackAfterGetPostDetail(boolean value, ArrayList<Post> mReplyList){
		if (value) {
			mReply = mReplyList;
			mAdapter = new PostDetailAdapter(PostDetailActitity.this, getApplication()
					.getResources().getIdentifier("fg_timeline_item_layout",
							"id", getApplication().getPackageName()), mReply,
					isJoined, PostDetailActitity.this);
			
			list.setAdapter(mAdapter);
		}
	}
	
}
