/*
 * Default callback. onShortExecute posts a status-bar notification when SETTING_SHOW_NOTIF is on,
 * and onLongExecute opens PopupProxyActivity when SETTING_SHOW_POPUP is on; both take the
 * payload's title and message fields.
 */
package jp.welvivo.pushsdk;

import android.content.Intent;

public class SimpleCallback extends PushCallback {
	
	@Override
	public void onLongExecute() {
		Log.log("Long execute: " + mJsonObject.toString());
		
		if (StoreData.getBoolean(Push.SETTING_SHOW_POPUP)) {
			try {
				Intent intent = new Intent(mContext, PopupProxyActivity.class);
				// Needed because mContext is the intent service, not an activity, when this is
				// called from PushIntentService.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        
				intent.putExtra("title", mJsonObject.getString("title"));
				intent.putExtra("message", mJsonObject.getString("message"));
		        mContext.startActivity(intent);
			} catch (Exception e) {
				Log.log(e);
			}
		}
	}

	@Override
	public void onShortExecute() {
		Log.log("You've passed data: " + mJsonObject.toString());
		if (StoreData.getBoolean(Push.SETTING_SHOW_NOTIF)) {
			try {
				Presentation.showNotification(mContext, mJsonObject.getString("title"), mJsonObject.getString("message"));
			} catch (Exception e) {
				Log.log(e);
			}
		}
	}
}
