/*
 * Stand-in for the Parse SDK's push service: subscriptions (channel → activity to open) are kept on the
 * device; the service saves the installation, fetches the pushes the server queued for it and polls again
 * every 30 s. A push with an "action" is broadcast with extras com.parse.Channel and com.parse.Data;
 * one without shows its alert as a notification that opens the channel's (or the default) activity.
 */
package com.parse;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushService extends IntentService {
	static final String CHANNEL = "channel:";
	private static final long POLL_MS = 30000;

	public PushService() {
		super("PushService");
	}

	public static void subscribe(Context context, String channel, Class<? extends Activity> defaultActivity) {
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.prefs.edit().putString(CHANNEL + channel, defaultActivity.getName()).commit();
		installation.saveInBackground();
	}

	public static void unsubscribe(Context context, String channel) {
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.prefs.edit().remove(CHANNEL + channel).commit();
		installation.saveInBackground();
	}

	public static void setDefaultPushCallback(Context context, Class<? extends Activity> defaultActivity) {
		ParseInstallation.getCurrentInstallation().prefs.edit().putString("defaultActivity", defaultActivity.getName()).commit();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			ParseInstallation installation = ParseInstallation.getCurrentInstallation();
			installation.save();
			JSONArray pushes = Parse.request("GET", "push/pending?installationId=" + installation.getInstallationId(), null).getJSONArray("results");
			for (int i = 0; i < pushes.length(); i++) {
				deliver(installation.prefs, pushes.getJSONObject(i).getString("channel"), pushes.getJSONObject(i).getJSONObject("data"));
			}
		} catch (Exception e) {
			Log.w("Parse", "push fetch failed: " + e);
		}
		// The next poll is queued even after a failed fetch; the Parse SDK keeps a push connection
		// open instead of polling.
		PendingIntent next = PendingIntent.getService(this, 0, new Intent(this, PushService.class), 0);
		((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + POLL_MS, next);
	}

	private void deliver(SharedPreferences prefs, String channel, JSONObject data) {
		if (data.has("action")) {
			sendBroadcast(new Intent(data.optString("action")).setPackage(getPackageName())
					.putExtra("com.parse.Channel", channel).putExtra("com.parse.Data", data.toString()));
			return;
		}
		Notification.Builder notification = new Notification.Builder(this).setSmallIcon(getApplicationInfo().icon)
				.setContentTitle(data.optString("title", getApplicationInfo().loadLabel(getPackageManager()).toString()))
				.setContentText(data.optString("alert")).setTicker(data.optString("alert")).setAutoCancel(true);
		String activity = prefs.getString(CHANNEL + channel, prefs.getString("defaultActivity", null));
		if (activity != null) {
			// The activity opened from the notification gets no push extras, unlike the SDK, which
			// passes com.parse.Channel and com.parse.Data to it.
			Intent open = new Intent().setClassName(this, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notification.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
		}
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(channel.hashCode(), notification.getNotification());
	}
}
