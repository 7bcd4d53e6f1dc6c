/*
 * Opens the banner's link when the zoom animation started by BannerTouchListener ends, reaching
 * the banner through that listener; start and repeat events are ignored.
 */
package jp.co.cyberagent;

import android.view.animation.Animation;

final class BannerTouchAnimationListener implements Animation.AnimationListener {
	final BannerTouchListener touchListener;
	BannerTouchAnimationListener(BannerTouchListener bannertouchlistener) {
		touchListener = bannertouchlistener;
	}

	@Override
	public final void onAnimationEnd(Animation animation)
	{
		touchListener.banner.openLink(touchListener.banner.linkUrl);
	}

	@Override
	public final void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public final void onAnimationStart(Animation animation)
	{
	}

}
