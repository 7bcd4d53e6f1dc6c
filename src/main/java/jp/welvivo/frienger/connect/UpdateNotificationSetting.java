/*
 * Sends the user's six notification toggles to the server as a multipart POST off the UI thread
 * and hands the server's returned settings object back to NotificationSettingActivity.
 * onPreExecute shows a progress dialog and detaches the activity's six switch listeners.
 * doInBackground posts the values and parses the reply. onPostExecute dismisses the dialog and
 * calls callbackAfterGetNotificationSetting. The callback is skipped while GlobalData reports
 * maintenance mode or a lost connection, and the maintenance flag is refreshed from this task's
 * own response.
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
import jp.welvivo.frienger.NotificationSettingActivity;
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
public class UpdateNotificationSetting extends
		AsyncTask<String, Void, JSONObject> {
	NotificationSettingActivity notifiSettingAct;
	/**
	 * Built once when the instance is created, so the app id, user id and authentication value in
	 * GlobalData at construction time are the ones used; the settings themselves go in the POST
	 * body, not the query.
	 */
	String url = GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID
			+ "/user/" + GlobalData.USER_ID + "/edit/?h="
			+ GlobalData.getAuthentication();
	/**
	 * Each holds the value the server receives for one switch, sent as its decimal string;
	 * update_group goes out under the part name thread_update.
	 */
	int friend_follow, reply, retweet, likes, update_group, invitation_to_group;
	boolean success;
	ProgressDialog dialog;

	/**
	 * Parameter order differs from field order: invitation_to_group comes before thread_update,
	 * and thread_update is kept in update_group.
	 */
	public UpdateNotificationSetting(NotificationSettingActivity act,
			int friend_follow, int reply, int retweet, int likes,
			int invitation_to_group, int thread_update) {
		this.notifiSettingAct = act;
		this.friend_follow = friend_follow;
		this.reply = reply;
		this.retweet = retweet;
		this.likes = likes;
		this.update_group = thread_update;
		this.invitation_to_group = invitation_to_group;
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		StringBuilder sb = new StringBuilder();
		GlobalData.checkNetworkStatus(notifiSettingAct);
		BasicHttpParams httpParams = new BasicHttpParams();
		// Both the connect and the read timeout are 10000 ms, so a stalled server makes execute
		// throw within about ten seconds per phase, leaving json null.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpClient httpClient = GlobalData.getNewHttpClient(httpParams);
		HttpPost httpPost = new HttpPost(url);
		Log.printLog(2, "update setting url: " + url);
		JSONObject json = null;
		try {
			MultipartEntity entity = new MultipartEntity();
			entity.addPart("friend_follow",
					new StringBody(Integer.toString(friend_follow), Charset
							.forName("UTF-8")));
			entity.addPart("reply", new StringBody(Integer.toString(reply),
					Charset.forName("UTF-8")));
			entity.addPart("retweet", new StringBody(Integer.toString(retweet),
					Charset.forName("UTF-8")));
			entity.addPart("likes", new StringBody(Integer.toString(likes),
					Charset.forName("UTF-8")));
			entity.addPart(
					"thread_update",
					new StringBody(Integer.toString(update_group), Charset
							.forName("UTF-8")));
			entity.addPart("invitation_to_group", new StringBody(
					Integer.toString(invitation_to_group), Charset
							.forName("UTF-8")));
			httpPost.setEntity(entity);
			HttpResponse response = null;
			response = httpClient.execute(httpPost);
			int status = response.getStatusLine().getStatusCode();
			// Only status 200 yields a result; any other status leaves json null, and the
			// activity's callback then receives null.
			if (status == 200) {
				InputStream content = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				// readLine drops line breaks, so the lines are joined with nothing between them,
				// which JSON parsing tolerates.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				Log.printLog(2, "response :" + sb.toString());
				// Maintenance state is read from the raw body before it is parsed, so
				// onPostExecute can suppress the callback even when the parse below throws.
				GlobalData.IS_MAINTAINCE = GlobalData.checkMaintainceMode(sb.toString(), notifiSettingAct);
				// Only the nested setting_notification object is returned; a body without that key
				// throws, is caught below, and the method returns null.
				json = new JSONObject(sb.toString()).getJSONObject("setting_notification");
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
			// Every failure is only printed; the method still returns normally, with json null.
			e.printStackTrace();
		} finally {
			// Runs on every path, releasing the client's connections once the single request is
			// over.
			httpClient.getConnectionManager().shutdown();
		}
		return json;
	}

	@Override
	protected void onPreExecute() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				dialog = new ProgressDialog(notifiSettingAct,
						ProgressDialog.THEME_HOLO_LIGHT);
			} else {
				dialog = new ProgressDialog(notifiSettingAct);
			}
			dialog.setTitle("");
			dialog.setMessage(notifiSettingAct
					.getResources()
					.getString(
							notifiSettingAct
									.getResources()
									.getIdentifier(
											"fg_processing",
											"string",
											notifiSettingAct.getPackageName())));
			dialog.setIndeterminate(true);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With these listeners cleared, setting the switches programmatically fires no listener
		// until they are attached again.
		notifiSettingAct.getSwitchLike().setOnCheckedChangeListener(null);
		notifiSettingAct.getSwitchReply().setOnCheckedChangeListener(null);
		notifiSettingAct.getSwitchRetweet().setOnCheckedChangeListener(null);
		notifiSettingAct.getSwitchFriendFollow().setOnCheckedChangeListener(
				null);
		notifiSettingAct.getSwitchInviteGroup().setOnCheckedChangeListener(null);
		notifiSettingAct.getSwitchUpdateGroup().setOnCheckedChangeListener(null);
	}

	protected void onPostExecute(JSONObject json) {
		try {
			// Guarded because dialog stays null if building it in onPreExecute threw.
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION) {
			if (!notifiSettingAct.isFinishing()) {
				notifiSettingAct.callbackAfterGetNotificationSetting(json);
			}
		}

	}
}
