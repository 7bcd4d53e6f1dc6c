/*
 * An empty class that declares no fields or methods.
 */
package jp.welvivo.iabgoogle.utils;

public class Pkcs7Encrypter {
}
