/*
 * Keeps push-related string values in one private SharedPreferences file. All three static methods
 * open that same file through the given activity.
 */
package jp.welvivo.pushnotification;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class CustomData{
    public static String GetData(Activity activity, String key){
    	SharedPreferences pref = activity.getSharedPreferences("__OOT_PUSH_NOTIFICATION", Context.MODE_PRIVATE);
    	// A key that was never saved reads as an empty string, not null.
    	return pref.getString(key, "");
    }
    
    public static void SaveData(Activity activity, String key, String value) {
        try{
        	SharedPreferences pref = activity.getSharedPreferences("__OOT_PUSH_NOTIFICATION", Context.MODE_PRIVATE);
        	Editor editor = pref.edit();
        	editor.putString(key, value);
        	// commit writes synchronously before returning. A failure is printed and then
        	// swallowed, so the caller is never told.
        	editor.commit();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public static void RemoveKey(Activity activity, String key){
        try{
        	SharedPreferences pref = activity.getSharedPreferences("__OOT_PUSH_NOTIFICATION", Context.MODE_PRIVATE);
            Editor editor = pref.edit();
            // Removing a key that is absent is harmless, and any failure here is ignored without
            // logging.
            editor.remove(key);
            editor.commit();
        }catch(Exception e){
        }
    }
}
