/*
 * Shows one web page in a WebView, chosen by the integer "type" extra: privacy, terms, help, the
 * fixed notice page, or a URL passed in the "url" extra for NOTIFY_FROM_ADMIN. onCreate looks up
 * views by resource name and configures the WebView. It then installs a WebViewClient that pins
 * link clicks to that type's page, and starts LoadWebviewAsync, which picks the URL and posts
 * loadUrl back to the UI thread. MyWebChromeClient swaps the page layout for a full-screen
 * container when the page shows a custom view such as video, and fullScreenMode lets a back press
 * leave full screen before the activity closes. If GlobalData.application was null on entry, the
 * app is reset instead of building the screen.
 */
package jp.welvivo.frienger;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.CustomViewCallback;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import jp.welvivo.frienger.utils.Log;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("SetJavaScriptEnabled")
public class PrivacyTermActivity extends Activity implements OnClickListener {
	WebView wvPrivacy;
	LinearLayout llVideoFull, llHomeMain;

	/**
	 * Filled only for NOTIFY_FROM_ADMIN from the "url" extra; LoadWebviewAsync loads it for any
	 * type other than 1 to 4.
	 */
	private String url = "";
	/**
	 * Values for the "type" extra; SettingActivity sends HELP, TERM, PRIVACY and NOTIFY.
	 */
	public static int PRIVACY = 1;
	public static int TERM = 2;
	public static int HELP = 3;
	public static int NOTIFY = 4;
	public static int NOTIFY_FROM_ADMIN = 5;
	private int type;
	/**
	 * True between onShowCustomView and onHideCustomView; onBackPressed reads it to decide whether
	 * back leaves full screen or closes the activity.
	 */
	private boolean fullScreenMode = false;

	@Override
	public void onBackPressed() {
		// In full screen, back only restores the normal layout and the activity stays open.
		if (fullScreenMode) {
			this.mWebChromeClient.onHideCustomView();
		} else {
			try{
				// The WebView is detached from its parent before destroy(); any exception is
				// printed and swallowed so super.onBackPressed still runs.
				ViewGroup vg = ((ViewGroup) wvPrivacy.getParent());
				if (vg != null){
					vg.removeView(wvPrivacy);
				}
				wvPrivacy.removeAllViews();
				wvPrivacy.destroy();
			}catch (Exception e){
				e.printStackTrace();
			}
			super.onBackPressed();	
		}
	}

	/**
	 * Ignores its String argument and reads the outer type and url fields; the return value is
	 * unused.
	 */
	private class LoadWebviewAsync extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
				final String url;
				if (type == PRIVACY) {
					url = GlobalData.BASE_URL + "/statics/privacy";
				}else if (type == TERM){
					url = GlobalData.BASE_URL + "/statics/terms";
				}else if (type == HELP){
					url = GlobalData.BASE_URL + "/statics/help";
				}else if (type == NOTIFY){
					url = "http://notice-blog.example/";
				}else {
					// Covers NOTIFY_FROM_ADMIN and any other value, including 0 when the extra was
					// absent.
					url= PrivacyTermActivity.this.url;
				}

