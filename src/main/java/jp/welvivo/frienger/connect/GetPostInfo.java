/*
 * Loads one post's information from a caller-supplied URL and normally hands the JSON to the post
 * detail activity. When the server reports the post as deleted, it instead shows a blocking error
 * dialog whose OK button closes that activity. isDeleted is set in doInBackground and read in
 * onPostExecute to choose between the two paths.
 */
package jp.welvivo.frienger.connect;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.view.ContextThemeWrapper;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.PostDetailActitity;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
public class GetPostInfo extends AsyncTask<String, Void, JSONObject> {

	String url;
	PostDetailActitity postDetailAct;
	boolean isDeleted = false;

	public GetPostInfo(String url, PostDetailActitity postDetailAct){
		this.url = url;
		this.postDetailAct = postDetailAct;
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {
		String response = GlobalData.getDataFromServer(url, postDetailAct);
		Log.printLog(1, "res post info data: " + response);
		JSONObject data = null;
		try {
			data = new JSONObject(response);
			// A response without result_code is returned unchanged as the post data.
			if (data.has("result_code")) {
				int resCode = data.getInt("result_code");
				// 3005: the post has been deleted
				isDeleted = (resCode == 3005);
				if (isDeleted) {
					data = null;
				}
			}
		} catch (JSONException e) {
			Log.printLog(1, e.getMessage());
		}
		return data;
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
        // For a deleted post the callback is skipped entirely. The dialog below is the only
        // reaction, and it is shown even during maintenance or lost connection.
        if(GlobalData.IS_MAINTAINCE || GlobalData.LOST_CONNECTION || isDeleted)
		{
			// do nothing
		} 
		else {
			if(!postDetailAct.isFinishing()){
				postDetailAct.callbackAfterGetPostInfo(result);
			}
		}
        if (isDeleted && !postDetailAct.isFinishing()) {
        	postDetailAct.runOnUiThread(new Runnable() {

    			@Override
				public void run() {
    				AlertDialog.Builder builder;
    				// On Honeycomb and later the dialog is themed Holo Light through a
    				// ContextThemeWrapper.
    				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    				builder = new AlertDialog.Builder(new ContextThemeWrapper(postDetailAct,
	    	                    android.R.style.Theme_Holo_Light));
    				} else {
    					builder = new AlertDialog.Builder(postDetailAct);
    				}
    				// The title, message and button text are string resources looked up by name at
    				// runtime.
    				builder.setTitle(postDetailAct.getResources().getIdentifier("fg_txtError", "string", postDetailAct.getPackageName()));
    				builder.setMessage(postDetailAct.getResources().getIdentifier("fg_post_deleted", "string", postDetailAct.getPackageName()));
    				builder.setPositiveButton(postDetailAct.getString(postDetailAct.getResources().getIdentifier("fg_btnOK", "string", postDetailAct.getPackageName())), new DialogInterface.OnClickListener() {
    					
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						dialog.dismiss();
    						postDetailAct.finish();
    					}
    				});

    				Dialog dialog = builder.create();
    				// The dialog is not cancelable, so the user can leave only through OK, which
    				// finishes the activity.
    				dialog.setCancelable(false);
    				dialog.show();
        		}
        	});
        }
	}

}
