/*
 * Stand-in only (no such class in Google Play services): what the stand-in clients (games, app
 * state, plus) share. It keeps which accounts are signed in on this device (the device's account
 * is, until it signs out), connects a client when its account is signed in and otherwise fails with
 * SIGN_IN_REQUIRED and the sign-in screen as the resolution. Callbacks run on the main thread.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.GamesScreen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class StandInClient implements GooglePlayServicesClient {

	/** The account signed in on this device; a client made while it is set acts for it. */
	public static String deviceAccount = "player";

	private static final Set<String> signedOut = new HashSet<String>();

	protected final Context context;
	protected final String account;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
	private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
	private boolean connected;
	private boolean connecting;

	/** What each client's Builder is given. */
	protected abstract static class ClientBuilder {
		protected final Context context;
		protected final ConnectionCallbacks callbacks;
		protected final OnConnectionFailedListener failedListener;

		protected ClientBuilder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			this.context = context;
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}
	}

	protected StandInClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.context = context;
		this.account = deviceAccount;
		registerConnectionCallbacks(callbacks);
		registerConnectionFailedListener(failedListener);
	}

	public static boolean isSignedIn(String account) {
		return !signedOut.contains(account);
	}

	/** What the sign-in screen does when the user signs in. */
	public static void signIn(String account) {
		signedOut.remove(account);
	}

	/** Every account signed in again, as on a fresh device. */
	public static void reset() {
		signedOut.clear();
		deviceAccount = "player";
	}

	protected void signOutAccount() {
		signedOut.add(account);
		disconnect();
	}

	@Override
	public void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		post(new Runnable() {
			public void run() {
				if (!connecting) {
					return;
				}
				connecting = false;
				if (isSignedIn(account)) {
					connected = true;
					Bundle hint = connectionHint();
					for (ConnectionCallbacks listener : new ArrayList<ConnectionCallbacks>(callbacks)) {
						listener.onConnected(hint);
					}
				} else {
					Intent signIn = new Intent(context, GamesScreen.class).putExtra(GamesScreen.EXTRA_SCREEN, GamesScreen.SIGN_IN)
							.putExtra(GamesScreen.EXTRA_ACCOUNT, account);
					ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn);
					for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners)) {
						listener.onConnectionFailed(result);
					}
				}
			}
		});
	}

	/** The bundle given to onConnected; none unless a client has something to hand over. */
	protected Bundle connectionHint() {
		return null;
	}

	/** Disconnects without calling onDisconnected, as the service does when the app asks. */
	@Override
	public void disconnect() {
		connected = false;
		connecting = false;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean isConnecting() {
		return connecting;
	}

	@Override
	public void registerConnectionCallbacks(ConnectionCallbacks listener) {
		if (listener != null && !callbacks.contains(listener)) {
			callbacks.add(listener);
		}
	}

	@Override
	public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
		if (listener != null && !failedListeners.contains(listener)) {
			failedListeners.add(listener);
		}
	}

	protected void checkConnected() {
		if (!connected) {
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
		}
	}

	protected void post(Runnable runnable) {
		handler.post(runnable);
	}
}
