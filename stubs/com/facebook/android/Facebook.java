/*
 * Stand-in for the old Facebook Android SDK's session object. authorize starts the stand-in login screen
 * (LoginActivity, in place of the Facebook app) for a result, which the host activity hands to authorizeCallback;
 * the session is the access token and its expiry (epoch ms, 0 = never). extendAccessToken renews a live token and
 * dialog shows a stand-in of Facebook's dialogs that posts to the user's edge named by the action.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.welvivo.TowerDefense.R;

public class Facebook {

	/** The request code of the login screen's result. */
	public static final int AUTHORIZE_REQUEST_CODE = 0xFACE;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public interface ServiceListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(Error e);
	}

	private final String appId;
	private String accessToken;
	private long accessExpires;
	private DialogListener authorizeListener;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorizeListener = listener;
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra(LoginActivity.APP_ID, appId);
		intent.putExtra(LoginActivity.PERMISSIONS, permissions);
		activity.startActivityForResult(intent, AUTHORIZE_REQUEST_CODE);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		DialogListener listener = authorizeListener;
		if (requestCode != AUTHORIZE_REQUEST_CODE || listener == null) {
			return;
		}
		authorizeListener = null;
		if (resultCode == Activity.RESULT_OK && data != null) {
			setAccessToken(data.getStringExtra(LoginActivity.ACCESS_TOKEN));
			long expiresIn = data.getLongExtra(LoginActivity.EXPIRES_IN, 0);
			setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
			if (isSessionValid()) {
				listener.onComplete(data.getExtras());
			} else {
				listener.onFacebookError(new FacebookError("Failed to receive access token."));
			}
		} else {
			listener.onCancel();
		}
	}

	/**
	 * The SDK binds to the Facebook app's refresh service for this. Here the token is renewed at
	 * once through Graph, and the session is updated before the listener runs. The return value
	 * tells whether renewal succeeded: a dead session or an unknown token gives false, and
	 * onFacebookError follows later.
	 */
	public boolean extendAccessToken(Context context, final ServiceListener listener) {
		final String token = isSessionValid() ? Graph.renew(accessToken) : null;
		if (token != null) {
			setAccessToken(token);
			setAccessExpires(System.currentTimeMillis() + Graph.TOKEN_LIFETIME_SECONDS * 1000);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (token == null) {
					listener.onFacebookError(new FacebookError("An active access token must be used to extend it."));
					return;
				}
				Bundle values = new Bundle();
				values.putString(LoginActivity.ACCESS_TOKEN, token);
				values.putLong(LoginActivity.EXPIRES_IN, Graph.TOKEN_LIFETIME_SECONDS);
				listener.onComplete(values);
			}
		});
		return token != null;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/** Shows the dialog for the action (e.g. "feed"); sharing posts the parameters to me/ACTION. */
	public void dialog(Context context, final String action, final Bundle parameters, final DialogListener listener) {
		// The SDK's web dialog also opens without a session. Here a dead session fails at once,
		// before this method returns.
		if (!isSessionValid()) {
			listener.onFacebookError(new FacebookError("An active access token must be used to show a dialog."));
			return;
		}
		View view = LayoutInflater.from(context).inflate(R.layout.facebook_screen, null);
		((TextView) view.findViewById(R.id.facebook_title)).setText(action);
		((TextView) view.findViewById(R.id.facebook_text)).setText(parameters == null ? "" : parameters.toString());
		((TextView) view.findViewById(R.id.facebook_ok)).setText(R.string.facebook_share);
		final AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				listener.onCancel();
			}
		});
		view.findViewById(R.id.facebook_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		view.findViewById(R.id.facebook_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				Bundle values = new Bundle();
				try {
					String posted = Graph.call(accessToken, "me/" + action, parameters == null ? new Bundle() : parameters, "POST");
					values.putString("post_id", new org.json.JSONObject(posted).getString("id"));
				} catch (FacebookError e) {
					listener.onFacebookError(e);
					return;
				} catch (Exception e) {
					listener.onError(new DialogError(e.getMessage()));
					return;
				}
				listener.onComplete(values);
			}
		});
		dialog.show();
	}
}
