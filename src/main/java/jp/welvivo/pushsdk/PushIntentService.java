/*
 * Background worker for each push passed on by PushBroadcastReceiver. For ordinary GCM messages it
 * builds the stored callback class and runs onLongExecute, and in every case it then releases the
 * receiver's wake lock.
 */
package jp.welvivo.pushsdk;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

public class PushIntentService extends IntentService {
	
	public PushIntentService() {
		super("PushIntentService");
	}
	
	@SuppressWarnings("rawtypes")
	@Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Only ordinary message types with a non-empty extras bundle reach the callback;
        // send-error and deleted notices go straight to releasing the wake lock.
        if (!extras.isEmpty()
        		&& !GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)
        		&& !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)
        		&& GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        	Log.log(extras.getString("jp.welvivo.pushsdk"));
    		
    		StoreData.mContext = this;
    		
    		Class c;
    		String strC = StoreData.getString(Push.CALLBACK_CLASS);
    		String jsonStr = intent.getExtras().getString("jp.welvivo.pushsdk");
    		
    		if (strC != null) {
    			try {
    				c = Class.forName(strC);
    				PushCallback callback = (PushCallback) c.newInstance();
    				callback.setContext(this);
    				// A missing payload extra makes the JSONObject constructor throw, and the
    				// catch logs it, so onLongExecute never runs.
    				callback.setJsonObject(new JSONObject(jsonStr));
    				
    				callback.onLongExecute();
    			} catch (Exception e) {
    				Log.log(e);
    			}
    		}
        }
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        PushBroadcastReceiver.completeWakefulIntent(intent);
    }
}
