/*
 * Fills an icon ad view's slots from one delivered batch of ad results and then decides when the
 * next request happens. deliver first checks the view's paused flag and delivery status. It then
 * clears every slot, places each icon into the first free slot, switches the flipper and sets its
 * animation. Its finally block hands off to onDeliverEnd only when the last processed result
 * allows refresh. onRequestError logs the failure and always ends in onNotFoundEnd, which marks
 * the controller finished and may schedule a retry.
 */
package jp.co.imobile.android;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

final class AdIconDeliveryListener implements AdDeliveryHandler {
    final AdIconView iconView;

    AdIconDeliveryListener(AdIconView iconView) {
        this.iconView = iconView;
    }

    @Override
    public final DeliverResult deliver(List adResults) {
        // Holds the result being processed. It stays null when deliver returns before the loop, so
        // the finally block then only logs instead of scheduling the next refresh. After the loop
        // it is the last result, whose animation type and id are used below.
        AdResultPair aar = null;
        try {
            if (this.iconView.paused.get()) {
                return DeliverResult.CANCEL;
            }
            AdDeliveryStatus status = this.iconView.runMode.getDeliveryStatus();
            AdIconView adIconView = this.iconView;
            if (!status.canDeliver(adIconView)) {
                return DeliverResult.CANCEL;
            }
            // An empty batch marks the view as showing nothing; aar is still null here, so the
            // finally block schedules no refresh.
            if (adResults.size() == 0) {
                this.iconView.displayState.set(AdInfo.EMPTY);
                return DeliverResult.CANCEL;
            }
            // clear all icon slots before filling them again
            for (int index = 1; index <= this.iconView.iconCount; index++) {
                // Slot views are looked up by id: the image view of slot n has id n and its title
                // TextView has id n + 100, so slot 3 uses ids 3 and 103. Clearing first matters
                // because the fill loop below treats a null drawable as a free slot.
                AdImageView imageView = (AdImageView) this.iconView.iconContainer.findViewById(index);
                imageView.setImageDrawable(null);
                imageView.setAd(null);
                imageView.setOnTouchListener(null);
                ((TextView) this.iconView.iconContainer.findViewById(index + 100)).setText("");
            }
            Iterator iterator = adResults.iterator();
            while (iterator.hasNext()) {
                aar = (AdResultPair) iterator.next();
                // A result of any other icon type ends the whole batch with EMPTY. Slots filled by
                // earlier results stay filled, and since aar is set, the finally block can still
                // schedule a refresh.
                if (aar.adInfo.getIconType() != AdIconType.ICON && aar.adInfo.getIconType() != AdIconType.HOUSE_AD_ICON_IMAGE) {
                    this.iconView.displayState.set(AdInfo.EMPTY);
                    return DeliverResult.CANCEL;
                }
                AdInfo info = aar.adInfo;
                Drawable imageDrawable = info.getDrawable();
                // put the icon into the first empty slot
                for (int index2 = 1; index2 <= this.iconView.iconCount; index2++) {
                    // If every slot already holds a drawable, this result is placed nowhere, yet
                    // the flipper switch below still runs for it.
                    AdImageView imageView2 = (AdImageView) this.iconView.iconContainer.findViewById(index2);
                    if (imageView2.getDrawable() == null) {
                        imageView2.setImageDrawable(imageDrawable);
                        imageView2.setAd(info);
                        // Each touch listener keeps this delivery listener so a touch can reach
                        // the icon view and store the touched slot's ad.
                        imageView2.setOnTouchListener(new AdIconTouchListener(this));
                        ((TextView) this.iconView.iconContainer.findViewById(index2 + 100)).setText(info.getTitle());
                        break;
                    }
                }
                // Clears the drawable's callback after the slot view has taken it, so the drawable
                // no longer reports to a view.
                imageDrawable.setCallback(null);
                // Every result switches the flipper to the child for its icon type, so the last
                // result decides which child is shown.
                this.iconView.flipper.setDisplayedChild(info.getIconType().getChildIndex());
            }
            // The animation comes from the last result's type when the run mode's status is
            // animated; otherwise both directions use NONE.
            if (this.iconView.runMode.getDeliveryStatus().isAnimated()) {
                this.iconView.flipper.setOutAnimation(aar.adInfo.getAnimationType().getOutAnimation());
                this.iconView.flipper.setInAnimation(aar.adInfo.getAnimationType().getInAnimation());
            } else {
                this.iconView.flipper.setOutAnimation(AnimationType.NONE.getOutAnimation());
                this.iconView.flipper.setInAnimation(AnimationType.NONE.getInAnimation());
            }
            if (AdLog.isDebugMode()) {
                AdLog.debug("DisplayAdvertisementInfo", this.iconView, ",advertisementId:", aar.adInfo.toString());
            }
            return DeliverResult.SUCCEED;
        } catch (Exception e) {
            AdLog.error("(IM)AdIconView:", e);
            return DeliverResult.UNKNOWN_ERROR;
        } finally {
            // A refresh follows only when a result was reached and the last one has refresh
            // enabled. Early cancels and a refresh switched off by the server both end in the log
            // line.
            if (aar != null && aar.adInfo.isRefreshEnabled()) {
                onDeliverEnd();
            } else {
                AdLog.info("end of deliver for server setting", this.iconView);
            }
        }
    }

    @Override
    public final void onRequestError(AdRequestResult errorAdResult) {
        try {
            AdLog.error("view callbacked sdk error wait 60m", this.iconView, ", result:", errorAdResult.getResult().toString(), ", message:", errorAdResult.getErrorMessage());
            if (AdLog.isDebugMode()) {
                this.iconView.showError("(IM)" + errorAdResult.getErrorMessage());
            }
        } catch (Exception e) {
            AdLog.error("(IM)AdIconView:", e);
        } finally {
            // Runs even if logging or showing the error throws, so the retry decision is always
            // reached.
            onNotFoundEnd();
        }
    }

    /**
     * Chooses the follow-up after a batch: nothing while paused, only a log when the status does
     * not repeat, completeManualDeliver in EASY_MANUAL mode, otherwise a refresh scheduled with
     * 350.
     */
    private void onDeliverEnd() {
        try {
            if (!this.iconView.paused.get()) {
                AdDeliveryStatus status = this.iconView.runMode.getDeliveryStatus();
                AdIconView adIconView = this.iconView;
                if (!status.isRepeating()) {
                    AdLog.info("end of deliver for once", this.iconView);
                } else if (this.iconView.runMode == AdViewRunMode.EASY_MANUAL) {
                    this.iconView.completeManualDeliver();
                } else {
                    this.iconView.scheduleRefresh(350L);
                }
            }
        } catch (Exception e) {
            AdLog.error("(IM)AdIconView:", e);
        }
    }

    /**
     * compareAndSet only flips finished from false to true, so repeated errors leave it true. A
     * retry is scheduled with 60000, far more than the 350 used after delivery, and only when the
     * view is not paused and the status retries on error.
     */
    private void onNotFoundEnd() {
        try {
            this.iconView.controller.finished.compareAndSet(false, true);
            if (!this.iconView.paused.get()) {
                AdDeliveryStatus status = this.iconView.runMode.getDeliveryStatus();
                AdIconView adIconView = this.iconView;
                if (!status.isRetryOnError()) {
                    AdLog.info("end of deliver for not found ad or error", this.iconView);
                } else {
                    this.iconView.scheduleRefresh(60000L);
                }
            }
        } catch (Exception e) {
            AdLog.error("(IM)AdIconView:", e);
        }
    }
}
