/*
 * Opens the banner's link once the zoom animation started by ImageBannerView.onClick ends; start
 * and repeat events are ignored.
 */
package jp.co.cyberagent;

import android.view.animation.Animation;

final class BannerAnimationListener implements Animation.AnimationListener
{
	final ImageBannerView banner;
	BannerAnimationListener(ImageBannerView imagebannerview) {
		banner = imagebannerview;
	}

	@Override
	public final void onAnimationEnd(Animation animation)
	{
		// linkUrl is read when the animation ends, not when the click happened.
		banner.openLink(banner.linkUrl);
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
