package jp.co.imobile.android;

import android.os.SystemClock;

import java.util.List;

/**
 * One request of a controller for a view: its ads wait here until their time, then go to the view on the main
 * thread, or its error does.
 */
final class AdRequestSession implements Runnable {

    private final AdController controller;
    private final AdDeliveryHandler handler;
    private volatile List results;
    private volatile long interval;
    private volatile AdRequestResult error;
    private volatile boolean done = false;

    AdRequestSession(AdController controller, AdDeliveryHandler handler) {
        this.controller = controller;
        this.handler = handler;
    }

    /**
     * The ads go to the view when the controller's current ads have been shown for their interval.
     */
    final void deliver(List results, long interval) {
        this.results = results;
        this.interval = interval;
        this.controller.mainHandler.postAtTime(this, Math.max(this.controller.nextDeliverTime, SystemClock.uptimeMillis()));
    }

    final void fail(AdRequestResult error) {
        this.error = error;
        this.controller.mainHandler.post(this);
    }

    final void cancel() {
        this.done = true;
        this.controller.mainHandler.removeCallbacks(this);
    }

    final boolean isDone() {
        return this.done;
    }

    @Override
    public final void run() {
        if (this.done) {
            return;
        }
        this.done = true;
        if (this.error != null) {
            this.handler.onRequestError(this.error);
            new AdResultRunnable(this.controller, this.error).run();
        } else if (this.handler.deliver(this.results) == DeliverResult.SUCCEED) {
            this.controller.nextDeliverTime = SystemClock.uptimeMillis() + this.interval;
            new AdShowRunnable(this.controller, ((AdResultPair) this.results.get(0)).adInfo).run();
        }
    }
}
