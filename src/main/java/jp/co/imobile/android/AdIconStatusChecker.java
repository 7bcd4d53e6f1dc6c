/*
 * Checks, when run, whether the icon view's controller may start a request and acts on the answer.
 * Nothing happens while the view is paused, and any status other than the four handled here is
 * ignored.
 */
package jp.co.imobile.android;

final class AdIconStatusChecker implements Runnable {
    final AdIconView iconView;

    AdIconStatusChecker(AdIconView adIconView) {
        this.iconView = adIconView;
    }

    @Override
    public final void run() {
        try {
            if (!this.iconView.paused.get()) {
                AdRequestStatus status = this.iconView.controller.getStatus();
                if (status == AdRequestStatus.ALL_READY) {
                    // The listener is attached before beginRequest so it exists by the time the
                    // request starts.
                    this.iconView.attachRequestListener();
                    this.iconView.controller.beginRequest(this.iconView.stateObserver);
                } else if (status == AdRequestStatus.NETWORK_NOT_READY) {
                    AdLog.info("stop view for disable network", this.iconView);
                    this.iconView.stopWithError(AdRequestResult.NETWORK_NOT_READY);
                } else if (status == AdRequestStatus.ASYNC_EXECUTING) {
                    // A request is already running asynchronously, so this run only logs and
                    // starts nothing new.
                    AdLog.debug("wait for async executing", this.iconView);
                } else if (status == AdRequestStatus.SETTING_ERROR && AdLog.isDebugMode()) {
                    AdLog.error("It is an initialization error. Please review setting.", this.iconView);
                    this.iconView.showError("(IM)It is an initialization error. Please review setting.");
                    this.iconView.stopWithError(AdRequestResult.SETTING_ERROR);
                } else if (status == AdRequestStatus.SETTING_ERROR && !AdLog.isDebugMode()) {
                    AdLog.error("It is an initialization error. Please review setting.", this.iconView);
                    this.iconView.stopWithError(AdRequestResult.SETTING_ERROR);
                }
            }
        } catch (Exception e) {
            AdLog.error("(IM)AdIconView:", e);
        }
    }
}
