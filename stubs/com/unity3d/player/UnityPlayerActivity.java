/*
 * Stand-in for the Unity engine's activity: it makes the player, applies its settings and shows its view.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Unlike Unity's activity, this stub has no onDestroy that quits the player and forwards no key or
 * focus events to it.
 */
public class UnityPlayerActivity extends Activity {

	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		mUnityPlayer.init(mUnityPlayer.getSettings().getInt("gles_mode", 1), false);
		setContentView(mUnityPlayer.getView());
	}

	@Override
	protected void onResume() {
		super.onResume();
		UnityPlayer.currentActivity = this;
		mUnityPlayer.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mUnityPlayer.pause();
	}
}
