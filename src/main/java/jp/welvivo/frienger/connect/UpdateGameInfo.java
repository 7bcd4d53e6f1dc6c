/*
 * Posts the key and value pairs held in GlobalData.arr and GlobalData.ParamsValue to the current
 * app's user register endpoint, then tells StartActivity that the request is finished. It shows no
 * dialog, and every exception inside the try block is swallowed silently. A 200 response is used
 * only to update the global maintenance flag. onPostExecute calls callbackAfterUpdateGameInfo
 * whether or not the request worked, unless maintenance or lost-connection flags are set or the
 * activity is finishing.
 */
package jp.welvivo.frienger.connect;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.StartActivity;
import jp.welvivo.frienger.utils.Log;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class UpdateGameInfo extends AsyncTask<String, Void, String>{
	StartActivity act;
				
	public UpdateGameInfo(StartActivity act){
		Log.printLog(2, "update game info");
		this.act = act;	
	}

	@Override
	protected String doInBackground(String... params) {
		Log.printLog(2, "doInBackground update game info");
		StringBuilder builder = new StringBuilder();
		GlobalData.checkNetworkStatus(act);
		BasicHttpParams mHP = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(mHP, 10000);
		HttpConnectionParams.setSoTimeout(mHP, 10000);

		String authenticate = GlobalData.getAuthentication();
		HttpClient client = GlobalData.getNewHttpClient(mHP);
		// The endpoint URL is built from the global base URL, app id and user id, and the
		// authentication hash goes in the query parameter h.
		HttpPost httppost = new HttpPost(GlobalData.BASE_URL
				+ "/api/v1/apps/"+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID  +"/register/" + "?h=" + authenticate);
		// The capacity is only a starting size: each index adds two pairs. For example, arr with
		// two entries yields key1, value1, key2 and value2, four pairs in all.
		List<NameValuePair> postParams = new ArrayList<NameValuePair>(GlobalData.arr.size());
		for(int i = 0; i < GlobalData.arr.size(); i++){
            postParams.add(new BasicNameValuePair("key" + (i+1), GlobalData.arr.get(i)));
            // ParamsValue must have at least as many entries as arr. This loop runs before the try
            // block, so a shorter list throws out of doInBackground.
            postParams.add(new BasicNameValuePair("value" + (i+1), GlobalData.ParamsValue.get(i)));
		}
		try {
            httppost.setEntity(new UrlEncodedFormEntity(postParams));
            HttpResponse response = client.execute(httppost);
			int status = response.getStatusLine().getStatusCode();
			// Any other status is ignored, and the callback still runs afterwards.
			if (status == 200) {
				InputStream content = response.getEntity().getContent();
				BufferedReader mBR = new BufferedReader(
						new InputStreamReader(content));
				String line = "";
				while ((line = mBR.readLine()) != null) {
					builder.append(line);
				}
				String strs = builder.toString();
				Log.printLog(2, "update game info : " + strs);
				GlobalData.IS_MAINTAINCE = GlobalData.checkMaintainceMode(strs, act);
			} 
			
		} catch (UnknownHostException e) {
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			// Runs on every path and releases the client's connections.
			client.getConnectionManager().shutdown();
		}
		return null;
	}

    @Override
    protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.printLog(2, "onPostExecute update game info");
            // A finishing StartActivity or a set global flag suppresses the callback.
            if(GlobalData.IS_MAINTAINCE || GlobalData.LOST_CONNECTION || act.isFinishing())
            	return;
            act.callbackAfterUpdateGameInfo();
    }

}
