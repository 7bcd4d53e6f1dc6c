/*
 * Turns a push broadcast into a big-picture notification. onReceive parses the JSON in the
 * com.parse.Data extra and keeps the t, c and url fields as title, text and image address. It
 * passes them to ShowBanner, an AsyncTask that downloads the image off the main thread, builds a
 * notification whose tap relaunches the app, and posts it. Errors at either stage are only logged,
 * and only while ParseManager.DEBUG is on.
 */
package jp.welvivo.pushnotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GWBannerBroadcastReceiver extends BroadcastReceiver {
	 
	  private static final String TAG = "GWBannerBroadcastReceiver";
	 
	  @Override
	  public void onReceive(Context context, Intent intent) {
	    try {
	      String action = intent.getAction();
	      // With no extras bundle, getExtras returns null; the exception is caught below and
	      // nothing is shown.
	      String channel = intent.getExtras().getString("com.parse.Channel");
	      JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));

	      if(ParseManager.DEBUG) Log.d(TAG, "got action " + action + " on channel " + channel + " with:");
	      Iterator itr = json.keys();
	      // Missing fields stay empty strings. An empty url still starts the task, where new URL
	      // fails with an IOException and no notification is posted.
	      String titlemsg = "", contentmsg = "", urlmsg="";
	      while (itr.hasNext()) {
	        String key = (String) itr.next();
	        if(ParseManager.DEBUG) Log.d(TAG, "..." + key + " => " + json.getString(key));
	        if ("t".equals(key))
	        {
	        	titlemsg = json.getString(key);
	        }else if ("c".equals(key))
			{
	        	contentmsg = json.getString(key);
			}else if("url".equals(key))
			{
				urlmsg = json.getString(key);
			}
	      }
	      
	      // The argument order is url, then title, then content, which matches the ShowBanner
	      // constructor.
	      new ShowBanner(context, urlmsg, titlemsg, contentmsg).execute();
	    } catch (JSONException e) {
	      if(ParseManager.DEBUG) Log.d(TAG, "JSONException: " + e.getMessage());
	    } catch (Exception e) {
	      if(ParseManager.DEBUG) Log.d(TAG, "Other Exception: " + e.getMessage());
	      if(ParseManager.DEBUG) e.printStackTrace();
	    }
	  }
	  
	 class ShowBanner extends AsyncTask<Void, Void, Void> {

			private String alert;
			private String title;
			private String urlStr;
			private Context context;

			public ShowBanner(Context context, String urlStr, String title, String alert) {
				this.alert = alert;
				this.title = title;
				this.urlStr = urlStr;
				this.context = context;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					URL url = new URL(urlStr);
					// The blocking network read happens here, which is why the work runs in
					// doInBackground.
					InputStream input = url.openConnection().getInputStream();
					Bitmap image;
					try {
						// decodeStream returns null for data it cannot decode, and the finally
						// block closes the stream in either case.
						image = BitmapFactory.decodeStream(input);
					} finally {
						input.close();
					}
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
							.setAutoCancel(true)
								.setContentTitle(title)
								.setSmallIcon(context.getApplicationInfo().icon)
								.setContentText(alert);
							
					NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
					bigPictureStyle.bigPicture(image);
					bigPictureStyle.setBigContentTitle(title);
					bigPictureStyle.setSummaryText(alert);
					builder.setStyle(bigPictureStyle);
					builder.setTicker(title);
					builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					 Intent intent = new Intent();
					 PackageManager pm = context.getPackageManager();
					 // The tap target is the app's launcher intent for its own package.
					 intent = pm.getLaunchIntentForPackage(context.getPackageName());
					 intent.addCategory(Intent.CATEGORY_LAUNCHER);
				        
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
				    stackBuilder.addNextIntent(intent);
				    // Every banner uses request code 0 with FLAG_UPDATE_CURRENT, so matching
				    // intents share one PendingIntent that is refreshed each time.
				    PendingIntent resultPendingIntent =
				            stackBuilder.getPendingIntent(
				                0,
				                PendingIntent.FLAG_UPDATE_CURRENT
				            );
					builder.setContentIntent(resultPendingIntent);
					
					NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					// The id is random in 0–99. Banners usually get separate slots, but a repeated
					// id replaces the earlier notification.
					nm.notify(new Random().nextInt(100), builder.build());
				} catch (IOException e) {
					if(ParseManager.DEBUG) e.printStackTrace();
				}catch(Exception e){
					if(ParseManager.DEBUG) e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute() {
			}
	 }
}
