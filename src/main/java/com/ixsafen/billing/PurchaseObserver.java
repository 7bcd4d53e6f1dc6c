/*
 * Subclasses implement the five callbacks. ResponseHandler reaches them only through post, which
 * queues each call on the Handler given to the constructor, so they run on that Handler's thread
 * in posting order.
 */
package com.ixsafen.billing;

import android.app.Activity;
import android.os.Handler;

// receives the billing service's answers on its own Handler (see ResponseHandler)
public abstract class PurchaseObserver
{
	protected final Activity mActivity;
	private final Handler mHandler;


	public PurchaseObserver( Activity activity, Handler handler )
	{
		mActivity = activity;
		mHandler = handler;
	}


	/**
	 * Package-private: only the billing package schedules calls.
	 */
	void post( Runnable runnable )
	{
		mHandler.post( runnable );
	}


	public abstract void onBillingSupported( boolean supported );

	public abstract void onPurchaseStateChange( IABConstants.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload );

	public abstract void onRequestPurchaseResponse( BillingService.RequestPurchase request, IABConstants.ResponseCode responseCode );

	public abstract void onRestoreTransactionsResponse( BillingService.RestoreTransactions request, IABConstants.ResponseCode responseCode );

	public abstract void onPurchaseSignatureVerified( String signedData, String signature );
}
