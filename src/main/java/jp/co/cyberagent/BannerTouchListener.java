/*
 * Handles finger-up touches on the banner's WebView by zooming the banner and then opening its
 * link, or by opening it at once when animation is off.
 */
package jp.co.cyberagent;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;

final class BannerTouchListener implements View.OnTouchListener
{
	final ImageBannerView banner;
	BannerTouchListener(ImageBannerView imagebannerview) {
		banner = imagebannerview;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent motionevent)
	{
		// Only ACTION_UP triggers anything.
		if(motionevent.getAction() != MotionEvent.ACTION_UP)
		{
			return false;
		}
		if(banner.animationEnabled)
		{
			// Scales to 130% about the centre in absolute pixels, so a 320x50 banner pivots at
			// (160, 25).
			ScaleAnimation scaleanimation = new ScaleAnimation(1.0F, 1.3F, 1.0F, 1.3F, 0, banner.bannerWidth / 2, 0, banner.bannerHeight / 2);
	        scaleanimation.setDuration(1000L);
	        scaleanimation.setAnimationListener(new BannerTouchAnimationListener(this));
	        banner.startAnimation(scaleanimation);
		} else
		{
			banner.openLink(banner.linkUrl);
		}
		// The event is never consumed, so the WebView still receives it.
		return false;
	}
}
