/*
 * Logs the device user in on a background thread and reports back to the calling screen. A
 * constructor records the caller in type. doInBackground posts identity values from GlobalData as
 * a form and puts the returned user id in GlobalData; for the start screen it also saves the id in
 * shared preferences, and it clears success on failure. onPostExecute then calls the start screen
 * back with success, while a task built from the tutorial screen gets no callback.
 */
package jp.welvivo.frienger.connect;

import android.content.Context;
import android.content.SharedPreferences;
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
import jp.welvivo.frienger.TutorialActivity;
import jp.welvivo.frienger.utils.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class Login extends AsyncTask<String, Void, String> {

	StartActivity startAct;
	TutorialActivity privacyAct;
	Context mContext;
	int type = 0; // 0: login from start act; 1:login from tutorial
	/**
	 * Starts true and turns false when the server refuses the login (a non-200 reply) or the
	 * request throws.
	 */
	boolean success = true;

	public Login(StartActivity act) {
		Log.printLog(2, "login from start act");
		this.startAct = act;
		this.type = 0;
		mContext = act;
	}

	public Login(TutorialActivity act) {
		this.privacyAct = act;
		this.type = 1;
		mContext = act;
	}

	@Override
	protected String doInBackground(String... arg0) {
		Log.printLog(2, "doInBackground login: ");

		StringBuilder builder = new StringBuilder();
		GlobalData.checkNetworkStatus(mContext);

		HttpParams httpParams = new BasicHttpParams();
		// 10 * 1000 = 10,000 ms, so connecting and each socket read give up after 10 seconds with
		// an IOException, which is caught below.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
		HttpClient client = GlobalData
				.getNewHttpClient(httpParams);

		HttpPost post = new HttpPost(GlobalData.BASE_URL
				+ "/api/v1/apps/" + GlobalData.APP_ID + "/user/login/");
		Log.printLog(2, GlobalData.BASE_URL + "/api/user/login/");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs
				.add(new BasicNameValuePair("user_game_id", GlobalData.UUID));
		nameValuePairs.add(new BasicNameValuePair("os", GlobalData.OS));
		nameValuePairs
				.add(new BasicNameValuePair("language", GlobalData.LANGUAGE));
		nameValuePairs.add(new BasicNameValuePair("name", GlobalData.USER_NAME));

		nameValuePairs.add(new BasicNameValuePair("uuid",
				GlobalData.USER_DEVICE_ID));

		try {
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = client.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			// Any status but 200, even another 2xx, counts as a refused login, and the body is
			// read only to be logged.
			if (statusCode != HttpStatus.SC_OK) {
				success = false;
				InputStream stream = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(stream));
				String line = null;

				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}

				String content = builder.toString();
				Log.printLog(2, "status code: " + statusCode);
				Log.printLog(2, "login :" + content);

			} else {

				InputStream stream = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(stream));
				String line = null;

				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}

				String content = builder.toString();
				Log.printLog(2, "status code: " + statusCode);
				Log.printLog(2, "login :" + content);
				// The maintenance check runs only on a 200 reply. After a refusal or an exception,
				// IS_MAINTAINCE keeps its earlier value, which onPostExecute still reads.
				GlobalData.IS_MAINTAINCE = GlobalData.checkMaintainceMode(
						content, mContext);
				try {
					JSONObject obj = new JSONObject(content);
					// getString throws on a missing key and the catch below swallows it, leaving
					// success true. USER_ID is assigned before name and avatar are read, so a
					// reply with oid but no avatar updates USER_ID in memory while nothing is
					// saved.
					GlobalData.USER_ID = obj.getString("oid");
					String uName = obj.getString("name");
					String avatar = obj.getString("avatar");
					if (type == 0) {
						Log.printLog(2, GlobalData.USER_ID);
						if (!"".equals(GlobalData.USER_ID)) {

							SharedPreferences setting = startAct
									.getSharedPreferences(
											GlobalData.SETTING_KEY, Context.MODE_PRIVATE);
							// Each key is committed in its own edit, and commit() writes
							// synchronously, here on the background thread.
							setting.edit()
									.putString("user_id", GlobalData.USER_ID)
									.commit();
							setting.edit().putString("userName", uName)
									.commit();
							setting.edit().putString("userAvatar", avatar)
									.commit();

							startAct.getSharedPreferences(
									GlobalData.LOW_MEMORY, Context.MODE_PRIVATE)
									.edit()
									.putString("user_id", GlobalData.USER_ID)
									.commit();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.printLog(2, GlobalData.getLogMessage(e.getMessage()));
				}

			}

		} catch (UnknownHostException e) {
			success = false;
			Log.printLog(2, e.getMessage() + ";unknow host");
		} catch (ClientProtocolException e) {
			success = false;
			Log.printLog(2, e.getMessage() + ";client");
		} catch (IOException e) {
			success = false;
			Log.printLog(2, e.getMessage() + ";io ex");
		} catch (Exception e) {
			success = false;
			Log.printLog(2, e.getMessage() + ";other");
		} finally {
			// Each task builds its own client, and the finally shuts its connection manager down
			// on every path.
			client.getConnectionManager().shutdown();
		}

		// The result is unused, because onPostExecute reads the success field instead.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {

		super.onPostExecute(result);
		Log.printLog(2, "onPostExecute Login");

		if (type == 0) {
			// No callback is made while in maintenance, when GlobalData.LOST_CONNECTION is set, or
			// once the start screen is finishing.
			if (!GlobalData.IS_MAINTAINCE
					&& !GlobalData.LOST_CONNECTION && !startAct.isFinishing()) {
				startAct.callbackAfterLogin(success);
			}
		}
	}

}
