/*
 * Constants for the registration server; Push checks post responses against CODE_SUCCESSFUL.
 */
package jp.welvivo.pushsdk;

public class URLManager {
	public static final String BASE_URL = "https://203.0.113.10:8080";
	public static final String REGISTER = BASE_URL + "/register/android";
	public final static int CODE_SUCCESSFUL = 201;
}
