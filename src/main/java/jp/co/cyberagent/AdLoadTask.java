/*
 * Fetches an ad in the background, then on the UI thread displays it on success and fires a
 * callback only while the view's callbackCount is zero, incrementing it afterwards.
 */
package jp.co.cyberagent;

import android.os.AsyncTask;

/**
 * 広告取得タスク
 */
final class AdLoadTask extends AsyncTask
{
	final AMoAdView adView;
	AdLoadTask(AMoAdView view) {
		adView = view;
	}

	@Override
	protected final Object doInBackground(Object aobj[])
	{
		adView.prepareAdRequest();
		return Boolean.valueOf(adView.fetchAd(adView.adUrl));
	}

	@Override
	protected final void onPostExecute(Object obj)
	{
		// The Boolean is fetchAd's result from doInBackground, and false means the fetch failed.
		if(((Boolean)obj).booleanValue())
		{
			adView.displayAd();
			if(adView.adCallback != null && adView.callbackCount == 0)
			{
				// displayAd has already run, even for an empty ad.
				if(adView.isEmptyAd())
					adView.adCallback.didReceiveEmptyAd();
				else
					adView.adCallback.didReceiveAd();
				adView.callbackCount++;
			}

		} else
		if(adView.adCallback != null && adView.callbackCount == 0)
		{
			adView.adCallback.didFailToReceiveAdWithError();
			adView.callbackCount++;
		}
	}
}
