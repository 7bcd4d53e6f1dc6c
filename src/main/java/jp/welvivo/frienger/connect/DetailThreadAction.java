/*
 * Sends a leave, report or delete request for a thread to a URL built by the caller, in the
 * background, and passes the boolean result to the matching callback on ThreadDetailActivity. The
 * type code chosen at construction picks both the log message and the callback.
 */
package jp.welvivo.frienger.connect;

import android.os.AsyncTask;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.ThreadDetailActivity;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONObject;

public class DetailThreadAction extends AsyncTask<String, Void, Boolean>{
	
	/**
	 * Type codes for the constructor; any value other than 1 or 2 is handled as delete.
	 */
	public static int LEAVE_THREAD = 1;	
	public static int REPORT_THREAD = 2;
	public static int DELETE_THREAD =3;
	
	private ThreadDetailActivity act;
	private String url;
	boolean success = false;
	private int type;
	
	public DetailThreadAction(ThreadDetailActivity act, String url, int type){
		this.act = act;
		this.url = url;
		this.type = type;
	}


	
	@Override
	protected Boolean doInBackground(String... params) {
		// Stays false when the reply is not JSON or has no boolean data field.
		Boolean result = false;
		if(type == LEAVE_THREAD){
			Log.printLog(1, "leave thread req url :"+url);
		}else if(type == REPORT_THREAD){
			Log.printLog(1, "report thread req url :"+url);
		}else{
			Log.printLog(1, "delete thread req url :"+url);
		}
		String response = GlobalData.getDataFromServer(url, act);
		Log.printLog(2, "response data :" + response);
		try{
			JSONObject jsonObject = new JSONObject(response);
			result = jsonObject.getBoolean("data");
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result){
		super.onPostExecute(result);
		if(GlobalData.IS_MAINTAINCE || GlobalData.LOST_CONNECTION) {
			return;
		}
		
		// Skipped when the activity is finishing, so a result that arrives after the screen has
		// closed is dropped.
		if(!act.isFinishing()){
			if(type == LEAVE_THREAD){
				act.callbackLeaveThread(result);
			}else if(type == REPORT_THREAD){
				act.callbackReportThread(result);
			}else{
				act.callbackDeleteThread(result);
			}
		}
	}
}
