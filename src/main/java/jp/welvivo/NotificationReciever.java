/*
 * Builds and posts a notification when a timer alarm from CustomActivity.setTimerNotification
 * fires, using the intent's extras for the text, title, vibration and the package for the sound
 * resource.
 */
package jp.welvivo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayerActivity;

public class NotificationReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		int time = intent.getExtras().getInt("time");		
		String text = intent.getExtras().getString("text");
		String desc = intent.getExtras().getString("desc");
		String appname = intent.getExtras().getString("appName");
		boolean vibrate = intent.getExtras().getBoolean("vibrate");
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// The shown timestamp is time seconds after delivery, e.g. time 60 gives now plus 60000
		// ms.
		long when = System.currentTimeMillis() + time * 1000;
		Notification notification = new Notification(context.getApplicationInfo().icon, text, when);
		
		String pkgname = intent.getExtras().getString("packageName");
        // The sound is the raw resource notifsound in the package named by the packageName extra.
        Uri uri = Uri.parse("android.resource://"+pkgname+"/raw/notifsound");
        notification.sound = uri;
        
        if (vibrate) {
            long[] vibrationPattern = new long[]{200,300};
            notification.vibrate = vibrationPattern;
        }
		
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		PendingIntent intentnotification = PendingIntent.getActivity(context, 0, new Intent(context, UnityPlayerActivity.class), 0);
		notification.setLatestEventInfo(context, appname, desc, intentnotification);
		// A fixed id, so a newer notification replaces the one still shown.
		notificationManager.notify(R.string.app_name, notification);
	}
	
}
