/*
 * Saves the referrer extra from an install broadcast into the preferences file that AdvSmaad polls
 * in DelayDoConvNetworkExec and getSmaadReferrer.
 */
package jp.ralravex.smaad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * InstallのReceiverは重要。 これらが無いと、Googleplay経由のCV正常にできない
 * 
 */
public class AdvSmaadInstallReceiver extends BroadcastReceiver {
	private static void setReferrerForPreference(Context context, String referrer) {
		SharedPreferences preferences = context.getSharedPreferences(AdvSmaad.PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(AdvSmaad.PREF_REFERRER_KEY, referrer);
		editor.commit();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		// A broadcast without a referrer leaves any stored value unchanged; a new referrer
		// overwrites the old one.
		if (referrer != null) {
			setReferrerForPreference(context, referrer);
		}
	}
}
