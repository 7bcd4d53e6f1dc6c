/*
 * Static string helpers: a null-or-empty check, UTF-8 URL decoding and an MD5 hex digest.
 */
package jp.co.imobile.android;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class StringUtil {

  static final boolean isNotEmpty(CharSequence str) {
    return (str != null) && (str.length() > 0);
  }

  static final String decodeUrl(String str)
  {
    String ret = "";
    try {
      ret = URLDecoder.decode(str, "utf-8");
    }
    catch (UnsupportedEncodingException e) {
    }
    return ret;
  }

  static final String md5(String val) {
    String ret = "";
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.update(val.getBytes());
      byte[] b = digest.digest();
      StringBuffer hex = new StringBuffer(b.length * 2);

      // Each byte is masked to 0 to 255 and left-padded to two hex digits, so the byte 0x0A
      // becomes "0a". The 16-byte MD5 digest always yields 32 lowercase characters.
      for (int i = 0; i < b.length; i++) {
        int value = b[i] & 0xFF;
        if (value < 16) {
          hex.append("0");
        }
        hex.append(Integer.toHexString(value));
      }

      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
    }
    return ret;
  }
}
