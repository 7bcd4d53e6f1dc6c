/*
 * Singleton that places one AMoAdView banner inside a RelativeLayout layered over the Unity
 * activity's content. setSid must come before CreateAd, because the sid is read only when CreateAd
 * builds the view. CreateAd rebuilds the view, requests an ad and keeps the layout hidden;
 * MyAdCallback then shows or hides it according to isWait. showAd, hideAd and isShown use mLayout,
 * so they need CreateAd's UI task to have run. Layout changes are posted to the UI thread, while
 * the rotation setters act on the view directly and do nothing when there is none.
 */
package jp.welvivo.amoad;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import jp.co.cyberagent.AMoAdView;
import jp.co.cyberagent.AdCallback;

public class AmoadManager {
	public static final String TAG = "AmoadManager";

	private int rotation;
	/**
	 * Whether the caller wants the banner visible; read by MyAdCallback when an ad arrives.
	 */
	private boolean isWait = false;
	private String sid;
	
	private AMoAdView mAdView;
	private RelativeLayout mLayout;
	private RelativeLayout.LayoutParams mLayoutParam;
	/**
	 * Captured once when the singleton is built, while the runOnUiThread calls use
	 * UnityPlayer.currentActivity at call time.
	 */
	private Activity currentActivity = UnityPlayer.currentActivity;

	private static AmoadManager _instance;
	
	public static AmoadManager GetInstance() {
		if (_instance == null) {
			_instance = new AmoadManager();
		}
		
		return _instance;
	}

	private AmoadManager() {
		
	}
	
	public void CreateAd(final int posX, final int posY, final int width, final int height, final int orientation)
    {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mAdView != null)
				{
					// Already on the UI thread, so Activity.runOnUiThread runs destroyAd's task at
					// once and the old layout is removed before the new one is added.
					destroyAd();
				}
				
				mAdView = new AMoAdView(currentActivity) ;
		        mAdView.setSid(sid);
		        mAdView.setCallback(new MyAdCallback());
		        mLayout = new RelativeLayout(currentActivity);
		        currentActivity.addContentView(mLayout,
		                new LinearLayout.LayoutParams(
		                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		        // Orientation 0 selects size identifier 2, 1 selects 1, and any other value
		        // selects 0.
		        if(orientation == 0)
				{
					mAdView.setContentSizeIdentifier(2);
				}
				else if (orientation == 1)
				{
					mAdView.setContentSizeIdentifier(1);
				}
				else
				{
					mAdView.setContentSizeIdentifier(0);
				}
				// RelativeLayout.LayoutParams takes pixels, so posX and posY are pixel margins
				// from the layout's top-left corner.
				mLayoutParam = new RelativeLayout.LayoutParams(width, height);
		        mLayoutParam.topMargin = posY;
		        mLayoutParam.leftMargin = posX;
		        mLayout.addView(mAdView, mLayoutParam);
		        mAdView.requestFreshAd();
				isWait = true;
				// Starts hidden; since isWait is true, didReceiveAd makes it visible once an ad is
				// delivered.
				mLayout.setVisibility(View.GONE);				
			}

        });
    }
	
	public void hideAd() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				isWait = false;
				mLayout.setVisibility(View.GONE);
			}
		});
	}
	
	public void showAd() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				isWait = true;
				mLayout.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public boolean isShown() {
		// Both VISIBLE and INVISIBLE count as shown; only GONE counts as hidden.
		return !(mLayout.getVisibility() == View.GONE);
	}
	
	public void destroyAd() {
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mLayout != null) {
					mLayout.removeAllViews();
					mLayout.setVisibility(View.GONE);
					if (mLayout.getParent() != null) {
						((ViewGroup) mLayout.getParent()).removeView(mLayout);
					}
					mAdView = null;
				}				
			}
			
		});
	}

	public void setRotationAnimation(int Anime)
	{
		if (mAdView != null)
		{
			// Values 0 to 3 pass through unchanged, and any other value becomes 4, so -1 gives 4.
			switch (Anime) {
				case 0:
					mAdView.setRotationAnimation(0);
					break;
				case 1:
					mAdView.setRotationAnimation(1);
					break;
				case 2:
					mAdView.setRotationAnimation(2);
					break;
				case 3:
					mAdView.setRotationAnimation(3);
					break;
				default:
					mAdView.setRotationAnimation(4);
					break;
			}
		}
	}
	
	public void setClickAnimationRotation(int isAnimationRotation) {
		
		if (mAdView != null)
		{
			// Only 0 turns the click animation off; any other value turns it on.
			if (isAnimationRotation == 0) {
				mAdView.setClickAanimation(false);
			}
			else 
			{
				mAdView.setClickAanimation(true);
			}
		}
	}
	
	public void startRotation() {
		if (mAdView != null)
		{
			mAdView.startRotation();
		}
	}
	
	public void stopRotation() {
		if (mAdView != null)
		{
			mAdView.stopRotation();
		}
	}
	
	public void setSid(String sid_install) {
		sid = sid_install;
	}	
	
	public float getScreenDensity() {
		return currentActivity.getResources().getDisplayMetrics().density;
	}
		
	class MyAdCallback implements AdCallback {
		public void didReceiveAd() {
			// A hideAd call made before the ad arrives clears isWait, so the banner stays hidden.
			if (isWait)
			{
				mLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				mLayout.setVisibility(View.GONE);
			}
		    Log.d(TAG, "didReceiveAd");
		  }
		  public void didReceiveEmptyAd() {
		    Log.d(TAG, "didReceiveEmptyAd");
		 }
		  public void didFailToReceiveAdWithError() {
		    Log.d(TAG, "didFailToReceiveAdWithError");
		  }
		}
}
