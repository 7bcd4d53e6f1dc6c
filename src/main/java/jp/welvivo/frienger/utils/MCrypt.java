/*
 * Static helpers that turn a string into Base64 text or into a 32-character lowercase hex MD5
 * digest.
 */
package jp.welvivo.frienger.utils;

import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MCrypt {

    /**
     * Base64 encode
     */
    public static String Base64Encode(String text) {
        // Flag 0 is Base64.DEFAULT, which wraps long output and ends it with a newline; getBytes
        // uses the platform charset.
        byte[] bytes = Base64.encode(text.getBytes(), 0);
        return new String(bytes);
    }

    public static String MD5Encrypt(String password) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digester = MessageDigest.getInstance(MD5);
            byte[] md5Bytes = digester.digest(password.getBytes());
            
            // Sign 1 makes the digest a positive number, and toString(16) drops leading zeros, so
            // a digest starting with byte 0x0a gives 31 characters and the loop adds one "0".
            BigInteger bi = new BigInteger(1, md5Bytes);
            String md5String = bi.toString(16);

            while (md5String.length() < 32) {
                md5String = "0" + md5String;
            }
            return md5String;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
