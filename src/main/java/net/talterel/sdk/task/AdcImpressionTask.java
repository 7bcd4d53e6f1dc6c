/*
 * Sends one impression request for an ad off the UI thread and, when the server answers 200, marks
 * that ad's impression as sent. doInBackground returns the article id on success and null in every
 * other case. onPostExecute uses that id to find the ad again in AdcController's list.
 */
package net.talterel.sdk.task;

import android.os.AsyncTask;

import net.talterel.sdk.AdcController;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.http.AdcHttpClient;
import net.talterel.sdk.http.AdcHttpGet;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;

/**
 * Class that sends an impression for an ad.
 *
 */
public final class AdcImpressionTask extends AsyncTask<AdcAdData, Void, String> {

  @Override
  protected String doInBackground(AdcAdData... params) {
    if (params == null || params.length == 0) {
      return null;
    }

    if (!AdcUtils.isNextworkConnected()) {
      return null;
    }

    // An ad already flagged as sent is not requested again.
    if (params[0].isImpSend()) {
      return null;
    }

    final AdcHttpGet httpGet;

    try {
      httpGet = new AdcHttpGet(params[0].getImpUrl());
    } catch (Exception e) {
      AdcLog.error("AdcImpressionTask init faild:", e);
      return null;
    }

    final HttpClient httpClient = new AdcHttpClient(3);

    try {
      AdcLog.debug("AdcImpressionTask try send...");
      HttpResponse httpResponse = httpClient.execute(httpGet);
      StatusLine status = httpResponse.getStatusLine();
      int statusCode = status.getStatusCode();

      if (statusCode != 200) {
        AdcLog.error("AdcImpressionTask faild. HTTP Status code:" + statusCode);
        return null;
      }

      // The article id, not the response body, is what signals success to onPostExecute.
      return params[0].getArticleId();
    } catch (Exception e) {
      AdcLog.error("AdcImpressionTask faild:", e);
      return null;
    } finally {
      httpClient.getConnectionManager().shutdown();
    }

  }

  @Override
  protected void onPostExecute(String result) {

    if (result == null) {
      return;
    }

    // The flag is set on the first entry in the controller's list with a matching article id,
    // which need not be the object passed to execute. With no match, nothing changes.
    for (AdcAdData ad : AdcController.getAdDataList()) {
      if (ad.getArticleId().equals(result)) {
        ad.setImpSend(true);
        AdcLog.info("AdcImpressionTask impression sended articleId:" + result);
        return;
      }
    }

  }

}
