/*
 * Sends the user's new display name and self-introduction to the server as a multipart POST and
 * reports the outcome to MyTimelineActivity. onPreExecute shows a progress dialog. doInBackground
 * posts the two fields and, on status 200, replaces them with the values the server sends back.
 * onPostExecute dismisses the dialog and calls callbackAfterUpdateNameAndDescription.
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
import jp.welvivo.frienger.MyTimelineActivity;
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
public class UserUpdateNameAndAboutMe extends AsyncTask<String, Void, String> {
	MyTimelineActivity act;
	/**
	 * username and about start as the submitted values and are overwritten by the server's name
	 * and introduce fields only after a 200 response, so on failure the callback gets what was
	 * sent.
	 */
	public String mUrl, username, about;
	boolean success = false;
	ProgressDialog dialog;

	public UserUpdateNameAndAboutMe(MyTimelineActivity act, String mUrl,
			String username, String about) {
		this.act = act;
		this.mUrl = mUrl;
		this.username = username;
		this.about = about;
	}

	@Override
	protected String doInBackground(String... params) {
		StringBuilder sb = new StringBuilder();
		GlobalData.checkNetworkStatus(act);
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpClient httpClient = GlobalData.getNewHttpClient(httpParams);
		HttpPost httpPost = new HttpPost(mUrl);
		Log.printLog(2, "edit info url: " + mUrl);
		try {
			MultipartEntity entity = new MultipartEntity();
			// The username goes out as the name part and about as introduce, both encoded as UTF-8
			// so non-ASCII text arrives intact.
			entity.addPart("name",
					new StringBody(username, Charset.forName("UTF-8")));
			entity.addPart("introduce",
					new StringBody(about, Charset.forName("UTF-8")));
			httpPost.setEntity(entity);
			HttpResponse response = null;
			response = httpClient.execute(httpPost);
			int status = response.getStatusLine().getStatusCode();
			if (status == 200) {
				InputStream content = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				// Set once the status is 200, before the body is parsed.
				success = true;
				Log.printLog(2, "response :" + sb.toString());
				GlobalData.IS_MAINTAINCE = GlobalData.checkMaintainceMode(sb.toString(), act);
				JSONObject json = new JSONObject(sb.toString());
				username = json.getString("name");
				about = json.getString("introduce");
			} else {
				success = false;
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
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		try {
			// Honeycomb and later get the light Holo theme; older versions use the default dialog
			// constructor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				dialog = new ProgressDialog(act,
						ProgressDialog.THEME_HOLO_LIGHT);
			} else {
				dialog = new ProgressDialog(act);
			}
			dialog.setTitle("");
			// The message is looked up by resource name at runtime through getIdentifier rather
			// than through a generated constant.
			dialog.setMessage(act
					.getResources()
					.getString(
							act.getResources().getIdentifier("fg_processing",
									"string", act.getPackageName())));
			dialog.setIndeterminate(true);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Guarded because dialog is null if building it in onPreExecute threw.
		try {
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Maintenance mode or a lost connection suppresses the callback, and so does a finishing
		// activity.
		if (!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION) {
			if (!act.isFinishing()) {
				act.callbackAfterUpdateNameAndDescription(success, username,
						about);
			}
		}
	}
}
