/*
 * Clears the view's refreshing flag, refreshes the ad, then passes itself and true to
 * postRunnable.
 */
package jp.co.cyberagent;

/**
 * 広告を再取得し、自身を再度登録するRunnable
 */
final class AdRefreshRunnable implements Runnable
{
	final AMoAdView adView;
	AdRefreshRunnable(AMoAdView view) {
		adView = view;
	}

	@Override
	public final void run() {
		adView.refreshing = false;
			
		adView.refreshAd();
		adView.postRunnable(Boolean.valueOf(true), this);
	}
}
