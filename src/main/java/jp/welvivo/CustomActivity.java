/*
 * Static helpers called from Unity that set the clipboard, show toasts, post a notification at
 * once, or schedule notifications and toast broadcasts through AlarmManager. Timed notifications
 * share two pieces of state. One is a request-code counter in SharedPreferences, which
 * setTimerNotification reads and increments and cancelNotification walks and resets. The other is
 * an in-memory list of the PendingIntents scheduled in this process. A scheduled alarm is
 * delivered to NotificationReciever, which builds the notification from the intent's extras. The
 * activity also hands Facebook login results on to the Facebook plug-in.
 */
package jp.welvivo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.ixsafen.FacebookPlugin;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Lint is silenced for the API 11 clipboard classes, and SetClipBoard checks isHoneycomb before it
 * uses them at runtime.
 */
@SuppressLint("NewApi")
public class CustomActivity extends UnityPlayerActivity {
	
	/**
	 * Reassigned from the system service on each cancel or schedule call.
	 */
	private static AlarmManager alarmManager;
	/**
	 * Holds the PendingIntent of the most recent timer notification.
	 */
	private static PendingIntent sender;
	/**
	 * Lives only as long as the process, so the request-code loop in cancelNotification also
	 * reaches alarms scheduled before a restart.
	 */
	private static ArrayList<PendingIntent> pendingIntentList = new ArrayList<PendingIntent>();
	
