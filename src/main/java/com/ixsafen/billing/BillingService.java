/*
 * Each request goes to mMarket with a fresh nonce and mCallback. The id it returns is stored in
 * mSentRequests with a RequestPurchase or RestoreTransactions, and onResponseCode takes that entry
 * back out to tell ResponseHandler which kind of request was answered. Purchase states arrive
 * through onPurchaseStateChanged and must pass purchaseStateChanged's signature and nonce checks
 * before any order is handed on. mMarket is read from MarketBillingService.current in onCreate;
 * while it is null, each request method returns false without sending.
 */
package com.ixsafen.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.MarketBillingService;
import com.ixsafen.IABPlugin;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// the app's side of Market billing: sends the requests to the Market and hands its answers to the ResponseHandler.
// A purchase is reported only when its signed data verifies against the app's public key and carries a nonce we issued.
public class BillingService extends Service
{
	/**
	 * Returned by onBind so a client in the same process can reach this instance directly.
	 */
	public class LocalBinder extends Binder
	{
		public BillingService getService()
		{
			return BillingService.this;
		}
	}


	public class RequestPurchase
	{
		public String mProductId;

		RequestPurchase( String productId )
		{
			mProductId = productId;
		}
	}


	/**
	 * Carries no data: its type alone tells onResponseCode to report a restore answer.
	 */
	public class RestoreTransactions
	{
	}


	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Shared by all instances and threads, hence the locking. A nonce leaves the set when a
	 * purchase state carrying it is accepted, so the same signed data is accepted only once.
	 */
	private static final Set<Long> sKnownNonces = new HashSet<Long>();

	private final IBinder mBinder = new LocalBinder();
	private final Map<Long, Object> mSentRequests = new HashMap<Long, Object>();
	private MarketBillingService mMarket;

	private final MarketBillingService.Callback mCallback = new MarketBillingService.Callback()
	{
		public void onResponseCode( long requestId, int responseCode )
		{
			// remove also drops the entry; an unknown or already answered id gives null, which
			// neither instanceof test matches, so nothing is reported.
			Object request = mSentRequests.remove( requestId );
			// Codes outside the enum's range map to RESULT_ERROR.
			IABConstants.ResponseCode code = IABConstants.ResponseCode.valueOf( responseCode );
			if( request instanceof RequestPurchase )
				ResponseHandler.responseCodeReceived( (RequestPurchase)request, code );
			else if( request instanceof RestoreTransactions )
				ResponseHandler.responseCodeReceived( (RestoreTransactions)request, code );
		}


		public void onPurchaseStateChanged( String signedData, String signature )
		{
			purchaseStateChanged( signedData, signature );
		}
	};


	@Override
	public void onCreate()
	{
		super.onCreate();
		mMarket = MarketBillingService.current;
	}


	@Override
	public IBinder onBind( Intent intent )
	{
		return mBinder;
	}


	public boolean checkBillingSupported()
	{
		if( mMarket == null )
			return false;
		// The return value only says the check was sent; whether billing is supported reaches the
		// observer through ResponseHandler.
		ResponseHandler.checkBillingSupportedResponse( mMarket.checkBillingSupported( getPackageName() ) );
		return true;
	}


	public boolean requestPurchase( String productId, String developerPayload )
	{
		if( mMarket == null )
			return false;
		long requestId = mMarket.requestPurchase( getPackageName(), productId, developerPayload, newNonce(), mCallback );
		mSentRequests.put( requestId, new RequestPurchase( productId ) );
		return true;
	}


	public boolean restoreTransactions()
	{
		if( mMarket == null )
			return false;
		long requestId = mMarket.restoreTransactions( getPackageName(), newNonce(), mCallback );
		mSentRequests.put( requestId, new RestoreTransactions() );
		return true;
	}


	public void unbind()
	{
		// Ids still waiting are forgotten, so their answers are no longer reported.
		mMarket = null;
		mSentRequests.clear();
	}


	private static long newNonce()
	{
		long nonce = RANDOM.nextLong();
		synchronized( sKnownNonces )
		{
			sKnownNonces.add( nonce );
		}
		return nonce;
	}


	private void purchaseStateChanged( String signedData, String signature )
	{
		if( !verify( IABPlugin.instance().getPublicKey(), signedData, signature ) )
		{
			Log.w( "Prime31", "signature does not match the public key: purchase state ignored" );
			return;
		}

		try
		{
			JSONObject data = new JSONObject( signedData );
			synchronized( sKnownNonces )
			{
				// A missing nonce makes getLong throw, which the catch below logs.
				if( !sKnownNonces.remove( data.getLong( "nonce" ) ) )
				{
					Log.w( "Prime31", "unknown nonce: purchase state ignored" );
					return;
				}
			}

			// The verified data is posted before its orders, so the observer hears it first.
			ResponseHandler.purchaseSignatureVerified( signedData, signature );
			JSONArray orders = data.optJSONArray( "orders" );
			// With no orders array only the signature notice goes out. If order i cannot be read,
			// the orders before it are already reported and the rest are skipped.
			for( int i = 0; orders != null && i < orders.length(); i++ )
			{
				JSONObject order = orders.getJSONObject( i );
				// Quantity is always 1, a missing purchaseTime becomes 0 and a missing
				// developerPayload null; out-of-range states map to CANCELED.
				ResponseHandler.purchaseResponse( IABConstants.PurchaseState.valueOf( order.getInt( "purchaseState" ) ), order.getString( "productId" ), 1,
						order.optLong( "purchaseTime" ), order.has( "developerPayload" ) ? order.getString( "developerPayload" ) : null );
			}
		}
		catch( Exception e )
		{
			Log.w( "Prime31", "unreadable purchase state: " + e.getMessage() );
		}
	}


	// SHA1withRSA over the signed data, with the base64 X.509 public key
	static boolean verify( String base64PublicKey, String signedData, String signature )
	{
		// A null or empty key fails before any crypto is tried.
		if( base64PublicKey == null || base64PublicKey.length() == 0 || signedData == null || signature == null )
			return false;

		try
		{
			PublicKey key = KeyFactory.getInstance( "RSA" ).generatePublic( new X509EncodedKeySpec( Base64.decode( base64PublicKey, Base64.DEFAULT ) ) );
			Signature verifier = Signature.getInstance( "SHA1withRSA" );
			verifier.initVerify( key );
			verifier.update( signedData.getBytes( "UTF-8" ) );
			return verifier.verify( Base64.decode( signature, Base64.DEFAULT ) );
		}
		catch( Exception e )
		{
			// Bad base64, a malformed key or an unavailable algorithm all end here as a failed
			// check.
			Log.w( "Prime31", "signature check failed: " + e.getMessage() );
			return false;
		}
	}
}
