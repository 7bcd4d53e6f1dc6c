package jp.co.imobile.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Icon ad AdView
 *
 */
@SuppressWarnings("deprecation")
public final class AdIconView extends AdView {

	//////////////////////////////////////////////////////////
	// Define
	//////////////////////////////////////////////////////////
	// whether the touch action is masked with ACTION_MASK
	private static final boolean multiTouchEnabled = true;

	/**
	 * Posting to the main looper means refreshTask always runs on the UI thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	// current ad info
	final AtomicReference displayState =
			new AtomicReference(AdInfo.NONE);

	// thread restraint flag
	final AtomicBoolean paused = new AtomicBoolean(false);

	// User-specified runState (default): normal operation. 
	AdViewRunMode runMode = AdViewRunMode.NORMAL;
	
	// Measurement size
	private int cachedTextSize = 0;

	// 広告の個数
	int iconCount = 4;
	

	//////////////////////////////////////////////////////////
	// Structure
	//////////////////////////////////////////////////////////
	// the face of (flip element)
	ViewFlipper flipper;

	RelativeLayout iconContainer;

	// pointers to the error display
	TextView errorText;

	// the request listener
	AdIconCallback requestListener;

	// state observer
	final AdDeliveryHandler stateObserver = new AdIconDeliveryListener(this);
	
	/**
	 *  画面のオン・オフを検出するブロードキャストレシーバ
	 */
	private final BroadcastReceiver screenReceiver =
			new ScreenStateReceiver(this);

	/**
	 * ネットワークの切断/接続検出ブロードキャストレシーバを定義
	 */
	private final BroadcastReceiver connectivityReceiver =
			new NetworkStateReceiver(this);
	

	// Refresh threads
	private final Runnable refreshTask =
			new AdIconStatusChecker(this);

	// Adcontroller
	final AdController controller;

	// view event listener
	private AdViewStateListener viewStateListener;

	// The overlay view displayed in the click
	private View touchHighlight;

	// Margin detected touch end
	private final int touchMargin;

	// Application context of
	private final Context appContext;

	// Screen information
	final DisplaySettings screenInfo;
	
	// icon layout definition
	private AdIconViewParams iconParams;

	//////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////
	/**
	 * Constructor used when instantiating from code
	 *
	 * @param context The Context the view is running in, through which it
	 *        can access the current theme, resources, etc.
	 */
	public AdIconView(final Context context) {
		this(context, null, 0);
	}

