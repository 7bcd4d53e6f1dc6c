package com.dalveria.googleplayservicesandroidplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.OnSignOutCompleteListener;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.plus.PlusClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Signs the player in to the clients GPGSActivity asks for (games, plus, app state) and tells it
 * through GameHelperListener. The sign-in at start is silent; only a sign-in the user asked for shows
 * the sign-in screen when the service asks for one.
 */
public class GameHelper implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	/** Request code of the sign-in screen; GPGSActivity's own codes are 1, 69 and 10000-10002. */
	static final int RC_RESOLVE = 5001;

	private final Activity mActivity;
	private GameHelperListener mListener;
	private GamesClient mGamesClient;
	private PlusClient mPlusClient;
	private AppStateClient mAppStateClient;
	private final List<GooglePlayServicesClient> mClients = new ArrayList<GooglePlayServicesClient>();
	private boolean mUserInitiatedSignIn = false;
	private ConnectionResult mConnectionResult;
	private String mInvitationId;
	private boolean mDebugLog = false;
	private String mDebugTag = "GameHelper";

	/** Keeps the activity only: it is made before the activity has a context. */
	public GameHelper(Activity activity) {
		mActivity = activity;
	}

	public void enableDebugLog(boolean enabled, String tag) {
		mDebugLog = enabled;
		mDebugTag = tag;
	}

	private void debugLog(String message) {
		if (mDebugLog) {
			Log.d(mDebugTag, message);
		}
	}

	public void setup(GameHelperListener listener, int clientsToUse, String... additionalScopes) {
		mListener = listener;
		if ((clientsToUse & GPGSActivity.CLIENT_GAMES) != 0) {
			mGamesClient = new GamesClient.Builder(mActivity, this, this).create();
			mClients.add(mGamesClient);
		}
		if ((clientsToUse & GPGSActivity.CLIENT_PLUS) != 0) {
			mPlusClient = new PlusClient.Builder(mActivity, this, this).build();
			mClients.add(mPlusClient);
		}
		if ((clientsToUse & GPGSActivity.CLIENT_APPSTATE) != 0) {
			mAppStateClient = new AppStateClient.Builder(mActivity, this, this).create();
			mClients.add(mAppStateClient);
		}
	}

	public GamesClient getGamesClient() {
		return mGamesClient;
	}

	public PlusClient getPlusClient() {
		return mPlusClient;
	}

	public AppStateClient getAppStateClient() {
		return mAppStateClient;
	}

	/** The invitation the games client handed over when it connected, or null. */
	public String getInvitationId() {
		return mInvitationId;
	}

	public boolean isSignedIn() {
		for (GooglePlayServicesClient client : mClients) {
			if (!client.isConnected()) {
				return false;
			}
		}
		return !mClients.isEmpty();
	}

	public void onStart(Activity activity) {
		debugLog("onStart: connecting");
		connect();
	}

	public void onStop() {
		for (GooglePlayServicesClient client : mClients) {
			client.disconnect();
		}
	}

	public void beginUserInitiatedSignIn() {
		if (isSignedIn()) {
			mListener.onSignInSucceeded();
			return;
		}
		mUserInitiatedSignIn = true;
		if (mConnectionResult != null && mConnectionResult.hasResolution()) {
			resolve();
		} else {
			connect();
		}
	}

	private void connect() {
		mConnectionResult = null;
		for (GooglePlayServicesClient client : mClients) {
			client.connect();
		}
	}

	private void resolve() {
		try {
			mConnectionResult.startResolutionForResult(mActivity, RC_RESOLVE);
		} catch (IntentSender.SendIntentException e) {
			connect();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if (connectionHint != null) {
			Invitation invitation = connectionHint.getParcelable(GamesClient.EXTRA_INVITATION);
			if (invitation != null) {
				mInvitationId = invitation.getInvitationId();
			}
		}
		if (isSignedIn()) {
			debugLog("signed in");
			mUserInitiatedSignIn = false;
			mListener.onSignInSucceeded();
		}
	}

	@Override
	public void onDisconnected() {
		debugLog("disconnected");
	}

	/** The clients of one account fail alike: the first failure of an attempt decides. */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (mConnectionResult != null) {
			return;
		}
		mConnectionResult = result;
		debugLog("connection failed: " + result.getErrorCode());
		if (mUserInitiatedSignIn && result.hasResolution()) {
			resolve();
		} else {
			mUserInitiatedSignIn = false;
			mListener.onSignInFailed();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != RC_RESOLVE) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			connect();
		} else {
			mUserInitiatedSignIn = false;
			mListener.onSignInFailed();
		}
	}

	/** Signs the account out; the activity hears onSignOutComplete when it listens for it. */
	public void signOut() {
		if (mGamesClient != null && mGamesClient.isConnected()) {
			mGamesClient.signOut(mActivity instanceof OnSignOutCompleteListener ? (OnSignOutCompleteListener) mActivity : null);
		}
		for (GooglePlayServicesClient client : mClients) {
			client.disconnect();
		}
		mConnectionResult = null;
	}
}
