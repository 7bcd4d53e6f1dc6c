/*
 * Bridges a Unity game to the Facebook Android SDK. Unity calls the public methods on the shared
 * instance, and results come back as UnitySendMessage calls to a "FacebookManager" object. init
 * must run first: it creates the Facebook and AsyncFacebookRunner objects the request methods use,
 * restores a saved session and registers the auth and logout listeners. Login flows from
 * LoginDialogListener through SessionEvents into AuthorizationListener, which saves the session
 * and notifies Unity. Logout runs through the async runner, LogoutRequestListener and
 * LogoutEventListener, and login, dialogs and token extension start on the UI thread of the
 * activity found by reflection.
 */
package com.ixsafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.Iterator;

public class FacebookPlugin
{
	/**
	 * Created by init. showLoginDialog, extendAccessToken and showDialog skip their work while it
	 * is null, and isSessionValid and getSessionToken then return false and an empty string.
	 */
	public Facebook _facebook;
	// used when the activity can't be grabbed from Unity itself
	public Activity _activity;
	/**
	 * Assigned asynchronously by the Runnable the constructor posts, so it stays null until that
	 * Runnable has run on the UI thread.
	 */
	private Handler _handler;
	/**
	 * Built in init around _facebook; logout, graphRequest and restRequest hand it their listeners
	 * and return without waiting for a result.
	 */
	private AsyncFacebookRunner _asyncRunner;

	/**
	 * Set lazily by instance().
	 */
	private static FacebookPlugin _instance;

	// variables for accessing the Unity activity and UnitySendMessage
	private Class<?> _unityPlayerClass;
	/**
	 * This and the field below stay null when the UnityPlayer lookup fails, which makes
	 * UnitySendMessage only log and getActivity fall back to _activity.
	 */
	private Method _unitySendMessageMethod;
	private Field _unityPlayerActivityField;

	
	
