/*
 * Stand-in for the Facebook app's login screen: it names the app and the permissions asked for; "Log in" returns
 * RESULT_OK with a new access token from the Graph stand-in and its lifetime in seconds, "Cancel" or back returns
 * RESULT_CANCELED.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import jp.welvivo.TowerDefense.R;

public class LoginActivity extends Activity {

	static final String APP_ID = "app_id";
	static final String PERMISSIONS = "permissions";
	static final String ACCESS_TOKEN = "access_token";
	static final String EXPIRES_IN = "expires_in";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_screen);
		String[] permissions = getIntent().getStringArrayExtra(PERMISSIONS);
		((TextView) findViewById(R.id.facebook_title)).setText(getString(R.string.facebook_login_title, getIntent().getStringExtra(APP_ID)));
		((TextView) findViewById(R.id.facebook_text)).setText(permissions == null ? "" : TextUtils.join(", ", permissions));
		findViewById(R.id.facebook_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra(ACCESS_TOKEN, Graph.login());
				data.putExtra(EXPIRES_IN, Graph.TOKEN_LIFETIME_SECONDS);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		findViewById(R.id.facebook_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