	/**
	 * Does nothing below API 11. The passed activity is unused, and UnityPlayer.currentActivity is
	 * used instead. The text is also the clip label.
	 */
	public static void SetClipBoard(Activity myActivity, final String text){
		if (CompatibilityManager.isHoneycomb()) {
			final ClipData clip = ClipData.newPlainText(text, text);
			// The clipboard is set on the UI thread, so the call can come from Unity's thread.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			    public void run(){
					ClipboardManager clipboard = (ClipboardManager)UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(clip);
			    }
			});
		}
	}

	public static void cancelNotification() {
	    String pref_name = "__OOT_LOCAL_NOTIFICATION";
	    SharedPreferences pref = UnityPlayer.currentActivity.getSharedPreferences(pref_name, Context.MODE_PRIVATE);        
	    // With nothing stored, the start code is 1000 and the current code defaults to the start,
	    // so no codes are in use.
	    int pref_startRequestCode = pref.getInt("START_REQUEST_CODE", 1000);
	    int pref_currentRequestCode = pref.getInt("CURRENT_REQUEST_CODE", pref_startRequestCode);
	    
	    // Equal codes mean no timer has been scheduled since the last reset, so nothing is
	    // cancelled and the preferences stay untouched.
	    if (pref_startRequestCode == pref_currentRequestCode) {return;} 
	    
	    SharedPreferences.Editor editor = pref.edit();

	    // The counter is reset before cancelling, so the next timer starts again at the start
	    // code, e.g. 1000. The PendingIntents held in pendingIntentList, and any still registered
	    // under the used codes, are cancelled and dropped, so a new timer under a reused code
	    // carries its own extras.
	    editor.putInt("CURRENT_REQUEST_CODE", pref_startRequestCode);
	    editor.apply();
	    
	    alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(ALARM_SERVICE);
	    if(CustomActivity.pendingIntentList != null){
	    	for (int i=0; i<CustomActivity.pendingIntentList.size(); ++i) {
	    		alarmManager.cancel(CustomActivity.pendingIntentList.get(i));
	    		CustomActivity.pendingIntentList.get(i).cancel();
	    	}
	    	CustomActivity.pendingIntentList.clear();
		}
	    // The loop covers the codes from start to current minus one, e.g. start 1000 and current
	    // 1003 give 1000, 1001 and 1002. FLAG_NO_CREATE returns null when no matching
	    // PendingIntent exists, so none is created just to be cancelled. Matching ignores extras,
	    // so the bare intent is enough.
	    for (int code = pref_startRequestCode; code < pref_currentRequestCode; ++code) {
	    	PendingIntent pi = PendingIntent.getBroadcast(UnityPlayer.currentActivity, code, new Intent(UnityPlayer.currentActivity, NotificationReciever.class), PendingIntent.FLAG_NO_CREATE);
	    	if (pi != null) {
	    		alarmManager.cancel(pi);
	    		pi.cancel();
	    	}
	    }
	}
	
	/**
	 * The timestamp shown is time seconds from now, e.g. 30 gives now plus 30000 ms. The
	 * notification id R.string.app_name is the one NotificationReciever uses, so each replaces the
	 * other.
	 */
	public static void setNotification(Activity myActivity, int time, String text, String desc, boolean vibrate){
		NotificationManager notificationManager = (NotificationManager) myActivity.getSystemService(NOTIFICATION_SERVICE);
        String appname = myActivity.getTitle().toString();
        long when = System.currentTimeMillis() + time * 1000;        
        Notification notification = new Notification(myActivity.getApplicationInfo().icon, text, when);
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Tapping opens UnityPlayerActivity, and request code 0 with flags 0 reuses the same
        // PendingIntent each time.
        PendingIntent contentIntent = PendingIntent.getActivity(myActivity, 0, new Intent(myActivity.getApplicationContext(), UnityPlayerActivity.class), 0);
        notification.setLatestEventInfo(myActivity.getApplicationContext(),appname, desc, contentIntent); 
        if (vibrate) {
            // In a vibration pattern the first value is a delay: wait 200 ms, then vibrate 300 ms.
            long[] vibrationPattern = new long[]{200,300};
            notification.vibrate = vibrationPattern;
        }
		notificationManager.notify(R.string.app_name, notification);
	}
	
	/**
	 * The extras put here are the ones NotificationReciever reads when the alarm fires.
	 */
	public static void setTimerNotification(Activity myActivity, int time, String text, String desc, boolean vibrate){
		
		Intent intent = new Intent(myActivity, NotificationReciever.class);
		intent.putExtra("time", time);
		intent.putExtra("text", text);
		intent.putExtra("desc", desc);
		intent.putExtra("appName", myActivity.getTitle().toString());
		intent.putExtra("packageName", myActivity.getPackageName().toString());
		intent.putExtra("vibrate", vibrate);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		String pref_name = "__OOT_LOCAL_NOTIFICATION";
		SharedPreferences pref = UnityPlayer.currentActivity.getSharedPreferences(pref_name, Context.MODE_PRIVATE);        
		int pref_startRequestCode = pref.getInt("START_REQUEST_CODE", 1000);
		int pref_currentRequestCode = pref.getInt("CURRENT_REQUEST_CODE", pref_startRequestCode);

		// Each timer takes a distinct request code so their PendingIntents do not collide, e.g.
		// the first call uses 1000 and stores 1001.
		sender = PendingIntent.getBroadcast(myActivity, pref_currentRequestCode, intent, 0);
		CustomActivity.pendingIntentList.add(sender);
		
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("CURRENT_REQUEST_CODE", (pref_currentRequestCode + 1));
		editor.apply();

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.SECOND, time);
		alarmManager = (AlarmManager) myActivity.getSystemService(ALARM_SERVICE);
		// An RTC alarm does not wake the device; if it is asleep, the broadcast comes when it next
		// wakes.
		alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), sender);
	}
	
	/**
	 * Schedules a broadcast to AlarmReceiver time seconds from now, with msg carried as the
	 * "extra" string.
	 */
	public static void showTimerToast(Activity myActivity, int time, String msg){
		Intent intent = new Intent(myActivity, AlarmReceiver.class);
		intent.putExtra("extra", msg);
		// Request code 0 with the same target yields the same PendingIntent on every call, so
		// setting it replaces any pending alarm from an earlier call, with this call's message.
		PendingIntent sender = PendingIntent.getBroadcast(myActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.SECOND, time);
		AlarmManager am = (AlarmManager)myActivity.getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC, cal.getTimeInMillis(), sender);	
	}
	
	/**
	 * Toasts must be made on a thread with a looper, so the toast is posted to the UI thread.
	 */
	public static void showToast(final Activity myActivity, final String text){
		myActivity.runOnUiThread(new Runnable(){
		    public void run(){		    	
				Toast toast = Toast.makeText(myActivity, text, Toast.LENGTH_SHORT);
				toast.show();
		    }
		});
	}

	// a Facebook login comes back as this activity's result: the Facebook plug-in hands it to its session
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The superclass sees every result first; only the Facebook authorize request code is
		// forwarded.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Facebook.AUTHORIZE_REQUEST_CODE) {
			FacebookPlugin.instance().onActivityResult(requestCode, resultCode, data);
		}
	}
}