	/**
	 * Each lookup failure is only logged, but getActivity must still return an activity here,
	 * because the constructor calls runOnUiThread on it.
	 */
	public FacebookPlugin()
	{
		Log.i( "Prime31", "FacebookPlugin constructor running.  Creating Handler.  Current thread: " + Thread.currentThread().getName() );
		// store off references to the UnityPlayer and UnitySendMessage if we can
		try
		{
			// The lookups depend on each other in order: a missing class leaves all three handles
			// null, and a missing field leaves the method handle null too.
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

		// A Handler binds to the looper of the thread that creates it, so building it inside
		// runOnUiThread makes later posts from LogoutRequestListener run on the UI thread.
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				_handler = new Handler();
			}
		});
	}
	
	
	// sends a message to Unity through reflection, or logs it when Unity isn't present
	private void UnitySendMessage( String className, String methodName, String params )
	{
		// Without the reflected method, the message is only written to the log and is not
		// delivered.
		if( _unitySendMessageMethod != null )
		{
		    try 
		    {
		    	// UnitySendMessage is static, so the receiver is null; every reflection failure is
		    	// logged and swallowed, so callers never see an error.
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
	
	
	/**
	 * Prefers the activity Unity publishes and uses _activity only when the field is missing or
	 * reading it throws.
	 */
	private Activity getActivity()
	{
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// The field is static, so the argument is ignored; a null currentActivity is
				// returned as null, while a failed cast is caught and falls back to _activity.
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
	 * The first call constructs the plugin, which also schedules creation of the Handler.
	 */
	public static FacebookPlugin instance()
	{
		if( _instance == null )
			_instance = new FacebookPlugin();
		return _instance;
	}
	

	/**
	 * Registered by init; SessionEvents calls it when a logout begins and finishes.
	 */
	public class LogoutEventListener implements SessionEvents.LogoutListener
	{
		/*
		 * Local implemenation of LogoutCallback interface.
		 */
		public void onLogoutBegin()
		{
			Log.i( "Prime31", "onLogoutBegin" );
		}
		
		
		public void onLogoutFinish()
		{
			Log.i( "Prime31", "onLogoutFinish" );
			// The stored session is cleared before Unity is told, so a later init finds no token
			// to restore.
			SessionStore.clear( getActivity() );
			UnitySendMessage( "FacebookManager", "facebookDidLogout", "" );
		}
	}

	
	public class AuthorizationListener implements SessionEvents.AuthListener
	{
		/*
		 * Local implemenation of AuthorizationCallback interface.
		 */

		public void onAuthFail( String error )
		{
			UnitySendMessage( "FacebookManager", "facebookLoginDidFail", error );
		}


		public void onAuthSucceed()
		{
			// Saved so that SessionStore.restore in the next init can reuse this session.
			SessionStore.save( _facebook, getActivity() );
            
            UnitySendMessage( "FacebookManager", "facebookLoginSucceeded", "" );
		}
	}
	
	
	/**
	 * Its onComplete is posted through _handler, so SessionEvents.onLogoutFinish, and with it
	 * LogoutEventListener, runs on the UI thread.
	 */
	private class LogoutRequestListener extends BaseRequestListener
	{
		/*
		 * Local implemenation of RequestListener interface.
		 */

		public void onComplete( String response, final Object state )
		{
			_handler.post( new Runnable() {
				public void run() {
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}
	
	
	/**
	 * Turns the login dialog's outcomes into SessionEvents calls so that AuthorizationListener
	 * reports them; a cancel counts as a failure with the text "Cancelled".
	 */
	private final class LoginDialogListener implements Facebook.DialogListener
	{
		/*
		 * Local implemenation of DialogListener interface.
		 */

		public void onComplete( Bundle values )
		{
			SessionEvents.onLoginSuccess();
		}


		public void onFacebookError( FacebookError error )
		{
			SessionEvents.onLoginError( error.getMessage() );
		}


		public void onError( DialogError error )
		{
			SessionEvents.onLoginError( error.getMessage() );
		}


		public void onCancel()
		{
			SessionEvents.onLoginError( "Cancelled" );
		}
	}
	
	
	/**
	 * Shared by graphRequest and restRequest. Successes reach Unity via the UI thread, while each
	 * failure is sent from the thread that called back, with the exception message as the
	 * parameter, which may be null.
	 */
	public class Prime31RequestListener implements AsyncFacebookRunner.RequestListener
	{
		/*
		 * Local implemenation of RequestListener interface.
		 */

		// the response is forwarded to Unity from the UI thread
		public void onComplete( final String response, Object state )
		{
			getActivity().runOnUiThread( new Runnable()
			{
				public void run()
				{
					UnitySendMessage( "FacebookManager", "facebookDidReceiveCustomRequest", response.toString() );
				}
			});
		}
		
		
		public void onIOException( IOException e, Object state )
		{
			// String.valueOf keeps the log call working when the message is null.
			Log.e( "Prime31", String.valueOf( e.getMessage() ) );
			e.printStackTrace();
			UnitySendMessage( "FacebookManager", "facebookCustomRequestDidFail", e.getMessage() );
		}
		
		
		public void onFileNotFoundException( FileNotFoundException e, Object state )
		{
			Log.e( "Prime31", String.valueOf( e.getMessage() ) );
			e.printStackTrace();
			UnitySendMessage( "FacebookManager", "facebookCustomRequestDidFail", e.getMessage() );
		}
		
		
		public void onMalformedURLException( MalformedURLException e, Object state )
		{
			Log.e( "Prime31", String.valueOf( e.getMessage() ) );
			e.printStackTrace();
			UnitySendMessage( "FacebookManager", "facebookCustomRequestDidFail", e.getMessage() );
		}
		
		
		public void onFacebookError( FacebookError e, Object state )
		{
			Log.e( "Prime31", String.valueOf( e.getMessage() ) );
			e.printStackTrace();
			UnitySendMessage( "FacebookManager", "facebookCustomRequestDidFail", e.getMessage() );
		}
	}


	/**
	 * Reports the outcome of extendAccessToken; on success the parameter is the new expiry from
	 * getAccessExpires as a decimal string.
	 */
	public class Prime31ServiceListener implements Facebook.ServiceListener
	{

	    public void onComplete( Bundle values )
	    {
			Log.i( "Prime31", "callback" );
	        UnitySendMessage( "FacebookManager", "facebookDidExtendToken", String.valueOf( _facebook.getAccessExpires() ) );
	    }


		public void onFacebookError( FacebookError e )
		{
			Log.i( "Prime31", "callback" );
			UnitySendMessage( "FacebookManager", "facebookFailedToExtendToken", e.getMessage() );
		}


		public void onError( Error e )
		{
			Log.i( "Prime31", "callback" );
			UnitySendMessage( "FacebookManager", "facebookFailedToExtendToken", e.getMessage() );
		}

	}
	

	public class Prime31DialogListener implements Facebook.DialogListener
	{

		public void onComplete( Bundle values )
		{
			// dialog succeeded, so let's build our url query string to forward to Unity
			StringBuilder sb = new StringBuilder();
			// Bundle keys become a query string in iteration order with no URL encoding, so
			// {a:"1", b:"x"} gives "a=1&b=x", an empty bundle gives "", and a non-string value
			// appears as "null".
			Iterator<String> keys = values.keySet().iterator();
			while( keys.hasNext() )
			{
				String key = keys.next();
				String value = values.getString( key );
				sb.append( key ).append( "=" ).append( value );
				
				// if we have more items, separate with &
				if( keys.hasNext() )
					sb.append( "&" );
			}

			String url = sb.toString();
			Log.d( "Prime31", "Dialog Succeeded! with query params: " + url );
			
			// Unity receives two messages: first the query string, then a completion with no
			// parameter.
			UnitySendMessage( "FacebookManager", "facebookDialogDidCompleteWithUrl", url );
			UnitySendMessage( "FacebookManager", "facebookDialogDidComplete", "" );
		}


		public void onCancel()
		{
			// dialog was canceled, forward the event
			UnitySendMessage( "FacebookManager", "facebookDialogDidNotComplete", "" );
		}


		public void onFacebookError( FacebookError e )
		{
			e.printStackTrace();
			UnitySendMessage( "FacebookManager", "facebookDialogDidFailWithError", e.getMessage() );
		}


		public void onError( DialogError e )
		{
			e.printStackTrace();
			UnitySendMessage( "FacebookManager", "facebookDialogDidFailWithError", e.getMessage() );
		}

	}
	

	////// member methods //////

	// will show a dialog to allow the user to login to their Facebook account and authorize the app
	public void showLoginDialog( final String[] permissions )
	{
		// A null permissions array throws here, before any UI work is scheduled.
		Log.i( "Prime31", "login permissions count: " + permissions.length );
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// The null check runs on the UI thread, after init may have completed.
				if( _facebook != null )
					_facebook.authorize( getActivity(), permissions, new LoginDialogListener() );
			}
		});
	}
	
	
	// attempts to extend the access token
	public void extendAccessToken()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				if( _facebook != null )
				{
					Log.i( "Prime31", "extending access token" );
					_facebook.extendAccessToken( getActivity(), new Prime31ServiceListener() );
				}
			}
		});
	}
	
	
	/**
	 * Order matters: the runner wraps the new Facebook object, and the listeners added here are
	 * what turn later login and logout events into Unity messages.
	 */
	public void init( String appId ) 
	{
		Log.i( "Prime31", "initializing Facebook object with appId: " + appId );
		_facebook = new Facebook( appId );
		_asyncRunner = new AsyncFacebookRunner( _facebook );
		
		SessionStore.restore( _facebook, getActivity() );
		SessionEvents.addAuthListener( new AuthorizationListener() );
		SessionEvents.addLogoutListener( new LogoutEventListener() );
	}
	
	
	public boolean isSessionValid()
	{
		return _facebook == null ? false : _facebook.isSessionValid();
	}
	
	
	// grabs the session string for the current facebook insance
	public String getSessionToken()
	{
		return _facebook == null ? "" : _facebook.getAccessToken();
	}
	
	
	public void logout() 
	{
		// Without a valid session nothing happens and Unity receives no logout message.
		if( _facebook.isSessionValid() ) {
			SessionEvents.onLogoutBegin();
			_asyncRunner.logout( getActivity(), new LogoutRequestListener() );
		}
	}
	
	
	// method for interacting with the api directly
	public void graphRequest( String graphPath, String httpMethod, Bundle params )
	{
		// With null params the simpler request form is used and httpMethod is ignored.
		if( params == null )
			_asyncRunner.request( graphPath, new Prime31RequestListener() );
		else
			_asyncRunner.request( graphPath, params, httpMethod, new Prime31RequestListener(), null );
	}
	
	
	// method for interacting with the api directly
	public void restRequest( String methodName, Bundle params )
	{
		// The graph path is null, and methodName is passed in the HTTP method position together
		// with params.
		_asyncRunner.request( null, params, methodName, new Prime31RequestListener(), null );
	}
	
	
	// shows a Facebook dialog of the given type
	public void showDialog( final String dialogType, final Bundle params )
	{
		Log.i( "Prime31", "In showDialog with bundle: " + params );
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				if( _facebook != null )
					_facebook.dialog( getActivity(), dialogType, params, new Prime31DialogListener() );
			}
		});
	}


	/**
	 * The hosting activity must forward its result here so the SDK can finish an authorization
	 * started by showLoginDialog.
	 */
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		_facebook.authorizeCallback( requestCode, resultCode, data );
	}

}
