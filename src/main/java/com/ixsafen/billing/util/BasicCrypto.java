/*
 * encrypt draws a new 16-byte IV on each call, so the same text and password give a different
 * result each time. decrypt takes the IV back from the first 16 decoded bytes and deciphers the
 * rest. Errors are not caught here but thrown to the caller.
 */
package com.ixsafen.billing.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES (CBC, PKCS5 padding) with a key drawn from the password; the text is base64 of a random IV followed by the cipher text
public class BasicCrypto
{
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";


	private static SecretKeySpec key( String password ) throws Exception
	{
		// AES-128 key: the first 16 of SHA-256's 32 bytes of the password.
		byte[] digest = MessageDigest.getInstance( "SHA-256" ).digest( password.getBytes( "UTF-8" ) );
		return new SecretKeySpec( digest, 0, 16, "AES" );
	}


	public static String encrypt( String password, String clear ) throws Exception
	{
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes( iv );
		Cipher cipher = Cipher.getInstance( TRANSFORMATION );
		cipher.init( Cipher.ENCRYPT_MODE, key( password ), new IvParameterSpec( iv ) );
		byte[] sealed = cipher.doFinal( clear.getBytes( "UTF-8" ) );
		byte[] out = new byte[iv.length + sealed.length];
		System.arraycopy( iv, 0, out, 0, iv.length );
		// A 5-byte text pads to 16 cipher bytes, giving 32 bytes in all and 44 base64 characters.
		System.arraycopy( sealed, 0, out, iv.length, sealed.length );
		return Base64.encodeToString( out, Base64.NO_WRAP );
	}


	public static String decrypt( String password, String encrypted ) throws Exception
	{
		byte[] in = Base64.decode( encrypted, Base64.NO_WRAP );
		Cipher cipher = Cipher.getInstance( TRANSFORMATION );
		cipher.init( Cipher.DECRYPT_MODE, key( password ), new IvParameterSpec( in, 0, 16 ) );
		return new String( cipher.doFinal( in, 16, in.length - 16 ), "UTF-8" );
	}
}
