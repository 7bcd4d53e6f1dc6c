/*
 * Bridges Unity to an in-app billing service. init saves the public key and binds BillingService
 * on the UI thread. Once the service connects, a registered BillingPurchaseObserver turns billing
 * callbacks into UnitySendMessage calls to "IABAndroidManager". While _serviceIsRunning is false,
 * outgoing messages are not delivered but appended to an encrypted JSON queue in preferences,
 * which onServiceConnected replays and deletes. stopService tears the binding down and clears the
 * flag, so later messages queue again.
 */
package com.ixsafen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.ixsafen.billing.BillingService;
import com.ixsafen.billing.IABConstants;
import com.ixsafen.billing.PurchaseObserver;
import com.ixsafen.billing.ResponseHandler;
import com.ixsafen.billing.util.BasicCrypto;
import com.ixsafen.billing.util.SecretPrefs;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IABPlugin
{
	/**
	 * Used when the activity can't be read from UnityPlayer.
	 */
	public Activity _activity;
	private BillingService _billingService;
	private ServiceConnection _serviceConn;
	/**
	 * Gates every outgoing message. It is set true in onServiceConnected and false in stopService;
	 * onServiceDisconnected leaves it unchanged.
	 */
	private boolean _serviceIsRunning;
	private BillingPurchaseObserver _purchaseObserver;
	private Handler _handler;
	// placeholder key bytes used to encrypt persisted values
	private final byte[] SOME_BYTES = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Preference key holding the encrypted public key written by init.
	 */
	private final String kPUBLIC_KEY_KEY = "P31PKEY";
	/**
	 * Preference key holding the encrypted JSON array of queued messages.
	 */
	private final String kLAST_TRANSACTION_KEY = "P31LASTTRANSACTIONKEY";

	// variables for accessing the Unity activity and UnitySendMessage
	private Class<?> _unityPlayerClass;
	private Method _unitySendMessageMethod;
	private Field _unityPlayerActivityField;

	private static IABPlugin _instance;
	
	
	/**
	 * Unlike the Facebook bridge, this constructor does no UI-thread work, so it runs even when no
	 * activity is available yet.
	 */
	public IABPlugin()
	{
		// store off references to the UnityPlayer and UnitySendMessage if we can
		try
		{
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
			_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
		}
		catch( ClassNotFoundException e )
		{
			Log.i( "Prime31", "could not find UnityPlayer class: " + e.getMessage() );
		}
		catch( NoSuchFieldException e )
		{
			Log.i( "Prime31", "could not find currentActivity field: " + e.getMessage() );
		}
		catch( Exception e )
		{
			Log.i( "Prime31", "unkown exception occurred locating getActivity(): " + e.getMessage() );
		}
	}
	
	
	// sends a message to Unity through reflection, or logs it when Unity isn't present
	private void UnitySendMessage( String className, String methodName, String params )
	{
		// if the service isnt running, stash the messages away so we can retry when its availalbe
		Log.i( "Prime31", "billing service active? " + _serviceIsRunning );
		// The flag is checked before the reflection handle, so messages are queued even when Unity
		// itself is reachable.
		if( !_serviceIsRunning )
		{
			Log.i( "Prime31", "persisting message due to service not being active" );
			persistTransaction( className, methodName, params );
			return;
		}

		if( _unitySendMessageMethod != null )
		{
		    try 
		    {
		    	// Static method, so the receiver is null; reflection failures are logged and
		    	// swallowed.
		    	_unitySendMessageMethod.invoke( null, className, methodName, params );
		    }
			catch( IllegalArgumentException e ) 
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( IllegalAccessException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( InvocationTargetException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
		}
		else
		{
			Log.i( "Prime31", "UnitySendMessage: " + className + ", " + methodName + ", " + params );
		}
	}
	
	
	private Activity getActivity()
	{
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// Static field, so the argument is ignored; a failed read or cast falls back to
				// _activity.
				Object activity = _unityPlayerActivityField.get( _unityPlayerClass );
				return (Activity)activity;
			}
			catch( Exception e )
			{
				Log.i( "Prime31", "error getting currentActivity: " + e.getMessage() );
				return _activity;
			}
		}
		
		return _activity;
	}
	
	
	/**
	 * Lazily creates the single instance on first call.
	 */
	public static IABPlugin instance()
	{
		if( _instance == null )
			_instance = new IABPlugin();
		return _instance;
	}
	

	private class BillingPurchaseObserver extends PurchaseObserver
	{
		/**
		 * Created in onServiceConnected with the Handler made there, and passes the current
		 * activity to the base observer.
		 */
		public BillingPurchaseObserver( Handler handler )
		{
			super( getActivity(), handler );
		}
		
		
		public void onBillingSupported( boolean supported )
		{
			// The flag travels as "1" or "0".
			UnitySendMessage( "IABAndroidManager", "billingSupported", supported ? "1" : "0" );
			Log.i( "Prime31", "billing supported: " + supported );
		}
		
		
		public void onPurchaseStateChange( IABConstants.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload )
		{
			Log.i( "Prime31", "onPurchaseStateChange with itemId: " + itemId + ", purchaseState: " + purchaseState );
			
			// Only purchased, canceled and refunded states reach Unity, each with the item id; any
			// other state is only logged.
			if( purchaseState == IABConstants.PurchaseState.PURCHASED )
				UnitySendMessage( "IABAndroidManager", "purchaseSucceeded", itemId );
			else if( purchaseState == IABConstants.PurchaseState.CANCELED )
				UnitySendMessage( "IABAndroidManager", "purchaseCancelled", itemId );
			else if( purchaseState == IABConstants.PurchaseState.REFUNDED )
				UnitySendMessage( "IABAndroidManager", "purchaseRefunded", itemId );
			else
				Log.i( "Prime31", "unknown purchase state: " + purchaseState );
		}
		
		
		public void onRequestPurchaseResponse( BillingService.RequestPurchase request, IABConstants.ResponseCode responseCode )
		{
			Log.i( "Prime31", request.mProductId + ": " + responseCode );
			// RESULT_OK sends nothing; user cancel and every other code reach Unity keyed by the
			// product id.
			if( responseCode == IABConstants.ResponseCode.RESULT_OK )
			{
				// nothing to do...it worked
				Log.i( "Prime31", "purchase was successfully sent to server" );
			}
			else if( responseCode == IABConstants.ResponseCode.RESULT_USER_CANCELED )
			{
				UnitySendMessage( "IABAndroidManager", "purchaseCancelled", request.mProductId );
				Log.i( "Prime31", "user canceled purchase" );
			}
			else 
			{
				UnitySendMessage( "IABAndroidManager", "purchaseFailed", request.mProductId );
				Log.i( "Prime31", "purchase failed with responseCode: " + responseCode );
			}
		}


		public void onRestoreTransactionsResponse( BillingService.RestoreTransactions request, IABConstants.ResponseCode responseCode )
		{
			if( responseCode == IABConstants.ResponseCode.RESULT_OK )
			{
				UnitySendMessage( "IABAndroidManager", "transactionsRestored", "" );
				Log.d( "Prime31", "completed RestoreTransactions request" );
			}
			else 
			{
				UnitySendMessage( "IABAndroidManager", "transactionRestoreFailed", responseCode.toString() );
				Log.d( "Prime31", "RestoreTransactions error: " + responseCode );
			}
		}
		
		
		public void onPurchaseSignatureVerified( String oSignedData, String oSignature )
		{
			// Both strings travel in the single parameter, joined by "~~~": signed data D and
			// signature S become "D~~~S".
			String combined = oSignedData + "~~~" + oSignature;
			UnitySendMessage( "IABAndroidManager", "purchaseSignatureVerified", combined );
		}
	}


	// persists data to prefs
	public void persist( String key, String value )
	{		
		try
		{
			// Preferences file "P31Prefs" opened with mode 0 is wrapped in SecretPrefs; any
			// exception is logged and the value is simply not stored.
			SharedPreferences sp = new SecretPrefs( getActivity(), getActivity().getSharedPreferences( "P31Prefs", 0 ) );
			String pass = new String( SOME_BYTES );
			String encryptedValue = BasicCrypto.encrypt( pass, value );
			sp.edit().putString( key, encryptedValue ).commit();
		}
		catch( Exception e )
		{
			Log.i( "Prime31", "error in persist: " + e.getMessage() );
		}
	}


	// gets data from prefs
	public String unpersist( String key, boolean andDelete )
	{		
		SharedPreferences sp = new SecretPrefs( getActivity(), getActivity().getSharedPreferences( "P31Prefs", 0 ) );
		// The entry is removed before decryption is tried, so a deleting read clears it even if
		// decryption fails; in that case raw is still the stored ciphertext and is returned as is.
		String raw = sp.getString( key, null );
		
		if( andDelete )
			sp.edit().remove( key ).commit();
		
		try
		{
			if( raw != null )
			{
				String pass = new String( SOME_BYTES );
				raw = BasicCrypto.decrypt( pass, raw );
			}
		}
		catch( Exception e )
		{
			Log.i( "Prime31", "error in unpersist: " + e.getMessage() );
		}
		
		return raw;
	}

	
	/**
	 * One queued message, holding the three arguments persistTransaction receives, in the order
	 * UnitySendMessage takes them.
	 */
	public class UnityMessage
	{
		public String go;
		public String m;
		public String p;
		
		public UnityMessage()
		{}
		
		
		public UnityMessage( String go, String m, String p )
		{
			this.go = go;
			this.m = m;
			this.p = p;
		}
		
		
		/**
		 * getString throws on a missing key, so the fields read after it stay null; an object
		 * lacking "m" keeps go but leaves m and p null.
		 */
		public UnityMessage( JSONObject jsonObject )
		{
			try
			{
				this.go = jsonObject.getString( "go" );
				this.m = jsonObject.getString( "m" );
				this.p = jsonObject.getString( "p" );
			}
			catch( JSONException e )
			{
				Log.i( "Prime31", "error rehydrating message: " + e.getMessage() );
			}
		}
		
		
		public JSONObject toJSON()
		{
			JSONObject jsonObject = new JSONObject();
			try
			{
				// JSONObject.put with a null value leaves the key out, so a message with null p is
				// stored without "p" and rehydrates with p null.
				jsonObject.put( "go", go );
				jsonObject.put( "m", m );
				jsonObject.put( "p", p );
			}
			catch( JSONException e )
			{
				Log.i( "Prime31", "error creating JSONObject: " + e.getMessage() );
			}
			
			return jsonObject;
		}
	}
	
	
	public void persistTransaction( String go, String m, String p )
	{
		UnityMessage unityMessage = new UnityMessage( go, m, p );
		
		// see if we already have messages and add ours to them
		JSONArray jsonArray = null;
		// Read without deleting and then appended to: a stored [A] plus B is written back as [A,B]
		// and logged as 2 transactions.
		String existing = unpersist( kLAST_TRANSACTION_KEY, false );
		try
		{
			if( existing != null )
				jsonArray = new JSONArray( existing );
			else
				jsonArray = new JSONArray();
			
			jsonArray.put( unityMessage.toJSON() );
		}
		catch( JSONException e )
		{
			Log.i( "Prime31", "error attempting to persist transaction: " + e.getMessage() ); 
			// stored data was unreadable, so start over with just this message
			jsonArray = new JSONArray();
			jsonArray.put( unityMessage.toJSON() );
		}
		persist( kLAST_TRANSACTION_KEY, jsonArray.toString() );
		Log.i( "Prime31", "persisted " + jsonArray.length() + " transactions" );
	}
	
	
	public void unpersistAndResendTransactions()
	{
		// The entry is deleted as it is read, so each queued message is replayed at most once, and
		// entries after a parse error are dropped.
		String transactions = unpersist( kLAST_TRANSACTION_KEY, true );
		if( transactions != null )
		{
			try
			{
				JSONArray jsonArray = new JSONArray( transactions );
				for( int i = 0; i < jsonArray.length(); i++ )
				{
					Log.i( "Prime31", "reydrating message and resending" );
					JSONObject jsonObject = jsonArray.getJSONObject( i );
					UnityMessage unityMessage = new UnityMessage( jsonObject );
					// When called from onServiceConnected the flag is already true, so these go
					// straight to Unity; with the flag false they would be queued again.
					UnitySendMessage( unityMessage.go, unityMessage.m, unityMessage.p );
				}
			}
			catch( JSONException e )
			{
				Log.i( "Prime31", "error attempting to resend transactions: " + e.getMessage() );	
			}
		}
	}


	public String getPublicKey()
	{
		return unpersist( kPUBLIC_KEY_KEY, false );
	}

	
	public void init( String publicKey )
	{
		// The key is stored before binding, so getPublicKey returns it even if the service never
		// connects.
		persist( kPUBLIC_KEY_KEY, publicKey );
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				_serviceConn = new ServiceConnection()
				{
					public void onServiceConnected( ComponentName name, IBinder service )
					{
						Log.i( "Prime31", "service onServiceConnected" );
						// The service must be set before startCheckBillingAvailableRequest, which
						// returns early on null. That method's runOnUiThread runs at once on this
						// UI thread, before the flag is set, so a "0" result is queued and then
						// replayed by the resend call below.
						_billingService = ((BillingService.LocalBinder)service).getService();
						_handler = new Handler();
						_purchaseObserver = new BillingPurchaseObserver( _handler );
						ResponseHandler.register( _purchaseObserver );
						startCheckBillingAvailableRequest();
						_serviceIsRunning = true;
						unpersistAndResendTransactions();
					}
					
					
					public void onServiceDisconnected( ComponentName name )
					{
						Log.i( "Prime31", "service DISconnected" );
						// Only the reference is cleared; the running flag stays true.
						_billingService = null;
					}
				};

				Intent intent = new Intent( getActivity(), BillingService.class );
				// BIND_AUTO_CREATE starts the service if needed; onServiceConnected runs later on
				// the UI thread.
				getActivity().bindService( intent, _serviceConn, Context.BIND_AUTO_CREATE );
			}
		});
	}
	
	
	public void purchaseProduct( final String productId )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// Requests the product with a null developer payload.
				_billingService.requestPurchase( productId, null );
			}
		});
	}
	
	
	public void restoreTransactions()
	{
		// Before the service connects the flag is false, so this failure message is queued rather
		// than sent.
		if( _billingService == null )
		{
			UnitySendMessage( "IABAndroidManager", "transactionRestoreFailedEvent", "attempted to call restoreTransactions with a null billingService" );
			return;
		}
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				_billingService.restoreTransactions();
			}
		});
	}
	
	
	public void startCheckBillingAvailableRequest()
	{
		if( _billingService == null )
		{
			// Reports through the same restore-failure event name as restoreTransactions.
			UnitySendMessage( "IABAndroidManager", "transactionRestoreFailedEvent", "attempted to call startCheckBillingAvailable with a null billingService" );
			return;
		}
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// Only a false result is reported from here.
				if( _billingService.checkBillingSupported() == false )
				{
					UnitySendMessage( "IABAndroidManager", "billingSupported", "0" );
				}
			}
		});
	}
	
	
	/**
	 * The service's own unbind runs before the activity unbinds the connection; clearing the flag
	 * last makes later messages queue again.
	 */
	public void stopService()
	{
		if( _billingService != null )
		{
			Log.i( "Prime31", "unbinding actual service" );
			_billingService.unbind();
			_billingService = null;
		}
		
		if( _serviceConn != null )
		{
			Log.i( "Prime31", "unbinding service from current context" );
			getActivity().unbindService( _serviceConn );
			_serviceConn = null;
		}
		
		_serviceIsRunning = false;
	}


}
