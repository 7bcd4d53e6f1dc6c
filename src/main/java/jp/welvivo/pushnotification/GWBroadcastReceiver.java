/*
 * Turns a push broadcast into a popup. The JSON in the com.parse.Data extra is mapped onto intent
 * extras for PopupProxyActivity, which shows them in a dialog.
 */
package jp.welvivo.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GWBroadcastReceiver extends BroadcastReceiver {
 
  private static final String TAG = "GWBroadcastReceiver";
 
  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      String action = intent.getAction();
      String channel = intent.getExtras().getString("com.parse.Channel");
      JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));

      if(ParseManager.DEBUG) Log.d(TAG, "got action " + action + " on channel " + channel + " with:");
      
      Intent i = new Intent(context, PopupProxyActivity.class);
      // NEW_TASK is required because a receiver's context is not an activity.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      
      // Short keys are renamed: l becomes leftBtn, r becomes rightBtn and p becomes AppParam.
      // title and alert keep their names, and other keys are dropped. When a button key is
      // missing, PopupProxyActivity falls back to the labels Open and Close.
      Iterator itr = json.keys();
      while (itr.hasNext()) {
        String key = (String) itr.next();
        if(ParseManager.DEBUG) Log.d(TAG, "..." + key + " => " + json.getString(key));
        if("title".equals(key))
        {
        	i.putExtra("title", json.getString(key));
        }else if("alert".equals(key)){
        	i.putExtra("alert", json.getString(key));
        }else if("l".equals(key)){
        	i.putExtra("leftBtn", json.getString(key));
        }else if("r".equals(key)){
        	i.putExtra("rightBtn", json.getString(key));
        }else if("p".equals(key)){
        	i.putExtra("AppParam", json.getString(key));
        }
      }
      // A malformed payload throws before this line, so no popup is started.
      context.startActivity(i);
    } catch (JSONException e) {
      if(ParseManager.DEBUG) Log.d(TAG, "JSONException: " + e.getMessage());
    } catch (Exception e) {
      if(ParseManager.DEBUG) Log.d(TAG, "Other Exception: " + e.getMessage());
      if(ParseManager.DEBUG) e.printStackTrace();
    }
  }
}
