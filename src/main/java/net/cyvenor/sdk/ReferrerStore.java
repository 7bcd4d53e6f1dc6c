package net.cyvenor.sdk;

import android.content.Context;

/**
 * Keeps an install referrer that could not be sent yet, in the SDK's preferences.
 */
final class ReferrerStore {

	private static final String REFERRER_KEY = "cyvenor_referrer";

	private ReferrerStore() {
	}

	static String getReferrer(Context context) {
		return context.getSharedPreferences(Const.PREFERENCE_NAME, Context.MODE_PRIVATE).getString(REFERRER_KEY, null);
	}

	static void saveReferrer(Context context, String referrer) {
		context.getSharedPreferences(Const.PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putString(REFERRER_KEY, referrer).commit();
	}
}
