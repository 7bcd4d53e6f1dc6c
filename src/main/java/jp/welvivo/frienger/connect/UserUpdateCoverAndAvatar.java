/*
 * Uploads one picture as the user's cover or avatar image in a multipart POST and passes the
 * resulting value back to MyTimelineActivity. doInBackground shrinks the picture at path img,
 * rotates it upright from its EXIF orientation, encodes it as JPEG and posts it under the part
 * name chosen by type. onPostExecute then calls callbackAfterUpdateCoverAndAvatar with the success
 * flag, the type and the returned string. For an avatar, the new value is also saved to shared
 * preferences.
 */
package jp.welvivo.frienger.connect;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.MyTimelineActivity;
import jp.welvivo.frienger.utils.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class UserUpdateCoverAndAvatar extends AsyncTask<String, Void, String> {
	MyTimelineActivity act;
	/**
	 * cover and avatar stay empty until a 200 response fills the one matching type; img is a file
	 * path, and an empty path sends a POST with no image part.
	 */
	public String mUrl = "", img = "", cover = "", avatar = "";
	/**
	 * 1 selects the cover part and response field, 2 the avatar ones; any other value posts no
	 * image and leads to no callback.
	 */
	public int type;
	boolean success = false;
	ProgressDialog dialog;

	public UserUpdateCoverAndAvatar(MyTimelineActivity act, String mUrl,
			String img, int type) {
		this.act = act;
		this.mUrl = mUrl;
		this.img = img;
		this.type = type;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... params) {
		StringBuilder sb = new StringBuilder();
		GlobalData.checkNetworkStatus(act);
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpClient httpClient = GlobalData.getNewHttpClient(httpParams);
		HttpPost httpPost = new HttpPost(mUrl);
		Log.printLog(2, "edit user url: " + mUrl);
		try {
			MultipartEntity entity = new MultipartEntity();
			if(!img.equals("")){
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Reads only the image size without allocating pixels, so resizeImage can pick
				// target dimensions before the real decode.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(img,options);
				float[] resize = GlobalData.resizeImage(options.outWidth,
						options.outHeight);
				File file = new File(img);
				FileInputStream fin = new FileInputStream(file);
				Bitmap bmp = GlobalData.decodeSampledBitmapFromResourceMemOpt(fin,
						(int) resize[0], (int) resize[1]);
				// The sampled decode can come out at a size other than the target, so the target
				// is recomputed from the decoded bitmap's own dimensions and the bitmap is scaled
				// exactly to it.
				float[] resize1 = GlobalData.resizeImage(
						bmp.getWidth(), bmp.getHeight());
				Bitmap bmp1 = Bitmap.createScaledBitmap(bmp, (int) resize1[0],
						(int) resize1[1], false);
				ExifInterface exif = new ExifInterface(img);
				int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				Matrix matrix = new Matrix();
				// EXIF orientation values 3, 6 and 8 mean the stored image must be turned 180, 90
				// and 270 degrees clockwise to show upright; any other value leaves the bitmap
				// unrotated.
				if (orientation == 3) {
					matrix.postRotate(180);
					Log.printLog(2, "" + orientation);
					bmp1 = Bitmap.createBitmap(bmp1, 0, 0, bmp1.getWidth(),
							bmp1.getHeight(), matrix, true);
				} else if (orientation == 6) {
					matrix.postRotate(90);
					Log.printLog(2, "" + orientation);
					bmp1 = Bitmap.createBitmap(bmp1, 0, 0, bmp1.getWidth(),
							bmp1.getHeight(), matrix, true);
				} else if (orientation == 8) {
					matrix.postRotate(270);
					Log.printLog(2, "" + orientation);
					bmp1 = Bitmap.createBitmap(bmp1, 0, 0, bmp1.getWidth(),
							bmp1.getHeight(), matrix, true);
				}
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Encodes the already upright bitmap as JPEG at quality 90; the bytes carry no
				// EXIF rotation, so the server receives the picture as displayed.
				bmp1.compress(Bitmap.CompressFormat.JPEG, 90, stream);
				byte[] bb = stream.toByteArray();
				ByteArrayBody imgAva = new ByteArrayBody(bb, "image.jpg");
				if (type == 1) {
					entity.addPart("cover", imgAva);
				} else if (type == 2) {
					entity.addPart("avatar", imgAva);
				}
			}
			httpPost.setEntity(entity);
			HttpResponse response = null;
			response = httpClient.execute(httpPost);
			int status = response.getStatusLine().getStatusCode();
			if (status == 200) {
				InputStream content = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				// Set as soon as the status is 200, before the body is parsed.
				success = true;
				Log.printLog(2, "response :" + sb.toString());
				GlobalData.IS_MAINTAINCE = GlobalData.checkMaintainceMode(
						sb.toString(), act);
				JSONObject json = new JSONObject(sb.toString());
				if (type == 1) {
					cover = json.getString("cover");
				} else if (type == 2) {
					avatar = json.getString("avatar");
					// commit writes synchronously, which here happens on the background thread
					// rather than the UI thread.
					act.getSharedPreferences(GlobalData.SETTING_KEY,
							Context.MODE_PRIVATE).edit()
							.putString("userAvatar", avatar).commit();
				}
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
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION) {
			// A finishing activity gets no callback, so a result that arrives after the screen
			// closes is dropped.
			if (!act.isFinishing()) {
				if (type == 1) {
					act.callbackAfterUpdateCoverAndAvatar(success, type, cover);
				} else if (type == 2) {
					act.callbackAfterUpdateCoverAndAvatar(success, type, avatar);
				}
			}
		}
	}
}
