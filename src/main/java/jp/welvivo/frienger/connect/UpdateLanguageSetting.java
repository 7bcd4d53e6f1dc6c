/*
 * Saves the user's language choice to the server and returns the language the server confirms to
 * LanguageSettingActivity. onPreExecute shows a progress dialog. doInBackground posts the language
 * as a UTF-8 multipart part and reads "language" from a 200 response. onPostExecute dismisses the
 * dialog and calls callbackAfterGetUpdateSetting with that value. The background result is the
 * confirmed language string, or null on any other status or error.
 */
package jp.welvivo.frienger.connect;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.LanguageSettingActivity;
import jp.welvivo.frienger.utils.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class UpdateLanguageSetting extends AsyncTask<String, Void, String>{

	String url;
	String language;
	LanguageSettingActivity act;
	ProgressDialog dialog;
	
	public UpdateLanguageSetting(LanguageSettingActivity act, String language) {
		// The URL, including the authentication hash, is built when the task is constructed, so it
		// uses the global user and app values as they are at that moment rather than at execution.
		url = GlobalData.BASE_URL + "/api/v1/apps/"+ GlobalData.APP_ID +"/user/"+GlobalData.USER_ID+"/edit/" + "?h=" + GlobalData.getAuthentication();
		this.language = language;
		this.act = act;
	}

	@Override
	protected String doInBackground(String... params) {
		StringBuilder builder = new StringBuilder();
		GlobalData.checkNetworkStatus(act);
		BasicHttpParams mHP = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(mHP, 10000);
		HttpConnectionParams.setSoTimeout(mHP, 10000);

		HttpClient client = GlobalData.getNewHttpClient(mHP);
		HttpPost httppost = new HttpPost(url);
		Log.printLog(2, "update setting url: " + url + "; language:" +language);
		
		try {
			MultipartEntity entity = new MultipartEntity();
			// Sending the part as UTF-8 keeps non-ASCII language values intact.
			StringBody name = new StringBody(language, Charset.forName("UTF-8"));
			entity.addPart("language", name);
            httppost.setEntity(entity);
            HttpResponse response = client.execute(httppost);
			int status = response.getStatusLine().getStatusCode();
			if (status == 200) {
				InputStream content = response.getEntity().getContent();
				BufferedReader mBR = new BufferedReader(new InputStreamReader(content));
				String line = "";
				while((line = mBR.readLine()) != null){
					builder.append(line);
				}
				Log.printLog(2, "response :" + builder.toString());
				// The maintenance flag is set before JSON parsing, so it takes effect even when
				// the body is not a valid object.
				GlobalData.IS_MAINTAINCE = GlobalData.checkMaintainceMode(builder.toString(), act);
				JSONObject moJO = new JSONObject(builder.toString());
				// The returned value is the server's echo of the language, which can differ from
				// the one that was sent.
				return moJO.getString("language");
			} 
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early return above, and releases the client's
			// connections.
			client.getConnectionManager().shutdown();
		}
		// Reached on a non-200 status or after any caught exception, so null is how failure
		// reaches the activity.
		return null;
	}
	
    @Override
    protected void onPostExecute(String result) {
    	try {
    		// If creating the dialog failed in onPreExecute, dialog is null here and the exception
    		// is caught and logged.
    		dialog.dismiss();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        if(GlobalData.IS_MAINTAINCE || GlobalData.LOST_CONNECTION || act.isFinishing())
        	return;
        // The activity must handle a null result, which means the update failed.
        act.callbackAfterGetUpdateSetting(result);
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    protected void onPreExecute() {
    	try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    dialog = new ProgressDialog(act, 3);
			} else {
			    dialog = new ProgressDialog(act);
			}
			dialog.setTitle("");
			dialog.setMessage(act.getResources().getString(act.getResources().getIdentifier("fg_processing", "string", act.getPackageName())));
			dialog.setIndeterminate(true);
			// The static show call creates and displays a dialog and stores it in dialog, and that
			// dialog is the one onPostExecute dismisses.
			dialog = ProgressDialog.show(act, "", act.getResources().getString(act.getResources().getIdentifier("fg_processing", "string", act.getPackageName())));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

}
