/*
 * Posts a reply as a multipart HTTP request with a UTF-8 "text" part and, when an image path is
 * given, a downscaled and EXIF-rotated JPEG "image" part. AsyncTask runs onPreExecute on the UI
 * thread to show a progress dialog, then doInBackground on a worker thread to send the request,
 * then onPostExecute back on the UI thread. The worker stores its outcome in the success and
 * errorCode fields and returns the raw response body. onPostExecute dismisses the dialog and
 * passes both to RetweetActivity.callbackAfterReply, unless the shared maintenance or
 * lost-connection flags are set or the activity is finishing.
 */
package jp.welvivo.frienger.connect;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.RetweetActivity;
import jp.welvivo.frienger.utils.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * create Retweet.
 * 
 */

@TargetApi(11)
public class NewRetweet extends AsyncTask<String, Void, String> {

    /**
     * Created in onPreExecute and dismissed in onPostExecute; if creation threw, the dismiss call
     * throws too and its catch absorbs it.
     */
    ProgressDialog dialog;
    /**
     * Becomes true only when the server answers 200; any other status or any exception leaves it
     * false.
     */
    boolean success = false;
    /**
     * Filled from the "result_code" field of a non-200 JSON body; it stays 0 on success, or when
     * that body cannot be parsed.
     */
    public int errorCode = 0;
    /**
     * Only mImg is initialised here, and the constructor overwrites all three; an empty mImg means
     * a text-only post.
     */
    public String mUrl, mText, mImg = "";
    public RetweetActivity act = null;

    public NewRetweet(RetweetActivity ac, String url, String txt, String img) {
        mUrl = url;
        mText = txt;
        mImg = img;
        act = ac;
    }

    @Override
    protected String doInBackground(String... arg0) {
        StringBuilder response = new StringBuilder();
        GlobalData.checkNetworkStatus(act);
        // Both limits are in milliseconds, so 10000 gives 10 seconds to connect and 10 seconds of
        // socket silence before a read fails.
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient client = GlobalData.getNewHttpClient(httpParameters);
        HttpPost httpPost = new HttpPost(mUrl);
        Log.printLog(1, "post url: " + mUrl);
        try {
            MultipartEntity reqEntity = new MultipartEntity();
            StringBody textBody;
            textBody = new StringBody(mText, Charset.forName("UTF-8"));
            reqEntity.addPart("text", textBody);
            if (!mImg.equals("")) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels, so
                // a target size can be chosen before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mImg, options);
                float[] dimen = GlobalData.resizeImage(options.outWidth, options.outHeight);
                File f = new File(mImg);
                FileInputStream fs = new FileInputStream(f);
                Bitmap b = GlobalData.decodeSampledBitmapFromResourceMemOpt(fs, (int) dimen[0], (int) dimen[1]);
                // The sampled bitmap's actual size is passed back through resizeImage and scaled
                // exactly, so the final size follows resizeImage whatever size the sampled decode
                // produced.
                dimen = GlobalData.resizeImage(b.getWidth(), b.getHeight());
                b = Bitmap.createScaledBitmap(b, (int) dimen[0], (int) dimen[1], false);

                ExifInterface exif;
                exif = new ExifInterface(mImg);
                // The orientation comes from the original file, because the rescaled bitmap
                // carries no EXIF data; a missing tag counts as normal.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                Log.printLog(2, "ExifInteface .........rotation =" + orientation);

                Log.printLog(2, "orientation: " + orientation);
                Matrix matrix = new Matrix();
                // The standard EXIF values 3, 6 and 8 map to 180, 90 and 270 degree rotations; any
                // other value leaves the bitmap as it is.
                if (orientation == 3) {
                    matrix.postRotate(180);
                    Log.printLog(2, "" + orientation);
                    // createBitmap with the matrix returns a new bitmap with filtering on; for 90
                    // and 270 degrees, width and height swap.
                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                } else if (orientation == 6) {
                    matrix.postRotate(90);
                    Log.printLog(2, "" + orientation);
                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

                } else if (orientation == 8) {
                    matrix.postRotate(270);
                    Log.printLog(2, "" + orientation);
                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Encodes as JPEG at quality 70 into memory, and the bytes are sent under the file
                // name "image.jpg".
                b.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                byte[] binaryData = stream.toByteArray();
                ByteArrayBody imageBody = new ByteArrayBody(binaryData, "image.jpg");
                reqEntity.addPart("image", imageBody);
            }
            httpPost.setEntity(reqEntity);
            // This is a blocking call, which is why it runs only on the worker thread.
            HttpResponse response2 = client.execute(httpPost);
            int statusCode = response2.getStatusLine().getStatusCode();
            Log.printLog(1, "response status: " + statusCode);
            // Only 200 counts as success; any other status body must be JSON with "result_code",
            // or the generic catch ends the task with errorCode still 0.
            if (statusCode == 200) {
                InputStream inputStream = response2.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String s;
                while ((s = reader.readLine()) != null) {
                    response.append(s);
                }
                success = true;
            } else {
                InputStream inputStream = response2.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String s;
                while ((s = reader.readLine()) != null) {
                    response.append(s);
                }
                JSONObject jObj = new JSONObject(response.toString());
                errorCode = jObj.getInt("result_code");
                success = false;
            }
            Log.printLog(1, "response data :" + response.toString());
            // The maintenance check runs on the body for both outcomes and sets a static flag that
            // onPostExecute reads; an exception before this line leaves that flag at its previous
            // value.
            GlobalData.IS_MAINTAINCE = GlobalData.checkMaintainceMode(response.toString(), act);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally so the connection manager is released on every path; the client is
            // not reused afterwards.
            client.getConnectionManager().shutdown();
        }
        return response.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Guarded because the dialog may be null or its window may already be gone.
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If any gate fails, the result is dropped and the activity receives no callback.
        if (!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION && !act.isFinishing())
            act.callbackAfterReply(success, result);
    }

    protected void onPreExecute() {
        try {
            // The Holo light theme is used on API 11 and above; the @TargetApi(11) annotation lets
            // this compile.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                dialog = new ProgressDialog(act, AlertDialog.THEME_HOLO_LIGHT);
            else
                dialog = new ProgressDialog(act);
            dialog.setTitle("");
            // The message is found by resource name at run time; if the lookup fails, getString
            // throws, the catch absorbs it and the dialog is never shown.
            int id = act.getResources().getIdentifier("fg_processing", "string", act.getPackageName());
            dialog.setMessage(act.getResources().getString(id));
            dialog.setIndeterminate(true);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
