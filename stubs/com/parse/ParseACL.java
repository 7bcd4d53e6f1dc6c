/* Stand-in for the Parse SDK's access list: public read access and the default list for new objects. */
package com.parse;

public class ParseACL {
	private static ParseACL defaultACL;
	private static boolean defaultWithCurrentUser;

	private boolean publicRead;

	public void setPublicReadAccess(boolean allowed) {
		publicRead = allowed;
	}

	public static void setDefaultACL(ParseACL acl, boolean withAccessForCurrentUser) {
		defaultACL = acl;
		defaultWithCurrentUser = withAccessForCurrentUser;
	}
}
