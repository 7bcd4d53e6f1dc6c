package com.lorsarel.gpg.android;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.unity3d.player.UnityPlayer;

/**
 * Wraps one Play Services client and forwards its connection callbacks to the adapter, which
 * drives the sign-in chain.
 */
public abstract class Scope implements
		GooglePlayServicesClient.ConnectionCallbacks, 
		GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Request code that onConectionResolverResult matches against the resolver result.
	 */
	private static final int RESOLVE_CONNECTION = 9001;
	private static final String TAG = "Gpg" + Scope.class.getSimpleName();
	protected final GpgAndroidAdapter container;
	private GooglePlayServicesClient baseClient;
	private ConnectionResult connectionResult;
	private boolean resolveConnectionFailure = false;

	public Scope(GpgAndroidAdapter container) {
		this.container = container;
	}

	protected static void startActivity(Intent intent) {
		UnityPlayer.currentActivity.startActivityForResult(intent, 0);
	}

	/**
	 * Public method for the Unity side usage. Begins an user-initiated sign-in
	 * flow.
	 * 
	 * @param silent
	 *            system dialog show mode
	 * @return true sign-in was initiated
	 * @return false sign-in was not initiated
	 */
	public boolean connect(boolean silent) {
		// If the client not connected and nor it connecting - connect!
		if (baseClient.isConnected() || baseClient.isConnecting()) {
			return false;
		}

		// The resolution UI is only allowed when the connect is not silent.
		resolveConnectionFailure = !silent;
		baseClient.connect();

		return true;
	}
	
	public boolean disconnect() {
		// If the client is not connected
		if (!baseClient.isConnected()) {
			return false;
		}
		
		// Disconnect
		baseClient.disconnect();
		return true;
	}

	/**
	 * Is connected to the service
	 * 
	 * @return (true) Connected
	 * @return (false) Is not connected
	 */
	public boolean isConnected() {
		return baseClient.isConnected();
	}

	/**
	 * Is connecting to any service
	 * 
	 * @return (true) Connecting
	 * @return (false) Is not connected
	 */
	public boolean isConnecting() {
		return baseClient.isConnecting();
	}
	
	public void onConectionResolverCreate(Activity activity) {
		try {
			// Resolve connection - start Activity and wait
			connectionResult.startResolutionForResult(activity,
					RESOLVE_CONNECTION);
		} catch (IntentSender.SendIntentException e) {
			// The connection was not resolved - kill the activity
			activity.finish();
			// Code 0 is reported when the resolution intent cannot be sent.
			container.onConnectionFailed(0);
		}
	}

	public void onConectionResolverResult(int request, int response, Intent data) {
		// Process connection result request
		if (request == RESOLVE_CONNECTION) {
			// After a successful resolution, it reconnects silently so that a second failure is
			// reported rather than resolved again.
			if (response == Activity.RESULT_OK) {
				// the user successfully resolved the error, connect again.
				connect(true);
			} else {
				// report the failure with the error code of the connection result
				container.onConnectionFailed(connectionResult.getErrorCode());
			}
		}
	}

	/**
	 * Called to send notification that we are now connected to the service.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		container.onConnected();
	}

	/**
	 * Handles a connection failure.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connResult) {
		Log.d(TAG, "onConnectionFailed " + connResult.getErrorCode());
		// Check whether the failure can be resolved
		if (connResult.hasResolution() && resolveConnectionFailure) {
			// We should not resolve failure again while already resolving
			resolveConnectionFailure = false;
			// Remember resolution results
			this.connectionResult = connResult;
			// Set static field to have access inside the resolver
			GpgAndroidAdapter.connectionResolver = this;
			// Start the resolver and get access to Activity
			UnityPlayer.currentActivity
					.startActivity(new Intent(UnityPlayer.currentActivity,
							ConnectionResolver.class));
		} else
			container.onConnectionFailed(connResult.getErrorCode());
	}

	/**
	 * Called to send notification that we are now disconnected from the service.
	 */
	@Override
	public void onDisconnected() {
		container.onDisconnected();
	}

	/**
	 * Public method for the Unity side usage. Signs out from the service.
	 */
	public abstract void signOut();

	/**
	 * Subclasses must call this before any other method, because baseClient is dereferenced
	 * without a null check.
	 */
	protected void setBaseClient(GooglePlayServicesClient client) {
		baseClient = client;
        baseClient.registerConnectionCallbacks(this);
        baseClient.registerConnectionFailedListener(this);
	}
}