				// WebView calls must run on the UI thread, so the chosen URL is posted there
				// rather than loaded from doInBackground.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						wvPrivacy.loadUrl(url);
					}
				});

				return null;
		}

	}

	/**
	 * Registered on the WebView in onCreate; it shares llHomeMain, llVideoFull, fullScreenMode and
	 * mCustomViewCallback with the activity.
	 */
	private class MyWebChromeClient extends WebChromeClient implements
			OnCompletionListener {

		/**
		 * Makes the page's custom view fill the llVideoFull container.
		 */
		LayoutParams LayoutParameters = new LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {

			// The normal content is only hidden, not removed, so onHideCustomView just has to flip
			// visibility back.
			llHomeMain.setVisibility(View.INVISIBLE);
			llVideoFull.setVisibility(View.VISIBLE);
			llVideoFull.setBackgroundResource(android.R.color.black);
			view.setLayoutParams(LayoutParameters);
			llVideoFull.addView(view);
			fullScreenMode = true;

			// Kept so onHideCustomView can tell the WebView its custom view has been dismissed.
			mCustomViewCallback = callback;
		}

		@Override
		public void onHideCustomView() {

			llHomeMain.setVisibility(View.VISIBLE);
			llVideoFull.removeAllViews();
			llVideoFull.setVisibility(View.INVISIBLE);
			fullScreenMode = false;
			// Null when no custom view has been shown yet.
			if (mCustomViewCallback != null)
				mCustomViewCallback.onCustomViewHidden();
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			// Frees the player passed in once playback completes.
			mp.release();
		}

	}

	/**
	 * Created in onCreate; onBackPressed also calls onHideCustomView on it directly.
	 */
	private MyWebChromeClient mWebChromeClient = null;
	private CustomViewCallback mCustomViewCallback;

	@Override
	public void onClick(View v) {
		// View ids are resolved by name at runtime with getIdentifier, not from generated
		// constants; the close button ends the activity through finish() rather than
		// onBackPressed.
		if (v.getId() == (Integer) getApplication().getResources()
				.getIdentifier("imgClose", "id", getApplication().getPackageName())) {
			finish();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shared flag: set in onCreate, cleared in onStop.
		GlobalData.isRunning = true;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The previous value tells whether shared state survived; null leads to
		// GlobalData.resetApp and none of the views below are set up.
		Context oldContext = GlobalData.application;
		GlobalData.application = this;
	
		setContentView((Integer) getApplication().getResources()
				.getIdentifier("fg_privacyterm_layout", "layout",
						getApplication().getPackageName()));
		
		if (oldContext == null)	{
			GlobalData.resetApp(this);
		} else {
			try {
				Bundle bundle = getIntent().getExtras();
				// If the extras are missing, the exception is printed and type stays 0.
				type = bundle.getInt("type");
				if (type == NOTIFY_FROM_ADMIN)
					url = bundle.getString("url");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			TextView header = (TextView) findViewById((Integer) getApplication()
					.getResources().getIdentifier("txPrivacyHeader", "id",
							getApplication().getPackageName()));
			
			
			llVideoFull = (LinearLayout)findViewById(getResources(). getIdentifier("llVideoFull", "id", getPackageName()));
			llVideoFull.setVisibility(View.INVISIBLE);
			llHomeMain = (LinearLayout)findViewById(getResources().getIdentifier("llHomeMain", "id", getPackageName()));
			llHomeMain.setVisibility(View.VISIBLE);
			
			ImageView imgClose = (ImageView) findViewById((Integer) getApplication()
					.getResources().getIdentifier("imgClose", "id",
							getApplication().getPackageName()));
			imgClose.setOnClickListener(this);
	
			wvPrivacy = (WebView) findViewById((Integer) getApplication()
					.getResources().getIdentifier("wvPrivacy", "id",
							getApplication().getPackageName()));
			// JavaScript, a wide viewport, a 26 default font size, narrow-column layout, plugins,
			// zoom controls and content access are enabled before any page loads.
			wvPrivacy.getSettings().setJavaScriptEnabled(true);
			wvPrivacy.getSettings().setLoadWithOverviewMode(false);
			wvPrivacy.getSettings().setUseWideViewPort(true);
			wvPrivacy.getSettings().setDefaultFontSize(26);
			WebSettings websettings = wvPrivacy.getSettings();
			websettings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
	
			websettings.setPluginState(PluginState.ON);
			
			websettings.setBuiltInZoomControls(true);
		    websettings.setAllowContentAccess(true);
			// The default user agent is logged, then replaced with a fixed tablet browser string,
			// so every request from this WebView carries that string.
			Log.printLog(2, "USER AGENT : " + wvPrivacy.getSettings().getUserAgentString());
			wvPrivacy.getSettings().setUserAgentString("Mozilla/5.0 (Android; Tablet; rv:20.0) Gecko/20.0 Firefox/20.0");
			
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				// setInitialScale takes a percentage, so older devices open the page at 10 percent
				// and the wide viewport fits the screen.
				wvPrivacy.setInitialScale(10);
			}
	
			mWebChromeClient = new MyWebChromeClient();
			wvPrivacy.setWebChromeClient(mWebChromeClient);
			// Each known type sets its header title and a WebViewClient that ignores the clicked
			// link and reloads the type's own page, so navigation never leaves that page.
			if (type == PRIVACY) {
				header.setText(getApplication()
						.getResources()
						.getString(
								(Integer) getApplication()
										.getResources()
										.getIdentifier(
												"fg_privacy",
												"string",
												getApplication()
														.getPackageName())));
				
				GlobalData.checkNetworkStatus(this);
				wvPrivacy.setWebViewClient(new WebViewClient() {
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						view.loadUrl(GlobalData.BASE_URL + "/statics/privacy");
						return true;
					}
				});
			}else if (type == TERM){
				header.setText(getApplication()
						.getResources()
						.getString(
								(Integer) getApplication()
										.getResources()
										.getIdentifier(
												"fg_term",
												"string",
												getApplication()
														.getPackageName())));
				
				GlobalData.checkNetworkStatus(this);
				wvPrivacy.setWebViewClient(new WebViewClient() {
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						view.loadUrl(GlobalData.BASE_URL + "/statics/terms");
						return true;
					}
				});
			}else if (type == HELP){
				header.setText(getApplication()
						.getResources()
						.getString(
								(Integer) getApplication()
										.getResources()
										.getIdentifier(
												"fg_help",
												"string",
												getApplication()
														.getPackageName())));
	
				GlobalData.checkNetworkStatus(this);
				wvPrivacy.setWebViewClient(new WebViewClient() {
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						view.loadUrl(GlobalData.BASE_URL + "/statics/help");
						return true;
					}
				});
			}else if (type == NOTIFY){
				header.setText(getApplication()
						.getResources()
						.getString(
								(Integer) getApplication()
										.getResources()
										.getIdentifier(
												"fg_frienger_notification",
												"string",
												getApplication()
														.getPackageName())));
				
				GlobalData.checkNetworkStatus(this);
				wvPrivacy.setWebViewClient(new WebViewClient() {
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						view.loadUrl("http://notice-blog.example/");
						return true;
					}
				});
			}else{
				// Uses the notification title; the url parameter shadows the field, so here the
				// clicked link itself is loaded.
				header.setText(getApplication()
						.getResources()
						.getString(
								(Integer) getApplication()
										.getResources()
										.getIdentifier(
												"fg_frienger_notification",
												"string",
												getApplication()
														.getPackageName())));
				
				GlobalData.checkNetworkStatus(this);
				wvPrivacy.setWebViewClient(new WebViewClient() {
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						view.loadUrl(url);
						return true;
					}
				});
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// On newer platforms execute() runs tasks one at a time, so the thread-pool
				// executor lets this load start without waiting on other AsyncTasks; the "test"
				// argument is ignored.
				new LoadWebviewAsync().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, "test");
			} else {
				new LoadWebviewAsync().execute();
			}
	
		}
	}

	@Override
	protected void onPause() {
		try {
			// onPause is called directly and again through reflection; any exception, including a
			// null WebView after the reset path, is caught so super.onPause still runs.
			wvPrivacy.onPause();
			Class.forName("android.webkit.WebView")
			.getMethod("onPause", (Class[]) null)
					.invoke(wvPrivacy, (Object[]) null);
			
			// Requests a garbage collection after pausing the WebView.
			System.gc();
		}catch (Exception e){
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		// isQuit is set by the back-to-game buttons in the other activities; finish() does not
		// stop super.onResume from running below.
		if (GlobalData.isQuit)
			finish();
		super.onResume();
		// Null when onCreate took the reset path.
		if (wvPrivacy != null)
			wvPrivacy.onResume();
	}

	public void onStart() {
		super.onStart();
		// Analytics start and stop are paired with onStart and onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GlobalData.isRunning = false;
		EasyTracker.getInstance(this).activityStop(this);
	}
}
