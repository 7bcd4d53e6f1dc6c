/*
 * Adapts an icon view to the request callback. Completion and failure results go to the stored
 * listener together with the view, and the two queries answer from the view's current delivery
 * status, negated.
 */
package jp.co.imobile.android;

final class AdIconRequestCallback implements AdIconCallback {
    final AdIconView iconView;
    private final AdViewRequestListener requestListener;

    AdIconRequestCallback(AdIconView adIconView, AdViewRequestListener listener) {
        this.iconView = adIconView;
        this.requestListener = listener;
    }

    @Override
    public final void notifyFailed(AdRequestResult result) {
        this.requestListener.onFailed(result, this.iconView);
    }

    @Override
    public final boolean isDeliverStopped() {
        AdDeliveryStatus status = this.iconView.runMode.getDeliveryStatus();
        AdIconView adIconView = this.iconView;
        // True when the status does not repeat, the same case in which the delivery listener only
        // logs the end.
        return !status.isRepeating();
    }

    @Override
    public final void notifyCompleted(AdRequestResult result) {
        this.requestListener.onCompleted(result, this.iconView);
    }

    @Override
    public final boolean isNotFoundOrError() {
        AdDeliveryStatus status = this.iconView.runMode.getDeliveryStatus();
        AdIconView adIconView = this.iconView;
        return !status.isRetryOnError();
    }
}
