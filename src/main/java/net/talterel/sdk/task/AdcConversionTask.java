/*
 * Sends one conversion notification to the server on a background thread, then, on the UI thread,
 * records it as sent and reports the points. doInBackground builds a Result from the "KEY: value"
 * lines of the HTTP response, and any failure before or during the request yields null.
 * onPostExecute acts only on a non-null Result whose STATUS is 1. It marks the AdcConversionData
 * sent, saves it through AdcConversionController and then calls the registered
 * AdcPointReceiveListener.
 */
package net.talterel.sdk.task;

import android.os.AsyncTask;

import java.io.InputStreamReader;
import java.io.LineNumberReader;

import net.talterel.sdk.AdcController;
import net.talterel.sdk.conversion.AdcConversionController;
import net.talterel.sdk.data.AdcConversionData;
import net.talterel.sdk.http.AdcHttpClient;
import net.talterel.sdk.http.AdcHttpConversionGet;
import net.talterel.sdk.listener.AdcPointReceiveListener;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;
import net.talterel.sdk.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;

/**
 * Conversion notify task class.
 * 
 */
public final class AdcConversionTask extends AsyncTask<AdcConversionData, Void, AdcConversionTask.Result> {

  /**
   * Holds what doInBackground parsed from the response, along with the conversion it was sent for.
   * Each field keeps its constructor default when its key is missing or, for POINT and RES_AGAIN,
   * when the value cannot be parsed.
   */
  class Result {

    public static final int STATUS_FAILED = 0;

    public static final int STATUS_SUCCESS = 1;

    private int status;

    private float point;

    private int resAgain;

    private AdcConversionData data;

    public Result() {
      // Starting as failed means a response with no STATUS line is treated as an unsuccessful
      // conversion in onPostExecute.
      status = STATUS_FAILED;
      point = 0.0F;
      resAgain = 0;
      data = null;
    }

    public AdcConversionData getData() {
      return data;
    }

    public float getPoint() {
      return point;
    }

    public int getResAgain() {
      return resAgain;
    }

    public int getStatus() {
      return status;
    }

    public void setData(AdcConversionData data) {
      this.data = data;
    }

    public void setPoint(float point) {
      this.point = point;
    }

    public void setResAgain(int resAgain) {
      this.resAgain = resAgain;
    }

    public void setStatus(int status) {
      this.status = status;
    }

    @Override
    public String toString() {
      return "Result [status=" + status + ", point=" + point + ", resAgain=" + resAgain + ", data=" + data.toString() + "]";
    }
  }

  @Override
  protected Result doInBackground(AdcConversionData... params) {
    // Only params[0] is used, and a null return makes onPostExecute do nothing.
    if (params == null || params.length == 0) {
      return null;
    }

    if (!AdcUtils.isNextworkConnected()) {
      return null;
    }

    Result result = new Result();
    result.setData(params[0]);

    final AdcHttpConversionGet httpGet;

    // Building the request from the article id can throw, and the task then ends with null without
    // sending anything.
    try {
      httpGet = new AdcHttpConversionGet(params[0].getArticleId());
    } catch (Exception e) {
      AdcLog.error("AdcConversionTask init faild:", e);
      return null;
    }

    final HttpClient httpClient = new AdcHttpClient(3 * 10);

    try {
      AdcLog.debug("AdcConversionTask try send...");
      HttpResponse httpResponse = httpClient.execute(httpGet);

      StatusLine status = httpResponse.getStatusLine();
      int statusCode = status.getStatusCode();

      // Any status other than 200 is a failure, so the body is not read.
      if (statusCode != 200) {
        AdcLog.error("AdcConversionTask faild. HTTP Status code:" + statusCode);
        return null;
      }

      HttpEntity httpEntity = httpResponse.getEntity();

      if (null == httpEntity) {
        AdcLog.error("AdcConversionTask: Entity nothing.");
        return null;
      }

      LineNumberReader reader = new LineNumberReader(new InputStreamReader(httpEntity.getContent()));

      while (true) {
        String line = reader.readLine();
        if (null == line) {
          break;
        }

        // Splits on the first colon and any spaces after it into at most two parts. So "POINT:
        // 12.5" gives key "POINT" and value "12.5", and a value may itself contain colons. A line
        // without a colon gives one part and is skipped.
        String[] values = line.split(": *", 2);

        if (null == values || values.length != 2) {
          AdcLog.error("invalid response format '" + line + "'");
          continue;
        }

        AdcLog.debug("key[" + values[0] + "],value[" + values[1] + "]");

        if ("STATUS".equals(values[0])) {
          // Unlike POINT and RES_AGAIN, a non-numeric STATUS is not caught here. It falls to the
          // outer catch, which discards the whole result.
          result.setStatus(new Integer(values[1]));
        } else if ("POINT".equals(values[0])) {
          if (!StringUtils.isEmpty(values[1])) {
            try {
              // A bad number only logs a warning and leaves point at 0.0.
              result.setPoint(Float.parseFloat(values[1]));
            } catch (Exception e) {
              AdcLog.warn("point number error:" + e.getLocalizedMessage());
            }
          }
        } else if ("RES_AGAIN".equals(values[0])) {
          if (!StringUtils.isEmpty(values[1])) {
            try {
              result.setResAgain(new Integer(values[1]));
            } catch (Exception e) {
              AdcLog.warn("res again number error:" + e.getLocalizedMessage());
            }
          }

        }
      }
    } catch (Exception e) {
      AdcLog.error("AdcConversionTask faild:", e);
      return null;
    } finally {
      // Runs on every exit from the try, including the early returns, so the connection manager is
      // shut down after each request.
      httpClient.getConnectionManager().shutdown();
    }

    return result;
  }

  @Override
  protected void onPostExecute(Result result) {

    if (result == null) {
      return;
    }

    // Only STATUS 1 counts as success. A 0 or any other value is logged, and nothing is saved or
    // reported.
    if (result.getStatus() != Result.STATUS_SUCCESS) {
      AdcLog.error("error conversion sended:" + result.toString());
      return;
    }

    // The sent flag is set before saving, so the saved conversion carries it.
    result.getData().setConversionSended(true);
    AdcConversionController.saveConversionData(result.getData());

    // point callback 
    Object listener = AdcController.getPointReceiveListener();
    // The listener is fetched as an Object, so the instanceof check guards the cast, and null
    // fails it.
    if (listener != null && listener instanceof AdcPointReceiveListener) {
      ((AdcPointReceiveListener) listener).onAdcPointAssignment(result.getData().getArticleId(), result.getPoint(), result.getResAgain());
    }

    AdcLog.info("AdcConversionTask: status is success.:" + result.toString());
  }

}
