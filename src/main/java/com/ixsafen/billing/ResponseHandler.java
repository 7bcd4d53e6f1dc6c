/*
 * Holds at most one observer in a static field, set by register and read through the synchronized
 * observer(). Each report reads the observer once and posts a Runnable that calls it. A report
 * made while no observer is registered is dropped, not kept for later.
 */
package com.ixsafen.billing;

// hands the billing service's answers to the registered observer, on the observer's Handler
public class ResponseHandler
{
	/**
	 * register replaces any earlier observer; registering null stops delivery.
	 */
	private static PurchaseObserver sObserver;


	public static synchronized void register( PurchaseObserver observer )
	{
		sObserver = observer;
	}


	private static synchronized PurchaseObserver observer()
	{
		return sObserver;
	}


	static void checkBillingSupportedResponse( final boolean supported )
	{
		// Captured in a final local, so the posted call reaches the observer registered when the
		// report was made, even if register changes it before the Runnable runs.
		final PurchaseObserver observer = observer();
		if( observer != null )
			observer.post( new Runnable() { public void run() { observer.onBillingSupported( supported ); } } );
	}


	static void responseCodeReceived( final BillingService.RequestPurchase request, final IABConstants.ResponseCode responseCode )
	{
		final PurchaseObserver observer = observer();
		if( observer != null )
			observer.post( new Runnable() { public void run() { observer.onRequestPurchaseResponse( request, responseCode ); } } );
	}


	static void responseCodeReceived( final BillingService.RestoreTransactions request, final IABConstants.ResponseCode responseCode )
	{
		final PurchaseObserver observer = observer();
		if( observer != null )
			observer.post( new Runnable() { public void run() { observer.onRestoreTransactionsResponse( request, responseCode ); } } );
	}


	static void purchaseSignatureVerified( final String signedData, final String signature )
	{
		final PurchaseObserver observer = observer();
		if( observer != null )
			observer.post( new Runnable() { public void run() { observer.onPurchaseSignatureVerified( signedData, signature ); } } );
	}


	static void purchaseResponse( final IABConstants.PurchaseState purchaseState, final String itemId, final int quantity, final long purchaseTime, final String developerPayload )
	{
		final PurchaseObserver observer = observer();
		if( observer != null )
			observer.post( new Runnable() { public void run() { observer.onPurchaseStateChange( purchaseState, itemId, quantity, purchaseTime, developerPayload ); } } );
	}
}
