/*
 * Stand-in for the app state (cloud save) client, 2013 API. The "server" is an in-memory store of
 * slots per account, each with data and a version. A client remembers the version it last saw of each
 * slot; writing over a version it has not seen answers with a conflict and the server's version as the
 * token that resolveState takes.
 */
package com.google.android.gms.appstate;

import android.content.Context;

import com.google.android.gms.common.StandInClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every account's slots sit in one static in-memory map shared by all clients in the process, not
 * on a server, so saved states last only until the process ends or clearStore runs. A write is
 * accepted when the slot is empty or this client last saw its current version, and each accepted
 * write raises the version by one, starting at 1.
 */
public final class AppStateClient extends StandInClient {

	private static final Map<String, TreeMap<Integer, AppState>> store = new HashMap<String, TreeMap<Integer, AppState>>();

	private final Map<Integer, Integer> seenVersions = new HashMap<Integer, Integer>();

	private AppStateClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		super(context, callbacks, failedListener);
	}

	public static class Builder extends ClientBuilder {
		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			super(context, callbacks, failedListener);
		}

		public AppStateClient create() {
			return new AppStateClient(context, callbacks, failedListener);
		}
	}

	/** Empties every account's slots. */
	public static void clearStore() {
		store.clear();
	}

	private TreeMap<Integer, AppState> slots() {
		TreeMap<Integer, AppState> slots = store.get(account);
		if (slots == null) {
			store.put(account, slots = new TreeMap<Integer, AppState>());
		}
		return slots;
	}

	public void loadState(final OnStateLoadedListener listener, final int stateKey) {
		checkConnected();
		final AppState state = slots().get(stateKey);
		if (state != null) {
			seenVersions.put(stateKey, Integer.valueOf(state.getLocalVersion()));
		}
		post(new Runnable() {
			public void run() {
				if (state == null) {
					listener.onStateLoaded(AppStateStatusCodes.STATUS_STATE_KEY_NOT_FOUND, stateKey, new byte[0]);
				} else {
					listener.onStateLoaded(AppStateStatusCodes.STATUS_OK, stateKey, state.getLocalData());
				}
			}
		});
	}

	public void updateStateImmediate(OnStateLoadedListener listener, int stateKey, byte[] data) {
		checkConnected();
		AppState state = slots().get(stateKey);
		Integer seen = seenVersions.get(stateKey);
		write(listener, stateKey, data, state == null || seen != null && seen == Integer.parseInt(state.getLocalVersion()));
	}

	public void resolveState(OnStateLoadedListener listener, int stateKey, String resolvedVersion, byte[] data) {
		checkConnected();
		AppState state = slots().get(stateKey);
		write(listener, stateKey, data, state == null || state.getLocalVersion().equals(resolvedVersion));
	}

	private void write(final OnStateLoadedListener listener, final int stateKey, final byte[] data, final boolean upToDate) {
		final AppState server = slots().get(stateKey);
		if (upToDate) {
			int version = server == null ? 1 : Integer.parseInt(server.getLocalVersion()) + 1;
			slots().put(stateKey, new AppState(stateKey, data.clone(), version));
			seenVersions.put(stateKey, version);
		}
		post(new Runnable() {
			public void run() {
				if (upToDate) {
					listener.onStateLoaded(AppStateStatusCodes.STATUS_OK, stateKey, data);
				} else {
					listener.onStateConflict(stateKey, server.getLocalVersion(), data, server.getLocalData());
				}
			}
		});
	}

	public void deleteState(final OnStateDeletedListener listener, final int stateKey) {
		checkConnected();
		final boolean found = slots().remove(stateKey) != null;
		seenVersions.remove(stateKey);
		post(new Runnable() {
			public void run() {
				listener.onStateDeleted(found ? AppStateStatusCodes.STATUS_OK : AppStateStatusCodes.STATUS_STATE_KEY_NOT_FOUND, stateKey);
			}
		});
	}

	public void listStates(final OnStateListLoadedListener listener) {
		checkConnected();
		final List<AppState> states = new ArrayList<AppState>(slots().values());
		post(new Runnable() {
			public void run() {
				listener.onStateListLoaded(AppStateStatusCodes.STATUS_OK, new AppStateBuffer(states));
			}
		});
	}

	public void signOut() {
		signOutAccount();
	}
}
