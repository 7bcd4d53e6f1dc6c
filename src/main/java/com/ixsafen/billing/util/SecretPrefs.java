/*
 * Every public read goes through open, which hides the key with hideKey to find the stored name
 * and decrypts the stored text with BasicCrypto. Every write goes through SecretEditor.putString,
 * which hides the key and seals the text. The typed getters and putters only convert between text
 * and type. Listeners are wrapped so they see this object and the clear key, and mListeners maps
 * each listener to its wrapper for unregistering.
 */
package com.ixsafen.billing.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

// SharedPreferences whose keys and values are kept encrypted in the given preferences, with a secret of this app and device.
// Keys are encrypted the same way each time (so they can be looked up), values through BasicCrypto; every value is kept as text.
public class SecretPrefs implements SharedPreferences
{
	private final SharedPreferences mPrefs;
	private final String mSecret;
	private final SecretKeySpec mKeyKey;
	private final Map<OnSharedPreferenceChangeListener, OnSharedPreferenceChangeListener> mListeners = new HashMap<OnSharedPreferenceChangeListener, OnSharedPreferenceChangeListener>();


	public SecretPrefs( Context context, SharedPreferences prefs )
	{
		mPrefs = prefs;
		// The secret joins the package name and the device's ANDROID_ID, so entries written on
		// another device or by another package do not decrypt here and read as missing.
		mSecret = context.getPackageName() + Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
		try
		{
			// A second key: SHA-256 of "keys" plus the secret, cut to 16 bytes. Its input differs
			// from the secret BasicCrypto hashes for values.
			mKeyKey = new SecretKeySpec( MessageDigest.getInstance( "SHA-256" ).digest( ( "keys" + mSecret ).getBytes( "UTF-8" ) ), 0, 16, "AES" );
		}
		catch( Exception e )
		{
			throw new IllegalStateException( e );
		}
	}


	private String hideKey( String key )
	{
		try
		{
			// ECB without an IV gives the same stored name for the same key every time, which lets
			// contains and the getters find an entry. URL_SAFE keeps '+' and '/' out of the name.
			Cipher cipher = Cipher.getInstance( "AES/ECB/PKCS5Padding" );
			cipher.init( Cipher.ENCRYPT_MODE, mKeyKey );
			return Base64.encodeToString( cipher.doFinal( key.getBytes( "UTF-8" ) ), Base64.NO_WRAP | Base64.URL_SAFE );
		}
		catch( Exception e )
		{
			// A null key throws inside the try, so it surfaces as IllegalStateException.
			throw new IllegalStateException( e );
		}
	}


	private String showKey( String hidden )
	{
		try
		{
			Cipher cipher = Cipher.getInstance( "AES/ECB/PKCS5Padding" );
			cipher.init( Cipher.DECRYPT_MODE, mKeyKey );
			return new String( cipher.doFinal( Base64.decode( hidden, Base64.NO_WRAP | Base64.URL_SAFE ) ), "UTF-8" );
		}
		catch( Exception e )
		{
			// Names not made by hideKey with this secret cannot be decrypted; getAll skips them
			// and listeners get null for them.
			return null;
		}
	}


	private String seal( String value )
	{
		try
		{
			// A null value stays null instead of being encrypted.
			return value == null ? null : BasicCrypto.encrypt( mSecret, value );
		}
		catch( Exception e )
		{
			throw new IllegalStateException( e );
		}
	}


	// the clear value, or null when there is none or it cannot be read
	private String open( String key )
	{
		String sealed = mPrefs.getString( hideKey( key ), null );
		try
		{
			// Text that fails to decrypt, as after the secret changed, reads as missing.
			return sealed == null ? null : BasicCrypto.decrypt( mSecret, sealed );
		}
		catch( Exception e )
		{
			return null;
		}
	}


	public Map<String, ?> getAll()
	{
		Map<String, String> all = new HashMap<String, String>();
		// Every value comes back as a String, whatever it was written as, since each is stored as
		// text; a value that fails to open maps to null.
		for( String hidden : mPrefs.getAll().keySet() )
		{
			String key = showKey( hidden );
			if( key != null )
				all.put( key, open( key ) );
		}
		return all;
	}


