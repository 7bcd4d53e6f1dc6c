package net.talterel.sdk.util;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is an encryption class.
 * 
 */
final class AdcEncryptor {

  private enum Key {

    /**
     * Key used by desEncrypt and desDecrypt.
     */
    UID(0, "0123456789abcdef");

    /**
     * @param key
     *          index of the key to look up
     * @return
     *          the key with the given index, or null if none matches
     */
    public static Key valueOf(int key) {
      for (Key k : Key.values()) {
        if (k.getIndex() == key) {
          return k;
        }
      }
      new IllegalArgumentException("Unknown key index: " + key);
      return null;
    }

    /**
     * logically this can be an index for array.
     */
    private int index;

    private byte[] key;

    /**
     * Receives a key converted binary data in hex code.
     * 
     * @param index
     *            logical data used for selecting a key
     * @param key
     *            source of key
     */
    private Key(int index, String key) {
      this.index = index;
      this.key = toByteArray(key);
    }

    int getIndex() {
      return index;
    }

    byte[] getKey() {
      return key;
    }
  }

  /**
   * Algorithm to be used for encryption.
   */
  private static final String[] ALGORITHMS = { "DES" };

  /**
   * 
   * decrypt the encrypted text.
   * 
   * @param hexString
   *            encrypted text string
   * @param key
   *            the key to be used for decryption
   * @return If decryption is successful, the decrypted string is returned. otherwise an
   *         exception is thrown.
   * @throws NoSuchAlgorithmException
   *             No algorithm for decryption specified was found.
   * @throws NoSuchPaddingException
   *             No padding for decryption cannot be found.
   * @throws InvalidKeyException
   *             Invalid key for decryption.
   */
  public static String decrypt(String hexString, Key key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
          BadPaddingException {

    validate(key.getIndex());
    String algorithm = ALGORITHMS[key.getIndex()];
    Cipher cipher = Cipher.getInstance(algorithm);
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getKey(), algorithm));

    return new String(cipher.doFinal(toByteArray(hexString)));
  }

  /**
   * 
   * decrypt the encrypted text using UID as a key.
   * 
   * @param hexString
   *            encrypted text string
   * @return If decryption is successful, the decrypted string is returned. otherwise an
   *         exception is thrown.
   * @throws NoSuchAlgorithmException
   *             No algorithm for decryption specified was found.
   * @throws NoSuchPaddingException
   *             No padding for decryption cannot be found.
   * @throws InvalidKeyException
   *             Invalid key for decryption.
   */
  public static String desDecrypt(String hexString) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
          BadPaddingException {

    return decrypt(hexString, Key.UID);
  }

  /**
   * encrypts the text using UID as a key.
   * 
   * @param src
   *          text to be encrypted
   * @return
   *          hex string of the encrypted text
   */
  public static String desEncrypt(String src) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
          BadPaddingException {

    return encrypt(src, Key.UID);
  }

  /**
   * 
   * encrypts the target text using DES.
   * 
   * @param src
   *            text to be encrypted
   * @param key
   *            the key to be used for encryption
   * @return If encryption is successful, a hex string of the encrypted text is returned.
   *         otherwise an exception is thrown.
   */
  private static String encrypt(String src, Key key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
          BadPaddingException {

    validate(key.getIndex());
    String algorithm = ALGORITHMS[key.getIndex()];
    Cipher cipher = Cipher.getInstance(algorithm);
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getKey(), algorithm));
    return toHexString(cipher.doFinal(src.getBytes()));
  }

  private static String hashByte2MD5(byte[] input) {
    int h;
    StringBuffer digest = new StringBuffer();

    for (int x = 0; x < input.length; x++) {
      h = input[x] & 0xff;
      if (h < 16) {
        digest.append("0" + Integer.toHexString(input[x] & 0xff));
      } else {
        digest.append(Integer.toHexString(input[x] & 0xff));
      }
    }
    return digest.toString();
  }

  public static String md5(String input) throws NoSuchAlgorithmException {
    if (null == input || input.length() == 0) {
      throw new IllegalArgumentException("String to encript cannot be null or zero length");
    }

    MessageDigest md = MessageDigest.getInstance("MD5");
    md.update(input.getBytes());

    return hashByte2MD5(md.digest());
  }

  /**
   * converts a hex string to a byte array.
   * 
   * @param src
   *            hex string
   * @return byte array represented by the hex string
   */
  private static byte[] toByteArray(String src) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    for (int i = 0; i < src.length(); i += 2) {
      baos.write(Integer.parseInt(src.substring(i, i + 2), 16));
    }
    return baos.toByteArray();
  }

  /**
   * 
   * converts a byte array to a hex string.
   * 
   * @param target
   *            byte array to be converted
   * @return hex string representation of the byte array
   */
  private static String toHexString(byte[] target) {
    StringBuffer hexString = new StringBuffer();

    for (int i = 0; i < target.length; i++) {
      String str = Integer.toHexString(target[i] & 0xFF);
      if (str.length() == 1) {
        hexString.append("0");
      }
      hexString.append(str);
    }
    return hexString.toString();
  }

  /**
   * validates algorithm and key.
   * 
   * @param keyIndex
   *            index of the algorithm and key
   * @throws NoSuchAlgorithmException
   *            the index has no algorithm
   * @throws InvalidKeyException
   *            the index has no key
   */
  private static void validate(int keyIndex) throws NoSuchAlgorithmException, InvalidKeyException {
    if (keyIndex < 0 || keyIndex >= ALGORITHMS.length) {
      throw new NoSuchAlgorithmException("Invalid algorithm index.");
    } else {
      try {
        if (null == Key.valueOf(keyIndex)) {
          throw new InvalidKeyException("Invalid key index.");
        }
      } catch (Exception e) {
        throw new InvalidKeyException("Invalid key index.");
      }
    }

  }

}
