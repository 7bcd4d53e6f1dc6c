/*
 * Stand-in for Google Play services' client interface (2013 API): connect, disconnect and the two
 * connection listeners that the Play Games plug-ins implement.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	void connect();

	void disconnect();

	boolean isConnected();

	boolean isConnecting();

	void registerConnectionCallbacks(ConnectionCallbacks listener);

	void registerConnectionFailedListener(OnConnectionFailedListener listener);
}
