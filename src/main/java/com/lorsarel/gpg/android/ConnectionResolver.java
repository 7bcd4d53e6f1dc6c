/*
 * Activity that hosts resolution of a connection failure. On start, a Scope registered in
 * GpgAndroidAdapter.connectionResolver is handed this activity to begin resolution, and the
 * activity result goes back to that scope. With no scope registered, results are sent instead as
 * local ACTION_SEND broadcasts carrying the request, response and result extras. A start outside a
 * resolution broadcasts RESULT_INCONSISTENCY and finishes. The connecting flag keeps a later start
 * from beginning resolution twice.
 */
package com.lorsarel.gpg.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class ConnectionResolver extends Activity {
	public static final String EXTRA_REQUEST_CODE = "ConnectionResolverRequestCode";
	public static final String EXTRA_RESPONSE_CODE = "ConnectionResolverResponseCode";
	public static final String EXTRA_RESULT = "ConnectionResolverResult";
	public static int RESULT_FINISH = 1;
	public static int RESULT_INCONSISTENCY = 0;

	private static final String STATE_CONNECTING = "ConnectionResolverStateConnecting";
	private static final String TAG = "Gpg" + ConnectionResolver.class.getSimpleName();

	/**
	 * Static, so it outlives a single activity instance, and it is also saved in instance state.
	 */
	private static boolean connecting = false;

	private Scope adapter = null;

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Cleared first so that a later start can begin a new resolution.
		connecting = false;

		if(adapter==null) {
			// The result intent can be null, so one is created to carry the extras.
			if(intent==null) intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(EXTRA_RESULT, RESULT_FINISH);
			intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
			intent.putExtra(EXTRA_RESPONSE_CODE, responseCode);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		} else {
			adapter.onConectionResolverResult(requestCode, responseCode, intent);
		}

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		android.os.Process.myTid();
		android.os.Process.myPid();
		android.os.Process.myUid();

		adapter = GpgAndroidAdapter.connectionResolver;
		// The saved flag is restored only when no scope is registered.
		if(adapter==null && savedInstanceState!=null) connecting = savedInstanceState.getBoolean(STATE_CONNECTING, false);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(STATE_CONNECTING, connecting);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if(!connecting) {
			if(adapter==null) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(EXTRA_RESULT, RESULT_INCONSISTENCY);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				finish();
			} else {
				connecting = true;
				adapter.onConectionResolverCreate(this);
			}
		}
	}
}
