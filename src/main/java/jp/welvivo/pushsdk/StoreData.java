/*
 * Static wrapper over one private SharedPreferences file of SDK settings. Readers use mContext and
 * fall back to the application context of Push's activity when it is null. Writers always go
 * through Push.getActivity, so saves fail silently until Push has an activity. Each getter logs
 * any failure and returns its type's default: null, 0 or false.
 */
package jp.welvivo.pushsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class StoreData {
	/**
	 * Shared and overwritten by whichever component runs next (receiver, service, notification
	 * code), so reads use the most recently set context.
	 */
	public static Context mContext = null;
	private static final String PREF_NAME = "__OOT__PUSH__SETTINGS";
	
	public static String getString(String key) {
		String ret = null;
		
		try {
			if (mContext == null) {
				mContext = Push.getActivity().getApplicationContext();
			}
			
			SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			// Missing keys return null, which Presentation and getRegistrationId test for.
			ret =pref.getString(key, null);
		} catch (Exception e) {
			Log.log(e);
		}
		
		return ret;
	}

	public static float getFloat(String key) {
		float ret = 0.f;
		
		try {
			if (mContext == null) {
				mContext = Push.getActivity().getApplicationContext();
			}
			
			SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			ret = pref.getFloat(key, 0.f);
		} catch (Exception e) {
			Log.log(e);
		}
		return ret;
	}

	public static int getInt(String key) {
		int ret = 0;
		
		try {
			if (mContext == null) {
				mContext = Push.getActivity().getApplicationContext();
			}
			
			SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			ret = pref.getInt(key, 0);
		} catch (Exception e) {
			Log.log(e);
		}
		
		return ret;
	}

	public static boolean getBoolean(String key) {
		boolean ret = false;
		
		try {
			if (mContext == null) {
				mContext = Push.getActivity().getApplicationContext();
			}
			
			SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			ret = pref.getBoolean(key, false);
		} catch (Exception e) {
			Log.log(e);
		}
		
		return ret;
	}

	public static long getLong(String key) {
		long ret = 0L;
		
		try {
			if (mContext == null) {
				mContext = Push.getActivity().getApplicationContext();
			}
			
			SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			ret = pref.getLong(key, 0L);
		} catch (Exception e) {
			Log.log(e);
		}
		
		return ret;
	}
	
	public static void save(String key, Object value) {
		try {
			// Uses the activity rather than mContext, so without an activity in Push nothing can
			// be saved.
			Activity act = Push.getActivity();
			SharedPreferences pref  = act.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			
			if (value instanceof String) {
				String s = (String) value;
				edit.putString(key, s);
			}
			else if (value instanceof Boolean) {
				Boolean b = (Boolean) value;
				edit.putBoolean(key, b);
			}
			else if (value instanceof Float) {
				Float f = (Float) value;
				edit.putFloat(key, f);
			}
			else if (value instanceof Integer) {
				Integer i = (Integer) value;
				edit.putInt(key, i);
			}
			else if (value instanceof Long) {
				Long l = (Long) value;
				edit.putLong(key, l);
			}
			
			// commit writes to disk synchronously before it returns; values of any type not
			// handled above, including null, are skipped but the commit still runs.
			edit.commit();
		} catch (Exception e) {
			Log.log(e);
		}
	}
	
}
