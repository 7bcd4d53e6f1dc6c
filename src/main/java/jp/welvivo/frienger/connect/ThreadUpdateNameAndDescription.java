/*
 * Sends a thread's new title and description as a UTF-8 multipart POST from the thread edit screen
 * and reports the result to ThreadEditActivity. onPreExecute shows a progress dialog and
 * doInBackground posts the two fields. On status 200 the task stores the title and description the
 * server echoes back; on other statuses it may build a duplicate-error message from the response's
 * result_code. onPostExecute dismisses the dialog and calls callbackThreadUpdateNameAndDescription
 * with the success flag, the two texts and the error message.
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
import jp.welvivo.frienger.ThreadEditActivity;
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

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ThreadUpdateNameAndDescription extends AsyncTask<String, Void, String>{

	public String mUrl = "";
	ProgressDialog dialog;
	boolean success = false;
	/**
	 * Stays empty except when the error response carries one of the two result codes checked in
	 * doInBackground.
	 */
	String editErrMsg = "";
	public String thread_name = "";
	public String thread_des = "";
	public ThreadEditActivity act;
	public ThreadUpdateNameAndDescription(ThreadEditActivity act, String mUrl, String name, String des){
		this.act = act;
		this.mUrl = mUrl;
		// These fields start as the submitted values and are overwritten only by a successful
		// response. After a failure the callback therefore receives the text that was sent, not
		// the server's copy.
		this.thread_name = name;
		this.thread_des = des;
	}
	
	@Override
	protected String doInBackground(String... params) {
		StringBuilder builder = new StringBuilder();
		GlobalData.checkNetworkStatus(act);
		BasicHttpParams mHP = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(mHP, 10000);
		HttpConnectionParams.setSoTimeout(mHP, 10000);

		HttpClient client = GlobalData.getNewHttpClient(mHP);
		HttpPost httppost = new HttpPost(mUrl);
		Log.printLog(1, "edit thread url: " + mUrl);
		try {
			MultipartEntity entity = new MultipartEntity();
			// Sending both parts as UTF-8 keeps non-ASCII titles and descriptions intact.
			StringBody name = new StringBody(thread_name, Charset.forName("UTF-8"));
			StringBody description = new StringBody(thread_des, Charset.forName("UTF-8"));
			entity.addPart("title", name);
			entity.addPart("description", description);
            httppost.setEntity(entity);
            HttpResponse response = client.execute(httppost);
            
			// Unlike the other upload tasks, the body is read for every status, because error
			// responses carry the result_code used below.
			int status = response.getStatusLine().getStatusCode();
			InputStream content = response.getEntity().getContent();
			BufferedReader mBR = new BufferedReader(
					new InputStreamReader(content));
			String line = "";
			while ((line = mBR.readLine()) != null) {
				builder.append(line);
			}
			Log.printLog(1, "status  :"+status + ";" + builder.toString());
			// The maintenance check runs on the body whatever the status.
			GlobalData.IS_MAINTAINCE = GlobalData.checkMaintainceMode(builder.toString(), act);
			if (status == 200) {
				JSONObject moJO = new JSONObject(builder.toString());
				thread_name = moJO.getString("title");
				thread_des = moJO.getString("description");
				success = true;
			} else {
				success = false;
				JSONObject moJO = new JSONObject(builder.toString());
				// If the error body is not JSON or lacks result_code, the exception is caught
				// further down and editErrMsg stays empty; success has already been set to false.
				if(moJO.getInt("result_code") == 2004 || moJO.getInt("result_code") == 2012)
					editErrMsg = act.getResources().getString(act.getResources().getIdentifier("fg_thread_duplicate_error", "string", act.getPackageName()));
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
			// Runs on every path, including after exceptions, and releases the client's
			// connections.
			client.getConnectionManager().shutdown();
		}
		return null;
	}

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
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	@Override
	protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            // If creating the dialog failed in onPreExecute, dialog is null here and the exception
            // is caught and logged.
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Under maintenance, lost connection or a finishing activity, the edit screen gets no
        // callback at all.
        if(GlobalData.IS_MAINTAINCE || GlobalData.LOST_CONNECTION || act.isFinishing())
        	return;
        act.callbackThreadUpdateNameAndDescription(success, thread_name, thread_des, editErrMsg);
		
	}

}