	/**
	 * Constructor used when instantiating from Layout XML
	 *
	 * @param context The Context the view is running in, through which it
	 *        can access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public AdIconView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}


	/**
	 * Constructor used when instantiating from Layout XML
	 *
	 * @param context The Context the view is running in, through which it
	 *        can access the current theme, resources, etc.
	 * @param attrs a collection of attributes, as found associated with a tag
	 *        in an XML document
	 * @param defStyle the default style to apply to this view. If 0, no style
	 *        will be applied (beyond what is included in the theme.
	 *        This may either be an attribute resource, whose value
	 *        will be retrieved from the current theme, or an explicit style
	 *        resource.
	 */
	public AdIconView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);

		// if the view is created in edg view
		if (isInEditMode()) {
			// do not assign a AdController(not communicate in edg mode)
			controller = null;
			// The final fields must be assigned on every path, so edit mode sets them to null or 0
			// and returns before any controller or layout is built.
			touchMargin = 0;
			appContext = null;
			screenInfo = null;
			showEditModePreview(context);
			return;
		}

		appContext = context.getApplicationContext();
		screenInfo = new DisplaySettings(appContext, (byte) 0);
		controller = initialize(appContext, attrs, null, null, null);
		// Touches within this many pixels of a view's edge do not count as inside. Example:
		// density 1.5 gives 4 px.
		touchMargin = (int) (screenInfo.getDensity() * 3);
	}
	
	/**
	 * 
	 * @param context
	 * @param partnerId
	 * @param mediaId
	 * @param spotId
	 */
	public AdIconView(Context context, Integer partnerId, int mediaId, int spotId) {
		super(context);

		// if the view is created in edg view
		if (isInEditMode()) {
			// do not assign a AdController(not communicate in edg mode)
			controller = null;
			touchMargin = 0;
			appContext = null;
			screenInfo = null;
			showEditModePreview(context);
			return;
		}

		// default
		iconCount = 4;
		appContext = context.getApplicationContext();
		iconParams = new AdIconViewParams(appContext);
		screenInfo = new DisplaySettings(appContext, (byte) 0);
		controller = initialize(appContext, null, partnerId, mediaId, spotId);
		touchMargin = (int) (screenInfo.getDensity() * 3);
	}
	
	/**
	 * 
	 * @param context
	 * @param partnerId
	 * @param mediaId
	 * @param spotId
	 * @param iconCount
	 * @param iconParams
	 */
	public AdIconView(Context context, Integer partnerId, int mediaId, int spotId, int iconCount, AdIconViewParams iconParams) {
		super(context);

		// if the view is created in edg view
		if (isInEditMode()) {
			// do not assign a AdController(not communicate in edg mode)
			controller = null;
			touchMargin = 0;
			appContext = null;
			screenInfo = null;
			showEditModePreview(context);
			return;
		}

		// Only an upper bound of 10 is applied to the requested icon count.
		this.iconCount = iconCount > 10 ? 10 : iconCount;
		appContext = context.getApplicationContext();
		this.iconParams = iconParams;
		screenInfo = new DisplaySettings(appContext, (byte) 0);
		controller = initialize(appContext, null, partnerId, mediaId, spotId);
		touchMargin = (int) (screenInfo.getDensity() * 3);
	}
	
	/**
	 * 
	 * @param context
	 * @param partnerId
	 * @param mediaId
	 * @param spotId
	 * @param iconParams
	 */
	public AdIconView(Context context, Integer partnerId, int mediaId, int spotId, AdIconViewParams iconParams) {
		super(context);

		// if the view is created in edg view
		if (isInEditMode()) {
			// do not assign a AdController(not communicate in edg mode)
			controller = null;
			touchMargin = 0;
			appContext = null;
			screenInfo = null;
			showEditModePreview(context);
			return;
		}

		// default
		iconCount = 4;
		appContext = context.getApplicationContext();
		this.iconParams = iconParams;
		screenInfo = new DisplaySettings(appContext, (byte) 0);
		controller = initialize(appContext, null, partnerId, mediaId, spotId);
		touchMargin = (int) (screenInfo.getDensity() * 3);
	}

	/**
	 * タイトルが指定の幅に収まる最大のフォントサイズを算出
	 * 
	 * 2回目以降は計算済みの数値(cachedTextSize)を返す
	 * @param baseFontSize 上限のフォントサイズ
	 * @param layoutWidthPx 
	 * @return 算出したフォントサイズ
	 */
	private int calculateTextSize(final int baseFontSize, final int layoutWidthPx, final TextView tv) {
		// Zero means "not yet computed". Sizes 36 down to 3 are tried until the sample text fits
		// layoutWidthPx, and the result is then capped at baseFontSize. If nothing fits down to 3,
		// the cache stays 0 and the next call measures again.
		if (cachedTextSize == 0) {
			for (int textSize = 36; textSize > 2; textSize--) {
				// This changes the passed TextView's size as a side effect of measuring. The
				// caller must set the final size afterwards.
				tv.setTextSize(textSize);
				if (layoutWidthPx >= tv.getPaint().measureText("オススメゲーム ")) {
					cachedTextSize = textSize;
					break;
				}
			}
			if (cachedTextSize > baseFontSize) {
				cachedTextSize = baseFontSize;
			}
			return cachedTextSize;
		} else {
			return cachedTextSize;
		}
	}
	
	/**
	 * レイアウト設定
	 * @param width
	 * @param height
	 * @return
	 */
	private static RelativeLayout.LayoutParams createLayoutParams(
			final int width, final int height) {
		return new RelativeLayout.LayoutParams(width, height);
	}

	/**
	 * create an AdIconView.
	 * (called "Dynamic AdIconView creation" in help)
	 * @param context
	 * @param partnerId partnerID of valid value
	 * @param mediaId The mediaId of valid Value
	 * @param spotId The spotId of valid value
	 * @param iconCount
	 * @param iconParams
	 * @return AdIconView instance
	 */
	private static AdIconView createInstance(final Context context,final Integer partnerId, final int mediaId, final int spotId, final int iconCount, final AdIconViewParams iconParams) {
		return new AdIconView(context, partnerId, mediaId, spotId, iconCount, iconParams);
	}

	/**
	 * EditMode用のPreview表示
	 * @param context
	 */
	private void showEditModePreview(final Context context) {
		// TextViewを生成する
		TextView preview = new TextView(context);
		// レイアウトを指定する
		preview.setText("i-mobile AdIcobVeiw ver1.5.0");
		preview.setPadding(5, 5, 5, 5);
		preview.setTextColor(Color.WHITE);
		preview.setTextSize(14);
		addView(preview,new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		final GradientDrawable background = createHighlightDrawable();
		setBackgroundDrawable(background);
		background.setCallback(null);
	}

	/**
	 * Show the error text instead of the ads
	 * @param message error message
	 */
	void showError(final String message) {
		// Resetting to NONE makes handleTouch ignore touches while the error page is shown.
		displayState.set(AdInfo.NONE);
		setVisibility(View.VISIBLE);
		errorText.setText(message);
		flipper.setDisplayedChild(FlipperPage.ERROR_DISP.getIndex());
	}

	/**
	 * Pass the request result to the request listener, if one is set
	 * @param result request result
	 */
	void notifyRequestResult(final AdRequestResult result) {
		if (requestListener != null) {
			requestListener.notifyFailed(result);
		}
	}

	/**
	 * Stops the view on a request error and tells the request listener
	 * @param result the error
	 */
	final void stopWithError(final AdRequestResult result) {
		stopRefresh();
		notifyRequestResult(result);
	}

	/**
	 * EASY_MANUAL: the ads of one start() are shown; the view waits for the next start()
	 */
	final void completeManualDeliver() {
		paused.set(true);
		AdLog.info("end of deliver for manual", this);
	}

	/**
	 * tryScheduleRefresh
	 * @param delayTime
	 * @return
	 */
	boolean tryScheduleRefresh(final long delayTime) {
		boolean result = false;
		if (runMode.getState().canStart(this)) {
			scheduleRefresh(delayTime);
			result = true;
		} else {
			AdLog.debug("cancel adview start for run state", this);
		}
		return result;
	}

	/**
	 * Touch Event Processing: an ad display by click
	 *
	 * @param event is a MotionEvent
	 */
	boolean handleTouch(final MotionEvent event, final View touchView) {
		try {
			// show no ad screen then do not process touch
			if (displayState.get().equals(AdInfo.NONE)) { 
				// With no ad shown, touches are consumed without highlighting or changing the
				// refresh schedule.
				return true;
			}

			final boolean insideMargin; 
			final int action;
			if (multiTouchEnabled) {
				// Masking removes the pointer index, so secondary-pointer events compare equal to
				// the plain action constants.
				action = event.getAction() & MotionEvent.ACTION_MASK;
			} else {
				action = event.getAction();
			}

			switch (action) {

			case MotionEvent.ACTION_DOWN:
				insideMargin = isTouchInside(event, touchView);
				if (insideMargin) {
					touchHighlight.layout(touchView.getLeft(), touchView.getTop(),
							touchView.getRight(), touchView.getBottom());
					touchHighlight.setVisibility(View.VISIBLE);
				}
				// Rotation is paused while the finger is down, so the ad does not change under the
				// touch. It resumes after 750 ms on cancel, outside, or a release off the icon.
				tryStopRefresh();
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				touchHighlight.setVisibility(View.INVISIBLE);
				if (!tryScheduleRefresh(750)) {
					break;
				}
				break;

			case MotionEvent.ACTION_UP:
				touchHighlight.setVisibility(View.INVISIBLE);
				insideMargin = isTouchInside(event, touchView);
				if (insideMargin) {
					// A release inside the margin opens the ad, and refresh is not rescheduled
					// here.
					showAd();
				} else {
					if (!tryScheduleRefresh(750)) {
						break;
					}
				}
				break;

			case MotionEvent.ACTION_MOVE:
				insideMargin = isTouchInside(event, touchView);
				if (insideMargin) {
					touchHighlight.layout(touchView.getLeft(), touchView.getTop(),
							touchView.getRight(), touchView.getBottom());
					touchHighlight.setVisibility(View.VISIBLE);
					tryStopRefresh();
				} else {
					touchHighlight.setVisibility(View.INVISIBLE);
				}
				break;
			}
		} catch (Exception e) {
			AdLog.error("(IM)AdIconView:", e);
			// Returning false reports the event as unhandled after a failure.
			return false;
		}
		return true;
	}

	/**
	 * スケジュールされたタスクを実行
	 * @param delayTime the ad refresh delay (ms)
	 */
	final void scheduleRefresh(final long delayTime) {
		// paused is cleared before the task is posted. Any pending refreshTask is removed first,
		// so repeated calls leave exactly one pending run, using the latest delay.
		paused.set(false);

		// 停止条件ではなければフラグを起立
		if (!runMode.getState().isStopState()) {
			// refreshEnabled is only switched on here, never off. The controller's request count
			// is then synced to iconCount for MixedAdRequest controllers.
			controller.refreshEnabled.compareAndSet(false, true);
		}
		
		// ExternalCLASDリクエストを受け付けるコントローラのリクエスト個数をレイアウト定義に合わせる
		if (controller instanceof MixedAdRequest) {
			((MixedAdRequest)controller).adCount = iconCount;
		}

		// タスク停止
		mainHandler.removeCallbacks(refreshTask);
		// タスク開始
		mainHandler.postDelayed(refreshTask, delayTime);
	}

	/**
	 * Check if touch event is inside a valid button area 
	 * @param event is a MotionEvent
	 * @param pushedView is a pushed View
	 * @return boolean
	 */
	private boolean isTouchInside(final MotionEvent event, final View pushedView) {
		final float x = event.getX();
		final float y = event.getY();
		final float height = pushedView.getHeight();
		final float width = pushedView.getWidth();

		// boolean for were to take margins into consideration
		// margin are an invisible flag to the user
		final boolean condition = (x > touchMargin && x < width - 1 - touchMargin)
				&& (y > touchMargin && y < height - 1 - touchMargin);

		// Strict bounds on both sides. Example: a 57 px icon with a 4 px margin accepts x only in
		// (4, 52). Touches reported with any edge flag set are rejected.
		return condition && event.getEdgeFlags() == 0;
	}

	/**
	 * create an AdIconView.
	 * (called "Dynamic AdIconView creation" in help)
	 * @param context
	 * @param mediaId The mediaId of valid Value
	 * @param spotId The spotId of valid value
	 * @return AdIconView instance
	 */
	static public AdIconView create_2(Context context, int mediaId, int spotId) {
		return AdIconView.createInstance(context, null, mediaId, spotId, 4, new AdIconViewParams(context.getApplicationContext()));
	}

	/**
	 * 
	 * @param context
	 * @param mediaId
	 * @param spotId
	 * @param iconCount
	 * @return
	 */
	static public AdIconView create_3(Context context, int mediaId, int spotId, int iconCount) {
		return AdIconView.createInstance(context, null, mediaId, spotId, iconCount, new AdIconViewParams(context.getApplicationContext()));
	}
	
	/**
	 * 
	 * @param context
	 * @param mediaId
	 * @param spotId
	 * @param iconCount
	 * @param iconParams
	 * @return
	 */
	static public AdIconView create(Context context, int mediaId, int spotId, int iconCount, AdIconViewParams iconParams) {
		return AdIconView.createInstance(context, null, mediaId, spotId, iconCount, iconParams);
	}
	
	/**
	 * 
	 * @param context
	 * @param mediaId
	 * @param spotId
	 * @param iconParams
	 * @return
	 */
	static public AdIconView create(Context context, int mediaId, int spotId, AdIconViewParams iconParams) {
		return AdIconView.createInstance(context, null, mediaId, spotId, 4, iconParams);
	}


	/**
	 * create an AdIconView.
	 * (called "Dynamic AdIconView creation" in help)
	 * @param context
	 * @param partnerId partnerID of string value
	 * @param mediaId The mediaId of string value
	 * @param spotId The spotId of string value
	 * @return AdIconView instance; if a value is not a number string, a view with invalid ids (-1) is returned
	 */
	static public AdIconView create_4(Context context, String partnerId, String mediaId, String spotId) {
		AdIconView		view;
		try {
			final int pi = Integer.parseInt(partnerId);
			final int mi = Integer.parseInt(mediaId);
			final int si = Integer.parseInt(spotId);
			final AdIconViewParams ip = new AdIconViewParams(context.getApplicationContext());
			view = AdIconView.createInstance(context, pi, mi, si, 4,ip);
		} catch (NumberFormatException e) {
			// All ids become -1 when any string fails to parse. The -1 partner id makes initialize
			// return the dummy controller.
			view = new AdIconView(context, -1, -1, -1);
		}
		return view;
	}
	
	// create an AdIconView.
	// (called "Dynamic AdIconView creation" in help)
	// @param context
	// @param mediaId The mediaId of valid Value
	// @param spotId The spotId of valid value
	static public AdView create(Context context, int mediaId, int spotId) {
		return AdIconView.create_2(context, mediaId, spotId);
	}

	// create an AdIconView.
	// (called "Dynamic AdIconView creation" in help)
	// @param context
	// @param mediaId The mediaId of valid Value
	// @param spotId The spotId of valid value
	// @param iconCount 
	static public AdView create(Context context, int mediaId, int spotId, int iconCount) {
		return AdIconView.create_3(context, mediaId, spotId, iconCount);
	}

	// create an AdIconView.
	// (called "Dynamic AdIconView creation" in help)
	// @param context
	// @param partnerId The partnerId of String value
	// @param mediaId The mediaId of String value
	// @param spotId The spotId of String value
	static public AdView create(Context context, String partnerId, String mediaId, String spotId) {
		return AdIconView.create_4(context, partnerId, mediaId, spotId);
	}

	/**
	 * @param context
	 * @param mediaId
	 * @param spotId
	 * @param iconCount
	 * 
	 * @return
	 */
	static public AdIconView createForAdWhirl_2(final Context context, final int mediaId, final int spotId, final int iconCount) {
		return AdIconView.createInstance(context, null, mediaId, spotId, iconCount, new AdIconViewParams(context.getApplicationContext()));
	}
	static public AdIconView createForAdWhirl(final Context context, final int partnerId, final int mediaId, final int spotId, final int iconCount) {
		final AdIconViewParams ip = new AdIconViewParams(context.getApplicationContext());
		return AdIconView.createInstance(context, partnerId, mediaId, spotId, iconCount, ip);
	}
	/**
	 * @param context
	 * @param partnerId
	 * @param mediaId
	 * @param spotId
	 * @param iconCount
	 * @param ip
	 * @return
	 */
	static public AdIconView createForAdWhirl(final Context context, final int partnerId, final int mediaId, final int spotId, final int iconCount, final AdIconViewParams ip) {
		return AdIconView.createInstance(context, partnerId ,mediaId, spotId, iconCount, ip);
	}
	/**
	 * @param context
	 * @param mediaId
	 * @param spotId
	 * @param iconCount
	 * @return
	 */
	static public AdView createForAdWhirl(final Context context, final int mediaId, final int spotId, final int iconCount) {
		return AdIconView.createForAdWhirl_2(context, mediaId, spotId, iconCount);
	}
	
	/**
	 * Consults the stop condition of the run state and attempts to stop the view
	 *
	 * @return true if stop process is executed, false if the run state does not allow stopping
	 */
	final boolean tryStopRefresh() {
		boolean result = false;
		// A local copy is used so the check and the log refer to one run mode even if setRunState
		// is called concurrently.
		final AdViewRunMode runMode = this.runMode;
		if (runMode.getState().canStop()) {
			// stopRefresh sets paused, stops loading, removes the pending refreshTask and releases
			// the controller, in that order.
			stopRefresh();
			result = true;
		} else {
			AdLog.debug("cancel adview stop for run state", this);
		}
		return result;
	}

	/**
	 * force stop
	 */
	private void stopRefresh() {
		// 停止フラグを立てる
		paused.set(true);
		// 広告取得終了
		controller.stopLoading();
		// 周期処理終了
		mainHandler.removeCallbacks(refreshTask);
		// release the controller
		controller.release();
	}

	/**
	 * a display ad(in front of the user)
	 */
	@Override
	final void showAd() {
		// adの情報を取得
		final AdInfo info = (AdInfo) displayState.get();

		// 広告表示
		if (info != null) {
			// The request listener is handed to the controller again before each display, because
			// release() may have detached it.
			attachRequestListener();
			controller.displayAd(info);
		}
	}


	@Override
	final void attachRequestListener() {
		if (requestListener != null) {
			controller.setListener(requestListener);
		}
	}

	/**
	 * Right to use for debugging: list AdView the contents of the log
	 *
	 * @return String format is:
	 * ",partnerId:..,mediaId:..,spotId:..,run state:.."
	 */
	@Override
	public final String getLogContents() {
		final StringBuilder buf = new StringBuilder();

		buf.append(",partnerId:")
				.append(controller.getPartnerId())
				.append(",mediaId:")
				.append(controller.getMediaId())
				.append(",spotId:")
				.append(controller.getSpotId())
				.append(",run state:")
				.append(runMode.getState().toString());

		return buf.toString();
	}

	/**
	 * Get user-specified operating state information(AdViewRunMode)
	 * @return user-specified run state
	 */
	@Override
	public final AdViewRunMode getRunState() {
		return runMode;
	}

	/**
	 * Initialize the view and click reaction and register the receiver
	 *
	 * @param context Application Context from
	 * @return Adcontroller -- a dummy controller is returned if a permission is missing or the parameters are incorrect.
	 */
	protected final AdController initialize(final Context context,
			final AttributeSet attrs,final Integer partnerId, final Integer mediaId, final Integer spotId) {
		String		mid = null, asid = null;
		AdController	iadController;
		try {
			beforeInitialize();
			// mediaId
			int pi = -1, mi, si;
			boolean testing = false, sending = true;
			// get meta data
			final ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), 128);
			if (appInfo.metaData != null) {

				final Bundle bundle = appInfo.metaData;
				// The publisher id defaults to -1, which later yields the dummy controller unless
				// a partnerId argument is given.
				pi = bundle.getInt("i-mobile_Publisher_ID", -1);
				testing = bundle.getBoolean("i-mobile_Testing", false);
				AdLog.setTesting(testing);
				sending = bundle.getBoolean("i-mobile_SendID", true);
				AdLog.setSendId(sending);
				AdLog.setForceLogging(bundle.getBoolean("i-mobile_ForceLogging", false));
				AdLog.setHouseAdRandomDeliver(bundle.getBoolean("i-mobile_HouseAdRandomDeliver", true));
			}

			if (attrs != null) {
				// mediaId
				mid = attrs.getAttributeValue(null, "mid");
				// A missing or non-numeric "mid" or "asid" attribute throws NumberFormatException.
				// The catch then returns the dummy controller, even though some of the views may
				// already have been added.
				mi = Integer.parseInt(mid);

				// spotId
				asid = attrs.getAttributeValue(null, "asid");
				si = Integer.parseInt(asid);

				/*******************************************************************************
				 * レイアウト設定
				 *******************************************************************************/ 
				// 生成
				iconParams = new AdIconViewParams(context);
				// 広告の個数を設定(※ 10 個を最大値とする)
				iconCount = attrs.getAttributeIntValue(null, "iconNumber", iconCount);
				// At most 10 icons. This also keeps icon ids below the title id range.
				if (iconCount > 10) iconCount = 10;
				// 幅をセット
				iconParams.setAdIconViewLayoutWidth(attrs.getAttributeIntValue(null, "adIconViewLayoutWidth", 0));
				//	アイコンサイズ
				iconParams.setIconSize(attrs.getAttributeIntValue(null, "iconSize", 57));
				// アイコンの Gravuty の設定
				iconParams.setIconGravity(attrs.getAttributeValue(null, "iconGravity"));
				// アイコン間のマージンの設定
				iconParams.setIconSpaceMargin(attrs.getAttributeIntValue(null, "iconSpaceMargin", 20));
				// 広告アイコンのレイアウトの左端のマージン
				iconParams.setIconMarginLeft(attrs.getAttributeIntValue(null, "iconMarginLeft", 10));
				// 広告アイコンのレイアウトの右端のマージン
				iconParams.setIconMarginRight(attrs.getAttributeIntValue(null, "iconMarginRight", 10));
				// 広告タイトルトアイコンの上部のマージン
				iconParams.setIconMarginTop(attrs.getAttributeIntValue(null, "iconMarginTop", 0));
				// 広告タイトルとアイコンの下部のマージン
				iconParams.setIconMarginBottom(attrs.getAttributeIntValue(null, "iconMarginBottom", 0));
				// アイコンの配置(Viewの横幅に余裕がある時、マージンを調整して均等に配置するか)
				iconParams.setIconJustify(attrs.getAttributeBooleanValue(null, "iconJustify", true));
				// タイトルの文字数制限
				iconParams.setIconTitleLengthCut(attrs.getAttributeBooleanValue(null, "iconTitleLengthCut", true));
				// タイトルを表示するかどうかの選択する。
				iconParams.setIconTitleEnable(attrs.getAttributeBooleanValue(null, "iconTitleEnable", true));
				// タイトルのフォント名を設定（ttf,otf）
				iconParams.setIconTitleFontFileName(attrs.getAttributeValue(null, "iconTitleFontFileName"));
				// タイトルのフォントサイズを設定（数値のみ）
				iconParams.setIconTitleFontSize(attrs.getAttributeIntValue(null, "iconTitleFontSize", attrs.getAttributeIntValue(null, "iconTitleFontSiz", 24)));
				// タイトルのフォントの色を設定
				iconParams.setIconTitleFontColor(attrs.getAttributeIntValue(null, "iconTitleFontColor", 0xFFFFFFFF));
				// タイトルの配置を設定
				iconParams.setIconTitleGravity(attrs.getAttributeValue(null, "iconTitleGravity"));
				// タイトルに影を追加するかどうか
				iconParams.setIconTitleShadowEnable(attrs.getAttributeBooleanValue(null, "iconTitleShadowEnable", true));
				// タイトルの影の色を設定
				iconParams.setIconTitleShadowColor(attrs.getAttributeIntValue(null, "iconTitleShadowColor", 0xFF000000));
				// タイトルの影のx座標をずらす
				iconParams.setIconTitleShadowDx(attrs.getAttributeFloatValue(null, "iconTitleShadowDx", 1.2f));
				// タイトルの影のy座標をずらす
				iconParams.setIconTitleShadowDy(attrs.getAttributeFloatValue(null, "iconTitleShadowDy", 1.2f));
				// タイトルの影の強調化
				iconParams.setIconTitleShadowRadus(attrs.getAttributeFloatValue(null, "iconTitleShadowRadus", 0.1f));
				/*******************************************************************************/
			} else {
				// This unboxes mediaId and spotId. A null here throws, and the catch below returns
				// the dummy controller.
				mi = mediaId;
				si = spotId;
			}

			// tag
			Log.v("テスト", "ビューの初期化");

			// view setting
			setClickable(true);
			setFocusable(true);
			setFocusableInTouchMode(true);
			// 最上位レイアウト
			flipper = new FlipperView(context);
			// The flipper is inserted at index 0, and touchHighlight is added later. This keeps
			// the highlight drawn above the icons.
			addView(flipper, 0, createLayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

			// definition of Ad icon area
			iconContainer =  new RelativeLayout(context);
			// Flipper page order is the icon container first and errorText second. showError
			// selects FlipperPage.ERROR_DISP by index, so that index must match this order.
			flipper.addView(iconContainer, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			// Gravity の設定
			iconContainer.setGravity(iconParams.getIconGravity());

			// フォントの読み込み
			final Typeface fontTypeface = iconParams.loadTypeface(context);
			// Width の設定
			int layoutWidth;
			if (iconParams.getAdIconViewLayoutWidth() == 0)
				layoutWidth = (int) Math.floor(screenInfo.getScreenWidth() * 0.99) - (iconParams.getIconMarginLeft() + iconParams.getIconMarginRight());
			else
				layoutWidth = iconParams.getAdIconViewLayoutWidth() - (iconParams.getIconMarginLeft() + iconParams.getIconMarginRight());
			// アイコンがlayout Widthに収まらない場合
			if ((iconCount * iconParams.getIconSize()) + (iconParams.getIconSpaceMargin() * (iconCount - 1)) > layoutWidth) {

				// アイコン間のマージンを段々と下げていき、layoutWidthの収まるように計算
				int space;
				// The gap between icons shrinks one step at a time from its configured value and
				// stops at the first gap that fits. The loop never tries a gap of 5 or less. If a
				// fitting gap is found, the icon size is left alone.
				for (space = iconParams.getIconSpaceMargin(); space > 5; --space) {
					if (((iconCount * iconParams.getIconSize()) + (space * (iconCount - 1))) <= layoutWidth) {
						iconParams.setIconSpaceMargin(space, false);
						break;
					}
				}
				// それでも収まらない場合
				// アイコンを段々とサイズを下げていく。
				if (space == 5) {
					// This runs only when the gap loop ended at 5 without fitting, or when the gap
					// started at exactly 5. The gap is pinned at 5 and the icon size is reduced
					// instead.
					iconParams.setIconSpaceMargin(space, false);
					int size;
					// Icon sizes are tried from the current size down to 21, and the row must be
					// strictly narrower than the layout width. If no size fits, the icon size
					// stays unchanged.
					for (size = iconParams.getIconSize(); size > 20; --size ) {
						if ((iconCount * size) + ((iconCount - 1) * space) < layoutWidth) {
							iconParams.setIconSize(size, false);
							break;
						}
					}
				}
			} else {
				// layout Widthにマージンの総数が収まる場合の時
				// アイコンの間のマージンを調節(増やして最適化)
				if (iconParams.isIconJustify() == true) {
					// This is the width left over once the icons are placed, and it is spread into
					// the margins. Example: 455 - 4 * 57 = 227, so with 4 icons the gap becomes
					// 227 / 3 = 75 (integer division).
					final int available = layoutWidth - (iconCount * iconParams.getIconSize());

					if (iconCount == 1) {
						// 1個の場合中寄せするように左右のマージンを調節
						iconParams.setIconMarginRight(iconParams.getIconMarginRight() + available / 2, false);
						// A single icon is centred by adding half of the spare width to each side
						// margin.
						iconParams.setIconMarginLeft(iconParams.getIconMarginLeft() + available / 2, false);
					} else if (iconCount == 2) {
						// 2個の場合左右のマージンとマージンを調節
						iconParams.setIconSpaceMargin(available / 3, false);
						// With two icons the spare width is split three ways: gap, left margin and
						// right margin. Example: 455 - 114 = 341 gives 113 each. With three or
						// more icons, all spare width goes into the gaps.
						iconParams.setIconMarginRight(iconParams.getIconMarginRight() + available / 3, false);
						iconParams.setIconMarginLeft(iconParams.getIconMarginLeft() + available / 3, false);
					} else
						iconParams.setIconSpaceMargin(available / (iconCount - 1), false);
				}
			}
			// アイコン、タイトルのの追加
			for (int i = 1; i <= iconCount; ++i) {
				// アイコンを配置
				final AdImageView iconView = new AdImageView(context);
				// アイコンの id は 1 から始まり、タイトルの id は +100 とする
				iconView.setId(i);
				iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				final RelativeLayout.LayoutParams iconLayoutParams = createLayoutParams(iconParams.getIconSize(), iconParams.getIconSize());
				
				// arrangement between icons left right edges contain margin(margin)
				if (i ==  1)
					iconLayoutParams.setMargins(iconParams.getIconMarginLeft(), iconParams.getIconMarginTop(), iconParams.getIconSpaceMargin(), iconParams.getIconMarginBottom());
				else if (i == iconCount)
					iconLayoutParams.setMargins(0, iconParams.getIconMarginTop(), 0, iconParams.getIconMarginBottom());
				else
					iconLayoutParams.setMargins(0, iconParams.getIconMarginTop(), iconParams.getIconSpaceMargin(), iconParams.getIconMarginBottom());

				iconView.setPadding(0, 0, 2, 0);
				// Verb 1 is RelativeLayout.RIGHT_OF. Each icon is anchored to the id of the icon
				// before it, so icon ids must stay consecutive starting at 1. The first icon gets
				// the left margin and a gap on its right, middle icons get only the right gap, and
				// the last icon gets no horizontal margin.
				iconLayoutParams.addRule(1, (i -  1));	// 前のiconの右側に配置
				iconContainer.addView(iconView, iconLayoutParams);

				// タイトルを配置（アイコン下）
				TextView title = new TextView(context);
				// Title ids are the icon id + 100. Because iconCount is capped at 10, icon ids
				// (1..10) and title ids (101..110) never collide.
				title.setId(i + 100);
				if (iconParams.isIconTitleEnable() == true) {
					title.setVisibility(View.VISIBLE);
					if (iconParams.isIconTitleLengthCut() == true) {
						title.setHorizontallyScrolling(true);
						title.setEllipsize(TextUtils.TruncateAt.END);
					}
					title.setTypeface(fontTypeface);
					// calculateTextSize caches its result per view. The size found for the first
					// title is reused for every later title.
					title.setTextSize(calculateTextSize(iconParams.getIconTitleFontSize(), iconParams.getIconSize() + 30, title));
					title.setTextColor(iconParams.getIconTitleFontColor());
					title.setGravity(iconParams.getIconTitleGravity());
					// 影
					if (iconParams.isIconTitleShadowEnable() == true)
						title.setShadowLayer(iconParams.getIconTitleShadowRadus(), iconParams.getIconTitleShadowDx(), iconParams.getIconTitleShadowDy(), iconParams.getIconTitleShadowColor());
				} else
					title.setVisibility(View.GONE);
				// The title is 30 px wider than its icon. The same width is passed to
				// calculateTextSize above, so the font is measured against the width the title
				// really gets.
				final RelativeLayout.LayoutParams titleLayoutParams = createLayoutParams(iconParams.getIconSize() + 30, RelativeLayout.LayoutParams.WRAP_CONTENT);

				titleLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, iconView.getId());	// titleをアイコンの左端に揃える
				titleLayoutParams.addRule(RelativeLayout.BELOW, iconView.getId());
				// The title is aligned to the icon's left edge and shifted 15 px left. Being 30 px
				// wider, it sticks out 15 px on each side and so sits centred under the icon.
				titleLayoutParams.setMargins(-15, 0, 0, 0);
				iconContainer.addView(title, titleLayoutParams);
			}

			// touch/press highlight image
			touchHighlight = new View(context);
			touchHighlight.setLayoutParams(new ViewGroup.LayoutParams(iconParams.getIconSize(),iconParams.getIconSize()));
			final GradientDrawable background = createHighlightDrawable();
			touchHighlight.setBackgroundDrawable(background);
			touchHighlight.setVisibility(View.INVISIBLE);
			addView(touchHighlight);
			background.setCallback(null);

			// error text
			errorText = new TextView(context);
			errorText.setTextColor(0xFFFF0000);
			errorText.setTextSize(14);
			flipper.addView(errorText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			// internet permission チェック
			if (!hasPermission(context, "android.permission.INTERNET")) {
				// The permission checks run after the views are built. So a view with a dummy
				// controller still has its layout, error page and highlight.
				AdLog.getLogger().warn("i-mobile SDK","internet permission is required , did not make AdController");
				return AdControllerFactory.createDummy(context);
			}

			// network state permission チェック
			if (!hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
				AdLog.getLogger().warn("i-mobile SDK","access network state permission is required , did not make AdController");
				return AdControllerFactory.createDummy(context);
			}
			//
			// コントローラの作成
			//
			if (partnerId != null)
				pi = partnerId;

			// A partner id of -1, from the metadata default or from create_4's fallback, always
			// yields a dummy controller.
			if (pi == -1) return AdControllerFactory.createDummy(context);

			iadController = AdControllerFactory.create(context, pi, mi, si, iconCount, AdFormat.ICON);
			AdLog.getLogger().info("i-mobile SDK","(IM)AdIconView:adView initializing[params]spotId:"
					+ si + ",testing:" + testing + ",sending:"
					+ sending + ", by SDK InternalVersion:1.5.0");
		} catch (Exception e) {
			AdLog.getLogger().error("i-mobile SDK", "(IM)AdIconView:It is an initialization error. Please review setting.[params] asid:" + asid + ", mid:" + mid, e);
			iadController = AdControllerFactory.createDummy(context);
		}
		return iadController;
	}

	@Override
	public final boolean isTest() {
		boolean result = false;
		try {
			result = controller.isTest();
		} catch (Exception e) {
			AdLog.error("(IM)AdIconView:", e);
		}
		return result;
	}
	
	/**
	 * detected Attached State
	 */
	@Override
	protected final void onAttachedToWindow() {
		try {
			super.onAttachedToWindow();

			// Registration screen On / Off detection receiver
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			// Receivers are registered on the application context. They must be unregistered in
			// onDetachedFromWindow, or they outlive the view.
			appContext.registerReceiver(screenReceiver, filter);

			// Registration network On / Off detection receiver
			filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			appContext.registerReceiver(connectivityReceiver, filter);

			AdLog.debug("prepare view by onAttachedToWindow", this);
			// Refresh starts 750 ms after attach, subject to the run state.
			tryScheduleRefresh(750);
		} catch (Exception e) {
			AdLog.error("(IM)AdIconView:", e);
		}
	}

	/**
	 * detect a detached state
	 */
	@Override
	protected final void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();

			// Receiver remove
			appContext.unregisterReceiver(screenReceiver);
			// Unregistering a receiver that was never registered throws. The catch below then logs
			// it and skips the stop and release that follow.
			appContext.unregisterReceiver(connectivityReceiver);
			tryStopRefresh();

			// clean up when view is detached
			AdLog.debug("clearn up view by onDetachedFromWindow", this);

			// release the controller
			controller.release();
		} catch (Exception e) {
			AdLog.error("(IM)AdIconView:", e);
		}
	}

	/**
	 * detect shifts in focus
	 * @param hasFocus the focus state
	 */
	@Override
	public final void onWindowFocusChanged(final boolean hasFocus) {
		try {
			super.onWindowFocusChanged(hasFocus);
			if (hasFocus) {
				AdLog.debug("adview start window focus true", this);
				// notify the listener that the ad screen was dismissed
				if (viewStateListener != null
						&& controller.isAdScreenDismissed()) {
					viewStateListener.onDismissAdScreen(this);
				}
				tryScheduleRefresh(750);
			} else {
				AdLog.debug("adview stop window focus false", this);
				tryStopRefresh();
			}
		} catch (Exception e) {
			AdLog.error("(IM)AdIconView:", e);
		}
	}

	/**
	 * detect visibility changes of the window
	 * @param visibility the visibility of the window
	 */
	@Override
	protected final void onWindowVisibilityChanged(final int visibility) {
		try {
			switch (visibility) {
			case View.VISIBLE:
				AdLog.debug("adview start for visible", this);
				tryScheduleRefresh(750);
				break;

			case View.INVISIBLE:
				AdLog.debug("adview stop for invisible", this);
				tryStopRefresh();
				break;

			case View.GONE:
				AdLog.debug("adview stop for gone", this);
				tryStopRefresh();
				break;
			default:
				// Any other visibility value also stops refresh.
				tryStopRefresh();
			}
		} catch (Exception e) {
			AdLog.error("(IM)AdIconView:", e);
		}
	}

	/**
	 * Remove the callback for asynchronous ad acquisition requests
	 */
	@Override
	public final void removeOnRequestListener() {
		try {
			// Local callback is unnecessary as terminate
			controller.release();
			// The controller is released as well as the field being cleared.
			requestListener = null;
		} catch (Exception e) {
			AdLog.error("(IM)AdIconView:", e);
		}
	}

	@Override
	public final void removeOnViewStateListener() {
		try {
			viewStateListener = null;
		} catch (Exception e) {
			AdLog.error("(IM)AdIconView:", e);
		}
	}

	/**
	 * Register callback for asynchronous ad acquisition request processing
	 * This call is ignored when NULL is specified
	 * @param listener Get callback specification to perform the request process
	 */
	@Override
	public final void setOnRequestListener(final AdViewRequestListener listener) {
		if (listener == null) {
			return;
		}
		try {
			// Release the local callback for the internal
			controller.release();
			// Local callback for conversion to AdActionListener
			requestListener = new AdIconRequestCallback(this, listener);

			// Set up the local callback
			controller.setListener(requestListener);
		} catch (Exception e) {
			AdLog.error("(IM)AdIconView:", e);
		}
	}

	@Override
	public final void setOnViewStateListener(final AdViewStateListener listener) {
		if (listener == null) {
			return;
		}

		try {
			viewStateListener = listener;
		} catch (Exception e) {
			AdLog.error("(IM)AdIconView:", e);
		}
	}

	/**
	 * Specifies the specified operating conditions
	 * @param runMode the driving status specified
	 */
	@Override
	public final void setRunState(final AdViewRunMode runMode) {
		try {
			this.runMode = runMode;
			AdLog.info("set run mode", this);
		} catch (Exception e) {
			AdLog.error("(IM)AdIconView:", e);
		}
	}

	/**
	 * Specify whether to display your test ad
	 * @param test flag
	 */
	@Override
	public final void setTest(final boolean test) {
		try {
			controller.setTest(test);
		} catch (Exception e) {
			AdLog.error("(IM)AdIconView:", e);
		}
	}

	/**
	 * Start the rotation of the ad at the arbitrary timing.
	 * 
	 * @return true if the start was executed, false if the user specified run state does not allow it.
	 */
	@Override
	public final boolean start() {
		AdLog.info("start adview by client called", this);
		boolean result = false;
		try {
			// A client start uses canStartByClient rather than canStart, and refreshes immediately
			// (delay 0).
			if (runMode.getState().canStartByClient(this)) {
				scheduleRefresh(0);
				result = true;
			} else {
				AdLog.debug("cancel adview start for run state", this);
			}
		} catch (Exception e) {
			AdLog.error("(IM)AdIconView:", e);
		}
		return result;
	}

	/**
	 * Stop the rotation of the ad at any given time
	 * 
	 * @return true if the process is performed, false if an exception occurred.
	 */
	@Override
	public final boolean stop() {
		AdLog.info("stop adview by client called", this);
		boolean result = false;
		try {
			runMode.getState();
			// Unlike tryStopRefresh, this stops without consulting the run state's canStop.
			stopRefresh();
			result = true;
		} catch (Exception e) {
			AdLog.error("(IM)AdIconView:", e);
		}
		return result;
	}
}
