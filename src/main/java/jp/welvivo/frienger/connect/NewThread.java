/*
 * Creates a thread by POSTing form-encoded title, description, type and category to the
 * group-create endpoint for the current app and user. The authentication hash goes in the query.
 * On a 201 reply, the JSON body is parsed into two Thread objects. Any other status clears
 * success, and a 400 with either of two result codes also loads a duplicate-error message.
 * onPostExecute then hands success, the list and that message to NewThreadActivity, subject to the
 * maintenance, lost-connection and finishing gates.
 */
package jp.welvivo.frienger.connect;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.NewThreadActivity;
import jp.welvivo.frienger.baseclass.Thread;
import jp.welvivo.frienger.baseclass.User;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * create new thread.
 * 
 */

public class NewThread extends AsyncTask<String, Void, ArrayList<Thread>> {

    NewThreadActivity act;
    String title = "";
    String des = "";
    String type = "";
    String category = "";
    /**
     * Starts true and is cleared only by a non-201 status or an outer exception; a JSON failure
     * inside the 201 branch is only logged, so success stays true while the list can be empty.
     */
    boolean success = true;
    /**
     * Stays null unless a 400 reply carries one of the two matched result codes.
     */
    String createThreadError;

    public NewThread(NewThreadActivity a, String t, String d, String y, String c) {
        act = a;
        title = t;
        des = d;
        type = y;
        category = c;
    }

    @Override
    protected ArrayList<Thread> doInBackground(String... arg0) {
        StringBuilder response = new StringBuilder();
        GlobalData.checkNetworkStatus(act);
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        String auth = GlobalData.getAuthentication();
        HttpClient httpclient = GlobalData.getNewHttpClient(httpParameters);
        // The endpoint is built from the static BASE_URL, APP_ID and USER_ID, with the auth hash
        // sent as query parameter h.
        HttpPost postRequest = new HttpPost(GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID + "/user/" + GlobalData.USER_ID + "/group/creates/?h=" + auth);

        List<NameValuePair> vars = new ArrayList<NameValuePair>(4);
        vars.add(new BasicNameValuePair("title", title));
        vars.add(new BasicNameValuePair("description", des));
        vars.add(new BasicNameValuePair("type", type));
        vars.add(new BasicNameValuePair("category", category));
        ArrayList<Thread> mList = new ArrayList<Thread>();
        try {
            // The four fields are encoded as an application/x-www-form-urlencoded body in UTF-8.
            postRequest.setEntity(new UrlEncodedFormEntity(vars, HTTP.UTF_8));
            HttpResponse res = httpclient.execute(postRequest);

            int statusCode = res.getStatusLine().getStatusCode();
            InputStream inputStream = res.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String s;
            while ((s = reader.readLine()) != null) {
                response.append(s);
            }
            String result = response.toString();
            // The maintenance check runs before the status is inspected, so it sees error bodies
            // as well.
            GlobalData.IS_MAINTAINCE = GlobalData.checkMaintainceMode(result, act);
            Log.printLog(1, "create thread response: " + result + ";" + statusCode);
            if (statusCode == 201) {
                try {
                    JSONObject responseJsonData = new JSONObject(result);
                    // Each getInt or getString throws if its key is missing and lands in the inner
                    // catch; "visited" is optional and defaults to 0.
                    int number_members = responseJsonData.getInt("number_members");
                    int number_posts = responseJsonData.getInt("number_posts");
                    int total_likes = responseJsonData.getInt("total_likes");
                    int total_dislikes = responseJsonData.getInt("total_dislikes");

                    JSONObject author = responseJsonData.getJSONObject("author");
                    String oid = author.getString("oid");
                    String avatar = author.getString("avatar");
                    String author_name = author.getString("name");
                    User u = new User(oid, author_name, avatar);

                    String threadDes = responseJsonData.getString("description");
                    String threadOid = responseJsonData.getString("oid");
                    String threadTitle = responseJsonData.getString("title");
                    String threadAvatar = responseJsonData.getString("avatar");
                    String threadCover = responseJsonData.getString("cover");
                    int updated_at = responseJsonData.getInt("updated_at");
                    int created_at = responseJsonData.getInt("created_at");
                    int visited = 0;
                    if (responseJsonData.has("visited"))
                        visited = responseJsonData.getInt("visited");
                    // Two entries are built from one response: the first uses updated_at with the
                    // int 3, the second uses created_at with the int 2, and every other argument
                    // is the same.
                    mList.add(new Thread(threadOid, threadTitle, threadDes, threadAvatar, threadCover, number_members, number_posts, total_likes, total_dislikes, updated_at, false, u, 3,
                            true, false, false, visited));
                    mList.add(new Thread(threadOid, threadTitle, threadDes, threadAvatar, threadCover, number_members, number_posts, total_likes, total_dislikes, created_at, false, u, 2,
                            true, false, false, visited));
                } catch (JSONException e) {
                    Log.printLog(2, e.getMessage());
                }
            } else {
                success = false;
                // Only a 400 body is parsed; other failing statuses leave createThreadError null.
                if (statusCode == 400) {
                    JSONObject jObj = new JSONObject(response.toString());
                    // Either result code selects the same string resource, looked up by name at
                    // run time.
                    if (jObj.getInt("result_code") == 2012 ||jObj.getInt("result_code")==2004) {
                        createThreadError = act.getResources().getString(act.getResources().getIdentifier("fg_thread_duplicate_error", "string", act.getPackageName()));
                    }
                }
            }
            // Returns on the normal path; the finally block still shuts the client down first.
            return mList;
        } catch (Exception e) {
            // The exception path returns mList as it stands, with success false.
            success = false;
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return mList;

    }

    @Override
    protected void onPostExecute(ArrayList<Thread> result) {
        if (!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION && !act.isFinishing())
            act.callbackAfterNewThread(success, result, createThreadError);
    }
}
