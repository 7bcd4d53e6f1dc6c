/*
 * Handles a touch on an icon slot by recording that slot's ad as the icon view's display state and
 * then passing the event to the view's own touch handling.
 */
package jp.co.imobile.android;

import android.view.MotionEvent;
import android.view.View;

final class AdIconTouchListener implements View.OnTouchListener {
    
    final AdIconDeliveryListener listener;
    
    AdIconTouchListener(AdIconDeliveryListener listener) {
        this.listener = listener;
    }
    
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        this.listener.iconView.displayState.set(((AdImageView) view).getAd());
        if (this.listener.iconView.displayState != null) {
            return this.listener.iconView.handleTouch(event, view);
        }
        return true;
    }
    
}
