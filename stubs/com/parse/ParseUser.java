/* Stand-in for the Parse SDK's user: only the automatic (anonymous) user switch that the code turns on. */
package com.parse;

public class ParseUser {
	static boolean automaticUser;

	public static void enableAutomaticUser() {
		automaticUser = true;
	}
}
