/*
 * Stand-in for the old Facebook Android SDK's error type: an error answer from Facebook (here from the Graph stand-in).
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
