/*
 * Shows a web page of videos in a WebView and lets embedded video go fullscreen. onCreate sets the
 * layout and then calls initializeGUI, which configures the WebView, loads the fixed page and
 * sends every link click back to that page. MyWebChromeClient swaps the main layout for a
 * fullscreen container when the page shows a custom view and swaps back on hide, tracking this in
 * fullScreenMode so the back key leaves fullscreen first. The WebView is detached and destroyed on
 * leaving, and paused and resumed with the activity.
 */
package jp.welvivo.frienger;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.welvivo.frienger.utils.Log;

public class ListVideoActivity extends Activity implements View.OnClickListener {

	WebView wvListVideo;
	ImageView imgBack, imgBackToGame;

	private LinearLayout llVideoFull;
	/**
	 * Saved by onShowCustomView and told in onHideCustomView that the custom view was hidden.
	 */
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	public LinearLayout llHomeMain;
	/**
	 * True while a custom view fills llVideoFull; onBackPressed reads it to decide between leaving
	 * fullscreen and leaving the activity.
	 */
	private boolean fullScreenMode = false;
	private MyWebChromeClient mWebChromeClient = null;

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void initializeGUI() {
		llVideoFull = (LinearLayout) findViewById(getResources().getIdentifier(
				"llVideoFull", "id", getPackageName()));
		llVideoFull.setVisibility(LinearLayout.INVISIBLE);

		llHomeMain = (LinearLayout) findViewById(getResources().getIdentifier(
				"llMain", "id", getPackageName()));
		imgBack = (ImageView) findViewById(getResources().getIdentifier(
				"imgBack", "id", getPackageName()));
		imgBackToGame = (ImageView) findViewById(getResources().getIdentifier(
				"imgBackToGame", "id", getPackageName()));
		
		wvListVideo = (WebView) findViewById(getResources().getIdentifier(
				"wvListVideo", "id", getPackageName()));

		// Passing true also clears the disk cache before the page loads.
		wvListVideo.clearCache(true);
		wvListVideo.getSettings().setJavaScriptEnabled(true);
		wvListVideo.getSettings().setLoadWithOverviewMode(true);
		wvListVideo.getSettings().setUseWideViewPort(true);
		wvListVideo.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		wvListVideo.getSettings().setPluginState(WebSettings.PluginState.ON);

		wvListVideo.getSettings().setBuiltInZoomControls(false);
		wvListVideo.getSettings().setDisplayZoomControls(false);
		wvListVideo.getSettings().setAllowContentAccess(true);
		Log.printLog(2, "USER AGENT : " +  wvListVideo.getSettings().getUserAgentString());

		// Below SDK 11 the page starts at a 10 percent zoom.
		if (android.os.Build.VERSION.SDK_INT < 11) {
			wvListVideo.setInitialScale(10);
		}
		mWebChromeClient = new MyWebChromeClient();
		wvListVideo.setWebChromeClient(mWebChromeClient);

		// every link reloads the video list page instead of navigating away
		wvListVideo.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String jsonUrl = "http://media-page.example/";
				view.loadUrl(jsonUrl);
				return true;
			}
		});

		wvListVideo.loadUrl("http://media-page.example/");
		
		imgBack.setOnClickListener(this);
		imgBackToGame.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		// In fullscreen the back key only hides the custom view and does not finish.
		if (fullScreenMode == true) {
			mWebChromeClient.onHideCustomView();
		} else {
			try {
				// The WebView is removed from its parent before destroy().
				ViewGroup vg = (ViewGroup) wvListVideo.getParent();
				if (vg != null)
					vg.removeView(wvListVideo);
				wvListVideo.removeAllViews();
				wvListVideo.destroy();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			super.onBackPressed();
		}

	}

	// Member classes
	private class MyWebChromeClient extends WebChromeClient implements
			MediaPlayer.OnCompletionListener {

		/**
		 * Makes the custom view fill llVideoFull.
		 */
		LinearLayout.LayoutParams LayoutParameters = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}

		@Override
		public void onHideCustomView() {
			llHomeMain.setVisibility(LinearLayout.VISIBLE);
			llVideoFull.removeAllViews();
			llVideoFull.setVisibility(LinearLayout.INVISIBLE);
			fullScreenMode = false;
			// The callback is null if hide runs before any show.
			if (mCustomViewCallback != null)
				mCustomViewCallback.onCustomViewHidden();
		}

		@Override
		public void onShowCustomView(View view,
				WebChromeClient.CustomViewCallback callback) {

			llHomeMain.setVisibility(LinearLayout.INVISIBLE);
			llVideoFull.setVisibility(LinearLayout.VISIBLE);
			llVideoFull.setBackgroundResource(android.R.color.black);

			// The custom view is given match-parent size before it is added to the container.
			view.setLayoutParams(LayoutParameters);
			llVideoFull.addView(view);

			fullScreenMode = true;
			mCustomViewCallback = callback;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == getResources().getIdentifier("imgBack", "id", getPackageName())) {
			try
			{
				ViewGroup vg=(ViewGroup)(wvListVideo.getParent());
				if(vg!=null)vg.removeView(wvListVideo);
				wvListVideo.removeAllViews();
				wvListVideo.destroy();
				
			}catch(Exception ex){ex.printStackTrace();}
			finish();
		} else if (id == getResources().getIdentifier("imgBackToGame", "id",
				getPackageName())) {
			// Destroys the WebView without detaching it, then sets isQuit so screens that check it
			// in onResume close too.
			wvListVideo.destroy();
			GlobalData.isQuit = true;
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalData.isRunning = true;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// setcontentview to activity

		setContentView(getResources().getIdentifier("fg_videotab_videolist",
				"layout", getPackageName()));
		initializeGUI();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Also runs after the back paths have already destroyed the WebView; any exception is
		// caught here.
		try
		{
			ViewGroup vg=(ViewGroup)(wvListVideo.getParent());
			if(vg!=null)vg.removeView(wvListVideo);
			wvListVideo.removeAllViews();
			wvListVideo.destroy();
			
		}catch(Exception ex){ex.printStackTrace();}
	}
	@Override
	public void onResume() {
		super.onResume();
		try{
			// resumeTimers resumes JavaScript timers for every WebView in the process, not just
			// this one.
			wvListVideo.onResume();
			wvListVideo.resumeTimers();
		}catch(Exception ex){ex.printStackTrace();}
	}
	@Override
	public void onPause() {
		try{
			wvListVideo.onPause();
			// also pause through reflection so playback stops on every platform version
			Class.forName("android.webkit.WebView")
			.getMethod("onPause", (Class[]) null)
			.invoke(wvListVideo, (Object[]) null);
			// Only asks for a garbage collection; the runtime may ignore it.
			System.gc();
		}catch(Exception ex){ex.printStackTrace();}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Set false here after being set true in onCreate.
		GlobalData.isRunning = false;
	}
}
