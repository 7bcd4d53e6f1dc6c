/*
 * Stand-in for Google+'s client (2013 API): only connects, for the account signed in on the device.
 */
package com.google.android.gms.plus;

import android.content.Context;

import com.google.android.gms.common.StandInClient;

public class PlusClient extends StandInClient {

	private PlusClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		super(context, callbacks, failedListener);
	}

	public static class Builder extends ClientBuilder {
		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			super(context, callbacks, failedListener);
		}

		public PlusClient build() {
			return new PlusClient(context, callbacks, failedListener);
		}
	}
}
