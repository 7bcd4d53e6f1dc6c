/*
 * Stand-in for the Market app's in-app billing service (version 2), which this host does not have. It answers as for
 * a user who buys nothing: billing is supported, each purchase request comes back cancelled by the user, and a restore
 * finds no transactions. Answers come back later on the main thread, as the Market's notices do. A purchase would come
 * as signed data (JSON with the request's nonce and its orders) and its signature, through onPurchaseStateChanged.
 */
package com.android.vending.billing;

import android.os.Handler;
import android.os.Looper;

public class MarketBillingService {

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;

	/** The Market that the app's billing service binds to. */
	public static MarketBillingService current = new MarketBillingService();

	public interface Callback {
		void onResponseCode(long requestId, int responseCode);

		void onPurchaseStateChanged(String signedData, String signature);
	}

	private long nextRequestId = 1;

	public boolean checkBillingSupported(String packageName) {
		return true;
	}

	public long requestPurchase(String packageName, String productId, String developerPayload, long nonce, Callback callback) {
		return respond(callback, RESULT_USER_CANCELED);
	}

	public long restoreTransactions(String packageName, long nonce, Callback callback) {
		return respond(callback, RESULT_OK);
	}

	protected long respond(final Callback callback, final int responseCode) {
		final long requestId = nextRequestId++;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onResponseCode(requestId, responseCode);
			}
		});
		return requestId;
	}
}
