/*
 * Uploads a new post, its text plus an optional photo, as a multipart request on a background
 * thread, with a progress dialog over the posting screen. onPreExecute shows the dialog.
 * doInBackground shrinks, rotates and JPEG-encodes the photo at mImg, sends both parts to mUrl,
 * and sets success and errorCode from the reply. onPostExecute closes the dialog and passes
 * success and the reply body to callbackNewPost.
 */
package jp.welvivo.frienger.connect;

import android.annotation.TargetApi;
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
import jp.welvivo.frienger.NewPostActivity;
import jp.welvivo.frienger.ThreadTimeLineActivity;
import jp.welvivo.frienger.utils.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NewPost extends AsyncTask<String, Void, String> {
	ProgressDialog dialog;
	public NewPostActivity act;
	ThreadTimeLineActivity act1;
	public String mUrl, mText, mImg = "";
	boolean success = false;
	public int errorCode = 0;

	/**
	 * p is a file path, and an empty string sends text only. A null p makes mImg.equals throw
	 * inside the try, so nothing is sent and the callback gets success false and an empty body.
	 */
	public NewPost(NewPostActivity act, String u, String t, String p) {

		mUrl = u;
		mText = t;
		mImg = p;
		this.act = act;
	}

	@Override
	protected String doInBackground(String... params) {
		StringBuilder builder = new StringBuilder();

		if (act != null) {
			GlobalData.checkNetworkStatus(act);
		} else if (act1 != null) {
			GlobalData.checkNetworkStatus(act1);
		}

		HttpParams timeOutParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(timeOutParams, 10 * 1000);
		HttpConnectionParams.setSoTimeout(timeOutParams, 10 * 1000);

		HttpClient client = GlobalData.getNewHttpClient(timeOutParams);

		// post to web
		HttpPost post = new HttpPost(mUrl);
		Log.printLog(1, "post url: " + mUrl);
		try {

			MultipartEntity entity = new MultipartEntity();

			entity.addPart("text",
					new StringBody(mText, Charset.forName("UTF-8")));

			if (!mImg.equals("")) {
				BitmapFactory.Options o = new BitmapFactory.Options();
				// Decoding only the bounds fills outWidth and outHeight without allocating pixels,
				// so resizeImage can pick a decode size before the full image is loaded.
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(mImg, o);

				float[] fWH = GlobalData.resizeImage(o.outWidth, o.outHeight);
				File file = new File(mImg);
				Bitmap mBitmap = GlobalData
						.decodeSampledBitmapFromResourceMemOpt(
								new FileInputStream(file), (int) fWH[0],
								(int) fWH[1]);

				// resizeImage is applied again to the decoded bitmap's actual dimensions, and
				// createScaledBitmap scales to exactly that result.
				float[] fWHS = GlobalData.resizeImage(mBitmap.getWidth(),
						mBitmap.getHeight());

				Bitmap mPutBitmap = Bitmap.createScaledBitmap(mBitmap,
						(int) fWHS[0], (int) fWHS[1], false);

				// check orientation
				ExifInterface ei = new ExifInterface(mImg);
				int orientation = ei.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

				// Need to make a rotation?
				Matrix matrix = new Matrix();
				// EXIF orientations 3, 6 and 8 mean the pixels must turn 180, 90 and 270 degrees
				// clockwise to display upright. Any other value, including the ORIENTATION_NORMAL
				// default for a file without the tag, leaves the bitmap as it is.
				if (orientation == 3) {
					matrix.postRotate(180);
					Log.printLog(2, orientation + "");
					mPutBitmap = Bitmap.createBitmap(mPutBitmap, 0, 0,
							mPutBitmap.getWidth(), mPutBitmap.getHeight(),
							matrix, true);
				} else if (orientation == 6) {
					matrix.postRotate(90);
					Log.printLog(2, orientation + "");
					mPutBitmap = Bitmap.createBitmap(mPutBitmap, 0, 0,
							mPutBitmap.getWidth(), mPutBitmap.getHeight(),
							matrix, true); // rotating bitmap
				} else if (orientation == 8) {
					matrix.postRotate(270);
					Log.printLog(2, orientation + "");
					mPutBitmap = Bitmap.createBitmap(mPutBitmap, 0, 0,
							mPutBitmap.getWidth(), mPutBitmap.getHeight(),
							matrix, true); // rotating bitmap
				}

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The image is encoded as JPEG at quality 90. Once the bytes are copied into data
				// the bitmap is no longer needed, so it is recycled.
				mPutBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
				byte[] data = bos.toByteArray();

				entity.addPart("image", new ByteArrayBody(data, "image.jpg"));

				if (mPutBitmap != null) {
					mPutBitmap.recycle();
				}

			}

			post.setEntity(entity);

			HttpResponse response = client.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			Log.printLog(1, "response status: " + statusCode);
			// Only 201 Created counts as success, and the body is kept for the callback but not
			// parsed.
			if (statusCode == HttpStatus.SC_CREATED) {

				InputStream stream = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(stream));
				String line = null;

				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}

				success = true;
				// does not need to parse any thing on data
			} else {

				InputStream stream = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(stream));
				String line = null;

				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}

				success = false;

				String content = builder.toString();
				// An error body that is not JSON or lacks result_code throws here, leaving
				// errorCode 0 and skipping the maintenance check below.
				JSONObject obj = new JSONObject(content);
				errorCode = obj.getInt("result_code");

			}
			Log.printLog(2, "response data :" + builder.toString());
			GlobalData.IS_MAINTAINCE = GlobalData.checkMaintainceMode(
					builder.toString(), act);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}

		// Returns whatever body text was read, which is empty when the request failed before a
		// reply.
		return builder.toString();
	}

	@Override
	protected void onPostExecute(String result) {

		super.onPostExecute(result);

		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The screen is called back only outside maintenance and lost connection, and only while
		// it is not finishing.
		if (!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION) {
			if (act != null && !act.isFinishing()) {
				act.callbackNewPost(success, result);
			}
		}

	}

	@Override
	protected void onPreExecute() {

		try {
			if (act != null) {
				// Holo themes start at API 11, Honeycomb, the level named in the TargetApi
				// annotation.
				if (Build.VERSION.SDK_INT >= 11) {
					dialog = new ProgressDialog(act,
							ProgressDialog.THEME_HOLO_LIGHT);
				} else {
					dialog = new ProgressDialog(act);
				}
				dialog.setTitle("");
				// The message is looked up by resource name. If the name is missing, getString
				// throws and the catch lets the upload go ahead without a visible dialog.
				dialog.setMessage(act.getResources().getString(
						act.getResources().getIdentifier("fg_processing",
								"string", act.getPackageName())));
				dialog.setIndeterminate(true);
				dialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
