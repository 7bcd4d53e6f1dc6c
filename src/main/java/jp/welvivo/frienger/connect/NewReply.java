/*
 * Sends a reply, its text plus an optional photo, as a multipart request on a background thread,
 * from either of two screens. Each constructor sets only its own screen field, act or act1, and
 * the lifecycle methods branch on which one is non-null. onPreExecute shows a progress dialog on
 * it. doInBackground prepares the photo, posts to mUrl and sets success and errorCode.
 * onPostExecute closes the dialog and calls that screen's callbackAfterReply: the ReplyActivity
 * callback receives the reply body, and the PostDetailActitity one receives errorCode.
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
import jp.welvivo.frienger.PostDetailActitity;
import jp.welvivo.frienger.ReplyActivity;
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
public class NewReply extends AsyncTask<String, Void, String> {
	ProgressDialog dialog;
	public ReplyActivity act;
	public PostDetailActitity act1;
	public String mUrl, mText, mImg = "";
	boolean success = false;

	public int errorCode = 0;

	/**
	 * p is a local image path, or an empty string to send text only.
	 */
	public NewReply(PostDetailActitity a, String u, String t, String p) {

		mUrl = u;
		mText = t;
		mImg = p;
		act1 = a;
	}

	public NewReply(ReplyActivity a, String u, String t, String p) {

		mUrl = u;
		mText = t;
		mImg = p;
		act = a;
	}

	@Override
	protected String doInBackground(String... params) {
		StringBuilder builder = new StringBuilder();

		// Each constructor sets just one of act and act1, so one of these two branches runs.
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
				// Only the bounds are decoded, so the original dimensions are known before any
				// pixel memory is allocated.
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(mImg, o);

				float[] fWH = GlobalData.resizeImage(o.outWidth, o.outHeight);
				File file = new File(mImg);
				Bitmap mBitmap = GlobalData
						.decodeSampledBitmapFromResourceMemOpt(
								new FileInputStream(file), (int) fWH[0],
								(int) fWH[1]);

				// The second resizeImage uses the decoded bitmap's actual size, and
				// createScaledBitmap scales to exactly that result.
				float[] fWHS = GlobalData.resizeImage(mBitmap.getWidth(),
						mBitmap.getHeight());

				Bitmap mPutBitmap = Bitmap.createScaledBitmap(mBitmap,
						(int) fWHS[0], (int) fWHS[1], false);

				// check orientation
				ExifInterface ei = new ExifInterface(mImg);
				int orientation = ei.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				Log.printLog(2, "ExifInteface .........rotation =" + orientation);
				Log.printLog(2, "orientation: " + orientation);
				// Need to make a rotation?
				Matrix matrix = new Matrix();
				// EXIF values 3, 6 and 8 call for 180, 90 and 270 degrees clockwise. Any other
				// value, including the ORIENTATION_NORMAL default when the tag is absent, leaves
				// the image unrotated. For example, a photo stored sideways with value 6 is turned
				// 90 degrees, which swaps its width and height.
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
				// The image is encoded as JPEG at quality 90, and the bytes are copied to data
				// first so the bitmap can be recycled afterwards.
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
			// Unlike post creation, a reply counts as success on 200, and the body is kept
			// unparsed for the ReplyActivity callback.
			if (statusCode == HttpStatus.SC_OK) {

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
				// A non-JSON error body, or one without result_code, throws here, leaving
				// errorCode 0 and skipping the maintenance check that follows.
				JSONObject obj = new JSONObject(content);
				errorCode = obj.getInt("result_code");

			}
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

		// Returns the body read so far. After a failure before any reply it is empty, and success
		// stays false.
		return builder.toString();
	}

	@Override
	protected void onPostExecute(String result) {

		super.onPostExecute(result);

		// onPreExecute builds the dialog only when act or act1 is set and construction did not
		// throw, and its window is gone after a rotation, so errors on dismiss are caught.
		try {
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both callbacks are guarded the same way: nothing is sent while in maintenance or lost
		// connection, or to a screen that is finishing. Each constructor sets one field, so at
		// most one callback runs.
		if (!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION) {
			if (act != null && !act.isFinishing()) {
				act.callbackAfterReply(success, result);
			}
			if (act1 != null && !act1.isFinishing()) {
				act1.callbackAfterReply(success, errorCode);
			}
		}

	}

	@Override
	protected void onPreExecute() {

		if (act != null) {

			try {
				// Holo themes start at API 11, Honeycomb, the level in the TargetApi annotation,
				// and older devices get the default dialog.
				if (Build.VERSION.SDK_INT >= 11) {
					dialog = new ProgressDialog(act,
							ProgressDialog.THEME_HOLO_LIGHT);
				} else {
					dialog = new ProgressDialog(act);
				}
				dialog.setTitle("");
				// The text comes from the string resource named fg_processing. If it cannot be
				// found, getString throws and the catch lets the reply go ahead without a shown
				// dialog.
				dialog.setMessage(act.getResources().getString(
						act.getResources().getIdentifier("fg_processing",
								"string", act.getPackageName())));
				dialog.setIndeterminate(true);
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// The dialog is set up the same way as above, but on act1, when the task was created from
		// the post detail screen.
		if (act1 != null) {

			try {
				if (Build.VERSION.SDK_INT >= 11) {
					dialog = new ProgressDialog(act1,
							ProgressDialog.THEME_HOLO_LIGHT);
				} else {
					dialog = new ProgressDialog(act1);
				}
				dialog.setTitle("");
				dialog.setMessage(act1.getResources().getString(
						act1.getResources().getIdentifier("fg_processing",
								"string", act1.getPackageName())));
				dialog.setIndeterminate(true);
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

}
