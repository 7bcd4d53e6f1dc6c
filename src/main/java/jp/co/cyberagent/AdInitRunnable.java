/*
 * Reads the view's attributes, then builds an AdRequest from its context, spot id and options and
 * stores its request URL on the view.
 */
package jp.co.cyberagent;

/**
 * 広告ビューの設定を読み込み、広告リクエストを準備するためのRunnable
 */
final class AdInitRunnable implements Runnable
{
	final AMoAdView adView;
	AdInitRunnable(AMoAdView view) {
		adView = view;
	}

	@Override
	public final void run() {
		adView.attributes = adView.readAttributes();
		adView.adRequest = new AdRequest(adView.context, adView.spotId, adView.requestOptions);
		adView.requestUrl = adView.adRequest.buildRequestUrl();
	}
}
