/*
 * Receives GCM broadcasts and passes the intent to PushIntentService under a wake lock. On the
 * receiver's thread it then builds the stored callback class and runs onShortExecute on the JSON
 * extra.
 */
package jp.welvivo.pushsdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import org.json.JSONObject;

public class PushBroadcastReceiver extends WakefulBroadcastReceiver {
	
	@SuppressWarnings("rawtypes")
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.log("=======Broadcast Receiver====");
		Log.log(intent.getExtras().toString());
		Log.log("=======END=============");
		
		StoreData.mContext = context;
		
		Class c;
		String strC = StoreData.getString(Push.CALLBACK_CLASS);
		String jsonStr = intent.getExtras().getString("jp.welvivo.pushsdk");
		
		ComponentName comp = new ComponentName(context.getPackageName(), PushIntentService.class.getName());
		// The same intent is retargeted at PushIntentService, which must call
		// completeWakefulIntent to release the wake lock.
		startWakefulService(context, (intent.setComponent(comp)));
		
		setResultCode(Activity.RESULT_OK);
		
		if ((strC != null) && (jsonStr != null)) {
			try {
				c = Class.forName(strC);
				// The stored class must extend PushCallback and have a public no-argument
				// constructor; any failure is logged and dropped.
				PushCallback callback = (PushCallback) c.newInstance();
				callback.setContext(context);
				callback.setJsonObject(new JSONObject(jsonStr));
				
				callback.onShortExecute();
			} catch (Exception e) {
				Log.log(e);
			}
		} else {
			Log.log("Push format is wrong!");
		}
	}
}
