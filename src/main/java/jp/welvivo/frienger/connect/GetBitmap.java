/*
 * Loads a background image off the UI thread through the shared image loader, then passes it to
 * the timeline activity unless the app is flagged as under maintenance or disconnected.
 */
package jp.welvivo.frienger.connect;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.ThreadTimeLineActivity;

public class GetBitmap extends AsyncTask<String, Void, Bitmap> {

	ThreadTimeLineActivity act;
	
	String bgUrl;
	public GetBitmap(ThreadTimeLineActivity act, String url) {
		this.act = act;
		this.bgUrl = url;
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bgBitmap;
		bgBitmap = GlobalData.imageLoader.getBitmap(bgUrl);
		return bgBitmap;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		// Checked after loading, so a flag set during the download still suppresses the callback.
		if(!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION){
			act.callbackAfterGetBackground(result);
		}
	}
}
