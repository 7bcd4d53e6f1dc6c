/*
 * Turns push text into something the user sees: either a status-bar notification built from the
 * app's icons and stored settings, or an alert dialog over a given activity. showNotification
 * reads the default open activity and the auto-cancel flag from StoreData, so both must be saved
 * beforehand for a tap target and auto-cancel to apply.
 */
package jp.welvivo.pushsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.Random;

public class Presentation {
	public static void showNotification(Context mContext, String title, String msg) {
		NotificationManager mNM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setContentTitle(title);
        builder.setTicker(title);
		builder.setContentText(msg);
		
		try {
	        // Icon lookup failures are logged and the notification is still built; an app icon
	        // that is not a BitmapDrawable throws on the cast and lands in this catch.
	        builder.setSmallIcon(mContext.getApplicationInfo().icon);
			builder.setLargeIcon(((BitmapDrawable)mContext.getPackageManager().getApplicationIcon(mContext.getPackageName())).getBitmap());
		} catch (Exception e) {
			Log.log(e);
		}
		
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		@SuppressWarnings("rawtypes")
		Class c;
		// Points StoreData at this context so the reads below do not depend on Push holding an
		// activity.
		StoreData.mContext = mContext;
		String strC = StoreData.getString(Push.DEFAULT_OPEN_ACTIVITY);
		if (strC != null) {
			try {
				c = Class.forName(strC);
				
				Intent resultIntent = new Intent(mContext, c);
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
				// Adds the target activity's manifest parent chain, so Back from it navigates up
				// through those parents.
				stackBuilder.addParentStack(c);
				
				stackBuilder.addNextIntent(resultIntent);
				PendingIntent resultPendingIntent =
				        stackBuilder.getPendingIntent(
				            0,
				            PendingIntent.FLAG_UPDATE_CURRENT
				        );
				builder.setContentIntent(resultPendingIntent);
			} catch (Exception e) {
				Log.log(e);
			}
		}
    	
		// A random id makes each notify call post a new entry rather than replace an earlier
		// notification.
		Random rand = new Random();
		Notification myNotify = builder.build();
		if (StoreData.getBoolean(Push.SETTING_AUTO_CANCEL)) {
			myNotify.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		mNM.notify(rand.nextInt(), myNotify);
	}

	public static void showPopup(final Activity act, String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		
		builder.setMessage(msg)
			.setTitle(title)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
			           dialog.cancel();
			           act.finish();
			       }
			}
		);
		
		builder.create().show();
	}
}
