/*
 * Base class for payload handlers. Instances are built by reflection through the no-argument
 * constructor and then given a context and JSON payload by the setters; the receiver calls
 * onShortExecute and the intent service calls onLongExecute.
 */
package jp.welvivo.pushsdk;

import android.content.Context;

import org.json.JSONObject;

public abstract class PushCallback {

	protected Context mContext;
	protected JSONObject mJsonObject;
	
	public PushCallback(Context context, JSONObject jObj) {
		this.mContext = context;
		this.mJsonObject = jObj;
	}
	
	public PushCallback() {
		this.mContext = null;
		this.mJsonObject = null;
	}
	
	public void setContext(Context context) {
		this.mContext = context;
	}
	
	public void setJsonObject(JSONObject jObj) {
		this.mJsonObject = jObj;
	}

	public abstract void onLongExecute();
	
	public abstract void onShortExecute();
}
