/*
 * Downloads a settings JSON from the given URL, saves its api value in private shared preferences
 * under SETTING_KEY, and makes that value the global BASE_URL. It then tells the start activity
 * whether this worked. Several other connect tasks build their URLs from BASE_URL in field
 * initializers, so only instances created after BASE_URL is assigned here use the new value.
 */
package jp.welvivo.frienger.connect;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.StartActivity;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONObject;

public class GetSettingFile extends AsyncTask<String, Void, String>{
	private String mUrl;
	StartActivity act;
	boolean success = true;
	public GetSettingFile(StartActivity act, String url){
		Log.printLog(2, "get file url in oncreate: " + url);
		this.act = act;
		this.mUrl = url;
	}
	@Override
	protected String doInBackground(String... params) {
		try{
			Log.printLog(2, "get file url: " + mUrl);
			String result = GlobalData.getDataFromServer(mUrl, act);
			Log.printLog(2, "url" + mUrl + "setting: " + result);
			// A network, parse or missing-key failure at any step sets success to false and leaves
			// BASE_URL as it was.
			JSONObject obj = new JSONObject(result);
			SharedPreferences sharedPreferences = act.getSharedPreferences(GlobalData.SETTING_KEY, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("api", obj.getString("api"));
			// commit writes synchronously on this background thread, so the value is stored before
			// the callback runs.
			editor.commit();
			GlobalData.BASE_URL = obj.getString("api");
		}catch(Exception e){
			success = false;
			Log.printLog(2, "error when login");
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		Log.printLog(2, "call back, lost connect: " + GlobalData.LOST_CONNECTION);
		// When either flag is set, the start activity gets no callback at all, not even a failure.
		if(GlobalData.IS_MAINTAINCE || GlobalData.LOST_CONNECTION)
		{
			// do nothing
		} 
		else {
			if(!act.isFinishing()){
				act.callbackAfterGetSettingFile(success);
			}
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.printLog(2, "get setting url: " + mUrl);
	}
}
