/*
 * Wraps an app-state client for the Unity player, keeping per-key local data, conflicting server
 * data and resolution tokens in three maps and reporting each asynchronous outcome to Unity
 * through container.unitySendStatus as "status key" text. Each request method returns false
 * without calling the client when it is not connected, and otherwise returns true, which means
 * only that the request was sent. A conflict stores the server data and token so Unity can read
 * them through the getters and then pass the token to resolveState. onConnected empties every
 * cache before the base class handles the connection.
 */
package com.lorsarel.gpg.android;

import android.os.Bundle;

import com.google.android.gms.appstate.AppStateBuffer;
import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.appstate.AppStateStatusCodes;
import com.google.android.gms.appstate.OnStateDeletedListener;
import com.google.android.gms.appstate.OnStateListLoadedListener;
import com.google.android.gms.appstate.OnStateLoadedListener;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class AppStateScope extends Scope {
	private static final String TAG = "Gpg" + AppStateScope.class.getSimpleName();
	/**
	 * Latest list result. It is closed when a newer buffer replaces it.
	 */
	private AppStateBuffer states;
	private HashMap<Integer, byte[]> localStates;
	private HashMap<Integer, byte[]> conflictStates;
	private HashMap<Integer, String> conflictTokens;
	private AppStateClient client;

	/**
	 * Made for each call, so each result is reported under the name its call gives: onStateSaved
	 * for updateState, onStateLoaded for loadState and resolveState, whose result the client
	 * reports as a load.
	 */
	private OnStateLoadedListener onStateLoadedListener(final String loadCallback) {
		return new OnStateLoadedListener() {
			@Override
			public void onStateConflict(int stateKey, String resolutionToken, byte[] localData, byte[] serverData) {
				// The conflict is reported with a fixed status of 0, and the stored entries stay
				// until a delete or reconnect clears them.
				localStates.put(stateKey, localData);
				conflictStates.put(stateKey, serverData);
				conflictTokens.put(stateKey, resolutionToken);

				container.unitySendStatus("onStateConflicted", "0 "+stateKey);
			}

			@Override
			public void onStateLoaded(int statusCode, int stateKey, byte[] localData) {
				// On any failure the local entry is dropped, so getStateLocalData returns null for
				// that key afterwards.
				if(statusCode==AppStateStatusCodes.STATUS_OK) localStates.put(stateKey, localData);
				else localStates.remove(stateKey);

				container.unitySendStatus(loadCallback, statusCode+" "+stateKey);
			}
		};
	}

	public AppStateScope(GpgAndroidAdapter container) {
		super(container);

		localStates = new HashMap<Integer, byte[]>();
		conflictStates = new HashMap<Integer, byte[]>();
		conflictTokens = new HashMap<Integer, String>();

		// The scope itself receives the client's connection callbacks and connection failures,
		// which is how onConnected below is reached.
		client = new AppStateClient.Builder(UnityPlayer.currentActivity, this, this).create();
		setBaseClient(client);
	}

	public boolean deleteState(int stateKey) {
		if(!client.isConnected()) return false;

		client.deleteState(new OnStateDeletedListener() {
			@Override
			public void onStateDeleted(int statusCode, int stateKey) {
				// Caches for the key are cleared only when the server confirms deletion. A failed
				// delete leaves them readable.
				if(statusCode==AppStateStatusCodes.STATUS_OK) {
					localStates.remove(stateKey);
					conflictStates.remove(stateKey);
					conflictTokens.remove(stateKey);
				}
				container.unitySendStatus("onStateDeleted", statusCode+" "+stateKey);
			}
		}, stateKey);

		return true;
	}

	public AppStateClient getClient() {
		return client;
	}

	public byte[] getStateConflictData(int stateKey) {
		return conflictStates.get(stateKey);
	}

	public String getStateConflictToken(int stateKey) {
		return conflictTokens.get(stateKey);
	}

	public byte[] getStateLocalData(int stateKey) {
		return localStates.get(stateKey);
	}

	public AppStateBuffer getStates() {
		return states;
	}

	public boolean listStates() {
		if(!client.isConnected()) return false;

		client.listStates(new OnStateListLoadedListener() {
			@Override
			public void onStateListLoaded(int statusCode, AppStateBuffer stateBuffer) {
				// The old buffer is released only when it is a different object, so the buffer
				// about to be kept is never closed.
				if (states != null && states != stateBuffer) states.close();
				states = stateBuffer;
				// Only the status is sent, with no key. Unity reads the result through getStates.
				container.unitySendStatus("onStatesListLoaded", statusCode);
			}
		});
		return true;
	}

	public boolean loadState(int stateKey) {
		if(!client.isConnected()) return false;

		client.loadState(onStateLoadedListener("onStateLoaded"), stateKey);
		return true;
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Drops results from any earlier session so stale conflicts or data are not served after
		// reconnecting.
		states = null;
		localStates.clear();
		conflictStates.clear();
		conflictTokens.clear();

		super.onConnected(bundle);
	}

	public boolean resolveState(int stateKey, String resolveToken, byte[] data) {
		if(!client.isConnected()) return false;

		client.resolveState(onStateLoadedListener("onStateLoaded"), stateKey, resolveToken, data);
		return true;
	}

	@Override
	public void signOut() {
		client.signOut();
	}

	public boolean updateState(int stateKey, byte[] data) {
		if(!client.isConnected()) return false;

		// The immediate update's result arrives as a load and is reported to Unity as
		// onStateSaved.
		client.updateStateImmediate(onStateLoadedListener("onStateSaved"), stateKey, data);
		return true;
	}
}
