package jp.welvivo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * This handles the alarm set by CustomActivity.showTimerToast and shows its "extra" text as a toast.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Toast.makeText(context, intent.getStringExtra("extra"), Toast.LENGTH_LONG).show();
	}
}
