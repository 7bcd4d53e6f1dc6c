/*
 * Uploads one image file for a thread edit screen as a multipart POST and hands the image URL the
 * server returns to ThreadEditActivity. onPreExecute shows a progress dialog. doInBackground then
 * shrinks the image, corrects its rotation from EXIF, compresses it to JPEG and sends it.
 * onPostExecute dismisses the dialog and calls callbackThreadUpdateCoverAndAvatar. The type field
 * picks both the multipart part name and the response field that is read. The success flag and the
 * thread_cover or thread_avatar field carry the outcome from the background step to the callback,
 * because doInBackground always returns null.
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

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.ThreadEditActivity;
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

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ThreadUpdateCoverAndAvatar extends AsyncTask<String, Void, String>{

	public String mUrl = "";
	public String img = "";
	ProgressDialog dialog;
	/**
	 * Stays false on any exception or non-200 status, because only the 200 branch sets it true.
	 */
	boolean success = false;
	public String thread_cover = "";
	public String thread_avatar = "";
	/**
	 * With 1 the image goes out as "background" and the "cover" field is read. With 2 it goes out
	 * as "avatar" and the "avatar" field is read. Any other value sends an entity with no image
	 * part and leads to no callback.
	 */
	public int type;
	
	public ThreadEditActivity act;
	
	public ThreadUpdateCoverAndAvatar(ThreadEditActivity act, String mUrl, String img, int type){
		this.act = act;
		this.mUrl = mUrl;
		this.img = img;
		this.type = type;
	}
	
	@Override
	protected String doInBackground(String... params) {
		StringBuilder builder = new StringBuilder();
		GlobalData.checkNetworkStatus(act);
		BasicHttpParams mHP = new BasicHttpParams();
		// Both the connect timeout and the read timeout are 10000 ms, that is 10 seconds each.
		HttpConnectionParams.setConnectionTimeout(mHP, 10000);
		HttpConnectionParams.setSoTimeout(mHP, 10000);
		
		HttpClient client = GlobalData.getNewHttpClient(mHP);
		HttpPost httppost = new HttpPost(mUrl);
		Log.printLog(2, "edit thread url: " + mUrl);
		
		try {
			MultipartEntity entity = new MultipartEntity();

			// An empty img path skips all image work and posts an empty multipart entity.
			if (!img.equals("")){
				BitmapFactory.Options o = new BitmapFactory.Options();
				// Decoding with inJustDecodeBounds fills only outWidth and outHeight and allocates
				// no pixels. resizeImage turns those into the target size used for the sampled
				// decode.
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(img, o);
				float[] dimeng = GlobalData.resizeImage(o.outWidth, o.outHeight);
				File f = new File(img);
		        FileInputStream fis = new FileInputStream(f);
		        
		        // The sampled decode need not land on the target size, so the real decoded size is
		        // passed through resizeImage again and the bitmap is scaled to exactly that
		        // result.
		        Bitmap image = GlobalData.decodeSampledBitmapFromResourceMemOpt(fis, (int)dimeng[0], (int)dimeng[1]);
		        dimeng = GlobalData.resizeImage(image.getWidth(), image.getHeight());
		        image = Bitmap.createScaledBitmap(image, (int)dimeng[0], (int)dimeng[1], false);
		        
		        ExifInterface exif = new ExifInterface(img);
		        // Defaults to 1 when the tag is absent; 1 matches none of the branches below, so
		        // the bitmap is left unrotated.
		        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
		        Matrix matrix = new Matrix();
		        // The code maps orientation 3 to a 180-degree turn, 6 to 90 and 8 to 270, and
		        // builds a new bitmap through the matrix in each case.
		        if (orientation == 3) {
		            matrix.postRotate(180);
		            Log.printLog(2, orientation + "");
		            image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(),
		                    matrix, true);
		        } else if (orientation == 6) {
		            matrix.postRotate(90);
		            Log.printLog(2, orientation + "");
		            image  = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(),
		                    matrix, true);
		        } else if (orientation == 8) {
		            matrix.postRotate(270);
		            Log.printLog(2, orientation + "");
		            image  = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(),
		                    matrix, true);
		        }

		        ByteArrayOutputStream bos = new ByteArrayOutputStream();
		        // JPEG at quality 90; the whole encoded image is held in memory before it is sent.
		        image.compress(Bitmap.CompressFormat.JPEG, 90, bos);
		        
		        byte[] dataBitmap = bos.toByteArray();
		        // Every upload is labelled with the same filename "image.jpg", whatever the source
		        // file's name or format.
		        ByteArrayBody abb = new ByteArrayBody(dataBitmap, "image.jpg");        
		        if(type == 1)
		        	entity.addPart("background", abb);
		        else if(type == 2)
		        	entity.addPart("avatar", abb);
		        // Recycling happens only after the JPEG bytes have been copied out of the bitmap.
		        if (image != null) {
					image.recycle();
				}
			}
				
			
            httppost.setEntity(entity);
            HttpResponse response = client.execute(httppost);
			int status = response.getStatusLine().getStatusCode();
			// The body is read only on status 200, so a server error message on any other status
			// is never seen.
			if (status == 200) {
				InputStream content = response.getEntity().getContent();
				BufferedReader mBR = new BufferedReader(new InputStreamReader(content));
				String line = "";
				while((line = mBR.readLine()) != null){
					builder.append(line);
				}
				// The maintenance flag is set before JSON parsing, so it takes effect even when
				// the body is not a valid object.
				GlobalData.IS_MAINTAINCE = GlobalData.checkMaintainceMode(builder.toString(), act);
				JSONObject moJO = new JSONObject(builder.toString());
				Log.printLog(1, "response :" + moJO.toString());
				if(type == 1)
					thread_cover = moJO.getString("cover");
				else if(type == 2)
					thread_avatar = moJO.getString("avatar");
				success = true;
			} else
				success = false;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including after exceptions, and releases the client's
			// connections.
			client.getConnectionManager().shutdown();
		}
		return null;
	}

    @Override
    protected void onPreExecute() {
    	try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    dialog = new ProgressDialog(act, 3);
			} else {
			    dialog = new ProgressDialog(act);
			}
			dialog.setTitle("");
			// The progress text is looked up by resource name at run time, so a string named
			// fg_processing must exist in the app's package.
			dialog.setMessage(act.getResources().getString(act.getResources().getIdentifier("fg_processing", "string", act.getPackageName())));
			dialog.setIndeterminate(true);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	@Override
	protected void onPostExecute(String result) {
	    try {
	    	// If creating the dialog failed in onPreExecute, dialog is null here and the resulting
	    	// exception is swallowed.
	    	dialog.dismiss();
			dialog = null;
		} catch (Exception e) {
		}
        // The dialog is already dismissed before this early return, so it never stays on screen
        // under maintenance or lost connection.
        if(GlobalData.IS_MAINTAINCE || GlobalData.LOST_CONNECTION || act.isFinishing())
        	return;
        if(type == 1)
        	act.callbackThreadUpdateCoverAndAvatar(success, type, thread_cover);
        else if(type == 2)
    		act.callbackThreadUpdateCoverAndAvatar(success, type, thread_avatar);
	}

}
