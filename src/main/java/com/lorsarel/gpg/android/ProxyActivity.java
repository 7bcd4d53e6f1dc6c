/*
 * Launches another activity on the caller's behalf and reports how it ended through a local
 * broadcast with action ACTION_SEND. start moves the target's action, package and class into
 * extras and points the intent at this activity. onCreate rebuilds the target from those extras
 * and launches it, asking for a result only when a request code is attached. onActivityResult, or
 * a failed rebuild in onCreate, broadcasts the codes and a RESULT value and then finishes. The
 * running flag, kept in the saved instance state, stops a recreated instance from launching the
 * target twice.
 */
package com.lorsarel.gpg.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class ProxyActivity extends Activity {

	public interface Callback {
		public void onProxyActivityResult(int requestCode, int
				responseCode, Intent data);
	}
	
	public static final String EXTRA_ACTION = "GpgProxyActivityAction";
	public static final String EXTRA_CLASS_NAME = "GpgProxyActivityClassName";
	public static final String EXTRA_PACKAGE_NAME = "GpgProxyActivityPackageName";
	public static final String EXTRA_REQUEST_CODE = "GpgProxyActivityRequestCode";
	public static final String EXTRA_RESPONSE_CODE = "GpgProxyActivityResponseCode";
	public static final String EXTRA_RESULT = "GpgProxyActivityResult";
	/**
	 * Values of EXTRA_RESULT: FAILED_TO_START when onCreate could build no target intent, CANCELED
	 * when the target returned no data or reading it threw, and FINISHED when its data was
	 * relayed.
	 */
	public static int RESULT_FAILED_TO_START = 0;
	public static int RESULT_CANCELED = 1;
	public static int RESULT_FINISHED = 2;
	
    private static final String STATE_RUNNING = "GpgProxyActivityRunning";
    private static final String TAG = "Gpg" + ProxyActivity.class.getSimpleName();

    private boolean running = false;
	
	/**
	 * Each call registers one more receiver for every local ACTION_SEND broadcast and passes along
	 * the codes read from the connection-resolver keys, which default to 0 when absent.
	 */
	public static void setCallback(Context context, final Callback callback) {
		LocalBroadcastManager.getInstance(context)
				.registerReceiver(new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {

						int requestCode = intent.getIntExtra("ConnectionResolverRequestCode", 0);
						int responseCode = intent.getIntExtra("ConnectionResolverResponseCode", 0);
						
						callback.onProxyActivityResult(requestCode, responseCode, intent);
					}
				}, new IntentFilter(Intent.ACTION_SEND));
	}
	
    public static void start(Context context, Intent intent) {
    	intent.putExtra(EXTRA_ACTION, intent.getAction());
    	ComponentName component = intent.getComponent();
    	intent.putExtra(EXTRA_PACKAGE_NAME, 
    			component == null ? "" : component.getPackageName());
    	intent.putExtra(EXTRA_CLASS_NAME, 
    			component == null ? "" : component.getClassName());
    	// The action is cleared only after it is saved in EXTRA_ACTION, so the explicit class
    	// alone picks this activity. For example, an intent with action A and no component arrives
    	// with empty package and class extras, and onCreate rebuilds it as new Intent(A).
    	intent.setAction("");
    	intent.setClass(context, ProxyActivity.class); 
		context.startActivity(intent);
    }
    
    public static void startForResult(Context context, Intent intent, int requestCode) {
    	// The request code travels in the extras, and its presence is what makes onCreate launch
    	// the target for a result.
    	intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
    	ProxyActivity.start(context, intent);
    }
    
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		running = false; 
		Intent result = new Intent();
		result.setAction(Intent.ACTION_SEND);
		result.putExtra(EXTRA_REQUEST_CODE, requestCode);
		result.putExtra(EXTRA_RESPONSE_CODE, responseCode);
		try {
			// A null result intent counts as cancelled, but the response code is still relayed.
			if (data == null)
				result.putExtra(EXTRA_RESULT, RESULT_CANCELED);
			else {
				Bundle bundle = data.getExtras();
				Log.d(TAG, "onActivityResult.intent.extras: " + bundle);
				if (bundle != null)
					result.putExtras(bundle);
				// This is set after the target's extras are merged, so a key of the same name
				// among them cannot replace it.
				result.putExtra(EXTRA_RESULT, RESULT_FINISHED);
			}
		}	
		catch (Exception exception) {
			Log.e(TAG, "onActivityResult.Failure: " + exception);
			exception.printStackTrace();
			result.putExtra(EXTRA_RESULT, RESULT_CANCELED);
		}
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation, a saved true means the target was already launched, so it is not
        // started again.
        if (savedInstanceState != null) {
            running = savedInstanceState.getBoolean(STATE_RUNNING, false);
        }
        if (!running) {
        	running = true;
        	Intent callingIntent = getIntent();
    		Bundle callingExtras = callingIntent.getExtras();
    		String packageName = callingIntent.getStringExtra(EXTRA_PACKAGE_NAME);
    		String className = callingIntent.getStringExtra(EXTRA_CLASS_NAME);
    		String action = callingIntent.getStringExtra(EXTRA_ACTION);
    		Intent intent = null;
    		// An explicit component takes priority over the saved action; start stores empty
    		// strings when there is no component, which sends this choice to the action.
    		if (packageName.length() > 0 && className.length() > 0)
    			intent = new Intent().setClassName(packageName, className);
    		else if (action.length() > 0)
    			intent = new Intent(action);
    		if (intent == null) {
    			running = false;
    			Intent returnIntent = new Intent();
    			returnIntent.setAction(Intent.ACTION_SEND); 
    			returnIntent.putExtra(EXTRA_RESULT, RESULT_FAILED_TO_START);
    			LocalBroadcastManager.getInstance(this).sendBroadcast(returnIntent);
    			finish();
    		}
    		else {
    			intent.replaceExtras(callingExtras);
    			// Only this path leads to onActivityResult and the broadcast of the target's result.
    			if (callingIntent.hasExtra(EXTRA_REQUEST_CODE))
    				startActivityForResult(intent, 
    						callingIntent.getIntExtra(EXTRA_REQUEST_CODE, 0));
    			else
    				startActivity(intent);
    		}
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RUNNING, running);
    }
}
