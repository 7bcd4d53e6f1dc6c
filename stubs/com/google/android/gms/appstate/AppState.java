/*
 * Stand-in for one saved app state: its key, data and version.
 */
package com.google.android.gms.appstate;

public final class AppState {
	private final int key;
	private final byte[] data;
	private final int version;

	AppState(int key, byte[] data, int version) {
		this.key = key;
		this.data = data;
		this.version = version;
	}

	public int getKey() {
		return key;
	}

	public byte[] getLocalData() {
		return data;
	}

	public String getLocalVersion() {
		return String.valueOf(version);
	}
}
