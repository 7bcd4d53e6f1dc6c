/*
 * Shows a web page of videos inside the home screen and moves its fullscreen video playback into
 * the hosting HomeActivity. onCreateView inflates the layout by resource name. It then either
 * shows a placeholder on API levels below 11 or builds the WebView through addWebview.
 * MyWebChromeClient swaps HomeActivity's llHomeMain for llVideoFull when the page shows a custom
 * view, and swaps them back when it hides, keeping the framework's callback between the two calls.
 * The more-videos link tears down the WebView before opening ListVideoActivity.
 */
package jp.welvivo.frienger.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.HomeActivity;
import jp.welvivo.frienger.ListVideoActivity;
import jp.welvivo.frienger.utils.Log;

@SuppressLint("SetJavaScriptEnabled")
public class MovieThreadFragment extends Fragment {
	public RelativeLayout rlVideoTabHomeTitle;
	public TextView txtMoreVideo;
	public ImageView imgCommingSoon23;
	public LinearLayout llListVideo;
	public boolean isAddWeb=false;
	public WebView wvListVideo;
	public MyWebChromeClient mWebChromeClient=null;
	public WebChromeClient.CustomViewCallback mCustomViewCallback;

	@TargetApi(14)
	public void addWebview(){

		// Clears any earlier WebView so that repeated calls leave a single child in llListVideo.
		llListVideo.removeAllViews();
		wvListVideo=new WebView(getActivity());
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		wvListVideo.setLayoutParams(lp);
		llListVideo.addView(wvListVideo);
		wvListVideo.clearCache(true);
		wvListVideo.getSettings().setJavaScriptEnabled(true);
		wvListVideo.getSettings().setLoadWithOverviewMode(true);
		wvListVideo.getSettings().setUseWideViewPort(true);
		wvListVideo.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		wvListVideo.getSettings().setPluginState(WebSettings.PluginState.ON);
		wvListVideo.getSettings().setBuiltInZoomControls(false);
		wvListVideo.getSettings().setDisplayZoomControls(false);
		wvListVideo.getSettings().setAllowContentAccess(true);
		Log.printLog(2,"webview font size: "+wvListVideo.getSettings().getDefaultFontSize());
		Log.printLog(2, "USER AGENT : "+wvListVideo.getSettings().getUserAgentString());
		mWebChromeClient=new MyWebChromeClient();
		wvListVideo.setWebChromeClient(mWebChromeClient);
		// Only large screens get bigger text. On a display wider than 720 and taller than 1080
		// pixels, a text zoom of 100 becomes 100*3/2 = 150 percent, and integer division drops any
		// half.
		int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		int height= getActivity().getWindowManager().getDefaultDisplay().getHeight();
		// setTextZoom exists only from API 14, which is why the call is guarded by a version
		// check.
		if(Build.VERSION.SDK_INT>=14){
			if(width>720&&height>1080)
				wvListVideo.getSettings().setTextZoom(wvListVideo.getSettings().getTextZoom()*3/2);
		}
		wvListVideo.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading the start page means every link followed inside the
				// page brings the view back to the same listing page instead of the clicked
				// address.
				view.loadUrl("http://videos.example/");

				return true;
			}

		});
		wvListVideo.loadUrl("http://videos.example/");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Layouts and ids are resolved by name at run time, so a renamed resource is noticed only
		// when this runs, not by the compiler.
		View view = inflater.inflate(getActivity().getResources().getIdentifier("fg_home_movie_fragment", "layout",getActivity().getPackageName()), container, false);

		rlVideoTabHomeTitle= (RelativeLayout)view.findViewById(getActivity().getResources().getIdentifier("rlVideoTabHomeTitle", "id",getActivity().getPackageName()));
		txtMoreVideo= (TextView)view.findViewById(getActivity().getResources().getIdentifier("txtMoreVideo", "id",getActivity().getPackageName()));
		imgCommingSoon23= (ImageView)view.findViewById(getActivity().getResources().getIdentifier("imgCommingSoon23", "id",getActivity().getPackageName()));
		llListVideo= (LinearLayout)view.findViewById(getActivity().getResources().getIdentifier("llListVideo", "id",getActivity().getPackageName()));
		txtMoreVideo.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				GlobalData.wvPlaying=true;
				try{
					// The WebView is detached from its parent first, since destroy is meant to be
					// called only once the view is out of the view hierarchy.
					ViewGroup parent = (ViewGroup) wvListVideo.getParent();
					if (parent != null) {
						parent.removeView(wvListVideo);
					}
					wvListVideo.removeAllViews();
					wvListVideo.destroy();
				}catch(Exception ex){
					ex.printStackTrace();
				}
				Intent i = new Intent(getActivity(),ListVideoActivity.class);
				startActivity(i);
			}

		});
		if(Build.VERSION.SDK_INT<11){
			imgCommingSoon23.setVisibility(View.VISIBLE);
			rlVideoTabHomeTitle.setVisibility(View.GONE);
		}
		else{
			Log.printLog(2, "ADD Web");
			addWebview();
		}
		return view;
	}

	public class MyWebChromeClient extends  WebChromeClient implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
	{

		LinearLayout.LayoutParams LayoutParameters = new  LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		@Override public void onBufferingUpdate(MediaPlayer player, int percent) {
		}

		@Override public void onCompletion(MediaPlayer player)
		{
			// Releases the player once playback finishes; the other MediaPlayer callbacks here do
			// nothing.
			player.release();
		}

		@Override
		public void onHideCustomView()
		{
			// Reverses onShowCustomView in the opposite order: home content back, fullscreen
			// container emptied and hidden, then the WebView told through the callback saved
			// there. onShowCustomView must therefore have run first.
			HomeActivity wv= (HomeActivity) getActivity();
			wv.llHomeMain.setVisibility(View.VISIBLE);
			wv.llVideoFull.removeAllViews();
			wv.llVideoFull.setVisibility(View.INVISIBLE);
			wv.fullScreenMode=false;
			mCustomViewCallback.onCustomViewHidden();
		}

		@Override public void onPrepared(MediaPlayer player)
		{
		}

		//ここが、デフォルトでwebサイト上でビデオが表示されたときに表示するViewになります。
		@Override
		public void onShowCustomView(View view,CustomViewCallback callback)
		{
			// Both callbacks cast the activity, so this fragment must be hosted by HomeActivity.
			HomeActivity wv= (HomeActivity) getActivity();
			wv.llHomeMain.setVisibility(View.INVISIBLE);
			wv.llVideoFull.setVisibility(View.VISIBLE);
			wv.llVideoFull.setBackgroundResource(android.R.color.black);  // llVideoFull is a LinearLayout

			//  Add the custom view
			view.setLayoutParams(LayoutParameters);
			wv.llVideoFull.addView(view);  // to fullscreen

			// fullScreenMode is set true here and back to false in onHideCustomView.
			wv.fullScreenMode=true;
			//  Save a reference to the callback for when we close the video
			mCustomViewCallback = callback;



		}


	}
}
