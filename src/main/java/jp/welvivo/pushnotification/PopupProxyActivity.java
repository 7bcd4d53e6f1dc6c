/*
 * Shows a push message as a custom dialog over an otherwise empty activity, using the title, alert
 * and button labels that GWBroadcastReceiver put in the intent.
 */
package jp.welvivo.pushnotification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

public class PopupProxyActivity extends Activity {
	/**
	 * Assigned only after create(), and both click handlers dismiss it before finishing.
	 */
	AlertDialog alertPopup;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomDialogBuilder builder = new CustomDialogBuilder(this);
		String title = getIntent().getStringExtra("title");
		String alert = getIntent().getStringExtra("alert");
		String leftBtn = getIntent().getStringExtra("leftBtn");
		// The button labels default to Open and Close, while a missing title or message is passed
		// on as null.
		if(leftBtn == null)
		{
			leftBtn = "Open";
		}
		String rightBtn = getIntent().getStringExtra("rightBtn");
		if(rightBtn == null)
		{
			rightBtn = "Close";
		}
		
        builder.setTitle(title)
        		.setMessage(alert);
        // The left button opens the app's launcher activity and then finishes this proxy.
        builder.setLeftBtn(leftBtn, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("POPUP", "click left button");
				if(alertPopup != null)
				{
					alertPopup.dismiss();
				}
				Intent intent = new Intent();
				PackageManager pm = PopupProxyActivity.this.getPackageManager();
				intent = pm.getLaunchIntentForPackage(PopupProxyActivity.this.getPackageName());
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				PopupProxyActivity.this.startActivity(intent);
				PopupProxyActivity.this.finish();
			}
		});
        builder.setRightBtn(rightBtn, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("POPUP", "click right button");
				if(alertPopup != null)
				{
					alertPopup.dismiss();
				}
				// The right button finishes the proxy and moves its task to the background instead
				// of bringing the app forward.
				PopupProxyActivity.this.finish();
				PopupProxyActivity.this.moveTaskToBack(true);
			}
		});
		alertPopup = builder.create();
		alertPopup.show();
	}
}
