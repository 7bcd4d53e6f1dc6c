/*
 * Maps numeric levels to android.util.Log calls under the tag "Frienger", and prints only when
 * GlobalData.DEBUG_MODE is true.
 */
package jp.welvivo.frienger.utils;

import jp.welvivo.frienger.GlobalData;

public class Log {
	/**
	 * These values only pick the android.util.Log method and are not a severity order: ERROR is 2
	 * yet INFO is 3.
	 */
	public final static int DEBUG   = 1;
	public final static int ERROR   = 2;
	public final static int INFO    = 3;
	public final static int VERBOSE = 4;
	public final static int WARN    = 5;
	
	public static void printLog(int level, String text){
		//if global debugging mode is on
        if (GlobalData.DEBUG_MODE) {
        	
	        // A level outside 1 to 5 matches no case and prints nothing, without any error.
	        switch(level){
		        case DEBUG:
		        	android.util.Log.d("Frienger", text);
		        	break;
		        case ERROR:
		        	android.util.Log.e("Frienger", text);
		        	break;
		        case INFO:
		        	android.util.Log.i("Frienger", text);
		        	break;
		        case VERBOSE:
		        	android.util.Log.v("Frienger", text);
		        	break;
		        case WARN:
		        	android.util.Log.w("Frienger", text);
		        	break;
	        }
        }
	}
}
