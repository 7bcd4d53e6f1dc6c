/*
 * Loads a bitmap for an ImageView off the UI thread and sets it on the view in onPostExecute. It
 * looks the image up by URL in ImageCache first and downloads it through AdcHttpClient only when
 * it is not cached.
 */
package net.talterel.sdk.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import net.talterel.sdk.http.AdcHttpClient;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.ImageCache;

/**
 * Image download task class.
 * 
 */
public final class AdcImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

  private ImageView imageView;

  private String url;

  /**
   * @param imageView 
   *          view that receives the downloaded image
   */
  public AdcImageDownloadTask(ImageView imageView) {
    this.imageView = imageView;
  }

  @Override
  protected Bitmap doInBackground(String... params) {
    url = params[0];
    Bitmap img = ImageCache.getImage(params[0]);

    if (img == null) {
      img = AdcHttpClient.getImage(params[0]);

      // Only a successful download is cached, so a failed one is tried again the next time the URL
      // is requested.
      if (img != null) {
        ImageCache.setImage(params[0], img);
      }
    }

    return img;
  }

  @Override
  protected void onPostExecute(Bitmap result) {

    // A null bitmap leaves the view unchanged.
    if (result != null) {
      imageView.setImageBitmap(result);
      AdcLog.info("AdcImageDownloadTask: status is success.:" + url);
    }
  }

}
