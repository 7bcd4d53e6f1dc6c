/*
 * Reports a user by calling a caller-built URL and treating the reply's boolean "data" field as
 * the outcome. That outcome is delivered to OtherTimelineActivity on the UI thread, behind the
 * maintenance, lost-connection and finishing gates.
 */
package jp.welvivo.frienger.connect;

import android.os.AsyncTask;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.OtherTimelineActivity;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONObject;

/**
 * report user.
 * 
 */

public class ReportUser extends AsyncTask<String, Void, String> {
    OtherTimelineActivity act;
    String mUrl;
    boolean success;

    public ReportUser(OtherTimelineActivity ctl, String url) {
        act = ctl;
        mUrl = url;
    }

    @Override
    protected String doInBackground(String... arg0) {

        // Uses the activity's base context for the request.
        String result = GlobalData.getDataFromServer(mUrl, act.getBaseContext());
        Log.printLog(2, result);
        try {
            JSONObject jObj = new JSONObject(result);
            // Any parse failure, including a missing "data" field, is caught and makes success
            // false.
            success = jObj.getBoolean("data");
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION
                && act != null && !act.isFinishing())
            act.callbackAfterReportUser(success);
    }
    
}
