/*
 * Reports a post by calling a caller-built URL through GlobalData.getDataFromServer and reading
 * the boolean "data" field of the JSON reply as the outcome. One of three constructors records
 * which activity launched the task, and onPostExecute calls back only that activity, unless the
 * maintenance or lost-connection flags are set or the activity is finishing.
 */
package jp.welvivo.frienger.connect;

import android.content.Context;
import android.os.AsyncTask;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.OtherTimelineActivity;
import jp.welvivo.frienger.PostDetailActitity;
import jp.welvivo.frienger.ThreadTimeLineActivity;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONObject;

/**
 * report post.
 * 
 */

public class ReportPost extends AsyncTask<String, Void, String> {
    /**
     * Each constructor sets exactly one of these three fields and leaves the other two null.
     */
    OtherTimelineActivity act1 = null;
    ThreadTimeLineActivity act = null;
    PostDetailActitity act2 = null;
    Context mContext;
    String mUrl;
    String postId;
    boolean success;

    public ReportPost(OtherTimelineActivity ctl, String url) {
        act1 = ctl;
        mContext = ctl;
        mUrl = url;
    }

    public ReportPost(PostDetailActitity ctl, String url) {
        act2 = ctl;
        mContext = ctl;
        mUrl = url;
    }

    public ReportPost(ThreadTimeLineActivity ctl, String url) {
        act = ctl;
        mContext = ctl;
        mUrl = url;
    }

    @Override
    protected String doInBackground(String... arg0) {

        String result = GlobalData.getDataFromServer(mUrl, mContext);
        Log.printLog(1, result);
        try {
            JSONObject jObj = new JSONObject(result);
            // A reply that is not JSON, or that lacks a boolean "data" field, throws and makes
            // success false.
            success = jObj.getBoolean("data");
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        // The outcome travels through the success field, so the returned value is always null.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // All three fields are checked, but only the one set by the constructor is non-null, so a
        // single callback runs.
        if (!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION) {
            if (act != null && !act.isFinishing())
                act.callbackAfterReportPost(success);
            if (act1 != null && !act1.isFinishing())
                act1.callbackAfterReportPost(success);
            if (act2 != null && !act2.isFinishing())
                act2.callbackAfterReportPost(success);
        }
    }

}
