/*
 * Receives a broadcast, hands the context and intent unchanged to AdvSmaadInstallReceiver for
 * processing, then writes a debug log line.
 */
package jp.welvivo.gotchawarriors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.ralravex.smaad.AdvSmaadInstallReceiver;

public class GMOBroadcastReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		new AdvSmaadInstallReceiver().onReceive(context, intent);
		Log.d("TAG", "GMOBroadcastReceiver plugin called");

	}

}