	public String getString( String key, String defValue )
	{
		String value = open( key );
		return value == null ? defValue : value;
	}


	public Set<String> getStringSet( String key, Set<String> defValues )
	{
		String value = open( key );
		if( value == null )
			return defValues;
		try
		{
			// Sets are stored as JSON array text. Text that is not one gives defValues, and a new
			// set is returned each time.
			JSONArray array = new JSONArray( value );
			Set<String> values = new HashSet<String>();
			for( int i = 0; i < array.length(); i++ )
				values.add( array.getString( i ) );
			return values;
		}
		catch( Exception e )
		{
			return defValues;
		}
	}


	public int getInt( String key, int defValue )
	{
		String value = open( key );
		// A stored text that is not a number throws NumberFormatException here rather than
		// returning defValue.
		return value == null ? defValue : Integer.parseInt( value );
	}


	public long getLong( String key, long defValue )
	{
		String value = open( key );
		return value == null ? defValue : Long.parseLong( value );
	}


	public float getFloat( String key, float defValue )
	{
		String value = open( key );
		return value == null ? defValue : Float.parseFloat( value );
	}


	public boolean getBoolean( String key, boolean defValue )
	{
		String value = open( key );
		// Anything other than "true", in any case, reads as false.
		return value == null ? defValue : Boolean.parseBoolean( value );
	}


	public boolean contains( String key )
	{
		// True for an entry even when its value would not decrypt.
		return mPrefs.contains( hideKey( key ) );
	}


	public Editor edit()
	{
		return new SecretEditor( mPrefs.edit() );
	}


	public void registerOnSharedPreferenceChangeListener( final OnSharedPreferenceChangeListener listener )
	{
		OnSharedPreferenceChangeListener shown = new OnSharedPreferenceChangeListener()
		{
			public void onSharedPreferenceChanged( SharedPreferences prefs, String hidden )
			{
				// The underlying name is shown back as the clear key; one that cannot be decoded
				// arrives as null.
				listener.onSharedPreferenceChanged( SecretPrefs.this, hidden == null ? null : showKey( hidden ) );
			}
		};
		// This also keeps the wrapper strongly reachable, since SharedPreferences holds registered
		// listeners only weakly.
		mListeners.put( listener, shown );
		mPrefs.registerOnSharedPreferenceChangeListener( shown );
	}


	public void unregisterOnSharedPreferenceChangeListener( OnSharedPreferenceChangeListener listener )
	{
		OnSharedPreferenceChangeListener shown = mListeners.remove( listener );
		if( shown != null )
			mPrefs.unregisterOnSharedPreferenceChangeListener( shown );
	}


	private class SecretEditor implements Editor
	{
		private final Editor mEditor;


		SecretEditor( Editor editor )
		{
			mEditor = editor;
		}


		public Editor putString( String key, String value )
		{
			mEditor.putString( hideKey( key ), seal( value ) );
			return this;
		}


		public Editor putStringSet( String key, Set<String> values )
		{
			// A set becomes JSON array text, for example {a, b} as ["a","b"] in the set's
			// iteration order; null stays null.
			return putString( key, values == null ? null : new JSONArray( values ).toString() );
		}


		public Editor putInt( String key, int value )
		{
			// Numbers and booleans are stored as their String.valueOf text and parsed back by the
			// matching getter.
			return putString( key, String.valueOf( value ) );
		}


		public Editor putLong( String key, long value )
		{
			return putString( key, String.valueOf( value ) );
		}


		public Editor putFloat( String key, float value )
		{
			return putString( key, String.valueOf( value ) );
		}


		public Editor putBoolean( String key, boolean value )
		{
			return putString( key, String.valueOf( value ) );
		}


		public Editor remove( String key )
		{
			mEditor.remove( hideKey( key ) );
			return this;
		}


		public Editor clear()
		{
			// Clears the whole underlying preferences, including entries not written through this
			// class.
			mEditor.clear();
			return this;
		}


		public boolean commit()
		{
			return mEditor.commit();
		}


		public void apply()
		{
			mEditor.apply();
		}
	}
}
