/*
 * Runs as an AsyncTask. doInBackground joins the ids with commas, posts them as one UTF-8 form
 * field with ten-second connect and read timeouts, and reduces the reply to a boolean;
 * onPostExecute passes that boolean back to the activity. The static flags in GlobalData carry
 * state between the two halves. Maintenance mode is set from the reply body. The callback is
 * skipped when maintenance or a lost connection is flagged, or when the activity is finishing.
 */
package jp.welvivo.frienger.connect;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.InviteFriendActivity;
import jp.welvivo.frienger.utils.Log;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * Invites the chosen users to a thread: posts their ids as the form field user_ids (comma
 * separated); the server answers {"data": true} when the invitations are sent.
 */
public class InviteFriend extends AsyncTask<String, Void, Boolean> {

	InviteFriendActivity act;
	String mUrl;
	ArrayList<String> userIds;

	public InviteFriend(InviteFriendActivity act, String url, ArrayList<String> userIds) {
		this.act = act;
		this.mUrl = url;
		this.userIds = userIds;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		GlobalData.checkNetworkStatus(act);
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient httpclient = GlobalData.getNewHttpClient(httpParameters);
		HttpPost postRequest = new HttpPost(mUrl);
		StringBuilder ids = new StringBuilder();
		for (String id : userIds) {
			// A separator goes before every id except the first, so ids a, b, c give the field
			// "a,b,c". An empty list posts an empty string.
			ids.append(ids.length() > 0 ? "," : "").append(id);
		}
		List<NameValuePair> vars = new ArrayList<NameValuePair>(1);
		vars.add(new BasicNameValuePair("user_ids", ids.toString()));
		try {
			postRequest.setEntity(new UrlEncodedFormEntity(vars, HTTP.UTF_8));
			HttpResponse res = httpclient.execute(postRequest);
			BufferedReader reader = new BufferedReader(new InputStreamReader(res.getEntity().getContent(), "UTF-8"));
			StringBuilder response = new StringBuilder();
			String s;
			while ((s = reader.readLine()) != null) {
				response.append(s);
			}
			String result = response.toString();
			Log.printLog(2, "invite friend response: " + result);
			GlobalData.IS_MAINTAINCE = GlobalData.checkMaintainceMode(result, act);
			// The result is true only with HTTP 200 and a JSON body whose data field is true. A
			// non-JSON body, or a missing or non-boolean data field, throws and ends in the catch
			// as false.
			return res.getStatusLine().getStatusCode() == 200 && new JSONObject(result).getBoolean("data");
		} catch (Exception e) {
			Log.printLog(2, GlobalData.getLogMessage(e.getMessage()));
			return false;
		} finally {
			// Runs on success and failure alike, so each task's client releases its connections.
			httpclient.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION && !act.isFinishing()) {
			act.callbackAfterInviteFriend(result);
		}
	}
}
