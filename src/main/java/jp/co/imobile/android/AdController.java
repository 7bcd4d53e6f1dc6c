package jp.co.imobile.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

/**
 * Fetches a spot's ads for a view: its delivery setting, the ads of each request on the executor, their images,
 * and hands them to the view on the main thread, at most once per rotation interval. Opens an ad that the user
 * touched.
 */
abstract class AdController implements LogSource {

    private final WeakReference<Context> contextRef;
    private final int partnerId;
    private final int mediaId;
    private final int spotId;
    private final AdPlacement spotInfo;
    final AdSettings settings;
    AdRequestController requestController;
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    // the running request's task and session (its ads wait in the session until their time)
    final AtomicReference<Future<?>> asyncTask = new AtomicReference<Future<?>>();
    final AtomicReference<AdRequestSession> session = new AtomicReference<AdRequestSession>();
    // uptime before which the next set of ads is not shown
    volatile long nextDeliverTime = 0;

    final AtomicBoolean refreshEnabled = new AtomicBoolean(false);
    final AtomicBoolean finished = new AtomicBoolean(false);

    private volatile AdIconCallback listener;
    private volatile AdDeliverySetting deliverySetting;
    private final AtomicBoolean adScreenShown = new AtomicBoolean(false);

    AdController(Context context, int partnerId, int mediaId, int spotId) {
        this.contextRef = new WeakReference<Context>(context);
        this.partnerId = partnerId;
        this.mediaId = mediaId;
        this.spotId = spotId;
        this.spotInfo = new AdPlacement(mediaId, spotId);
        this.settings = new AdSettings(context);
        this.requestController = new AdRequestController(partnerId, mediaId, spotId, this.settings);
    }

    final Context getContext() {
        return this.contextRef.get();
    }

    final int getPartnerId() {
        return this.partnerId;
    }

    final int getMediaId() {
        return this.mediaId;
    }

    final int getSpotId() {
        return this.spotId;
    }

    final AdPlacement getSpotInfo() {
        return this.spotInfo;
    }

    AdRequestStatus getStatus() {
        Context context = getContext();
        if (context == null || !new DisplaySettings(context, (byte) 0).isNetworkEnabled()) {
            return AdRequestStatus.NETWORK_NOT_READY;
        }
        AdRequestSession running = this.session.get();
        if (running != null && !running.isDone()) {
            return AdRequestStatus.ASYNC_EXECUTING;
        }
        return AdRequestStatus.ALL_READY;
    }

    final AdRequestStatus beginRequest(AdDeliveryHandler handler) {
        AdRequestStatus status = startRequest(handler);
        AdLog.debug("begin request", this, ", status:", status.toString());
        return status;
    }

    protected AdRequestStatus startRequest(AdDeliveryHandler handler) {
        AdRequestStatus status = getStatus();
        if (status != AdRequestStatus.ALL_READY) {
            return status;
        }
        try {
            this.asyncTask.set(AdLog.executor.submit(new AdRequestTask(this, new AdRequestSession(this, handler))));
        } catch (RejectedExecutionException e) {
            AdLog.error("request rejected", e);
        }
        return AdRequestStatus.SUCCEED;
    }

    /**
     * The ads of one request, as AdResultPairs, built on the executor.
     */
    abstract List buildAdResults() throws AdRequestException;

    /**
     * The spot's delivery setting, asked for once (AdBuildCallable).
     */
    final AdDeliverySetting getDeliverySetting() throws AdRequestException {
        synchronized (this) {
            if (this.deliverySetting == null) {
                this.deliverySetting = (AdDeliverySetting) new AdBuildCallable(this, this.requestController).call();
            }
            return this.deliverySetting;
        }
    }

    /**
     * Gets the delivery setting ahead of the first request (AdRequestRunnable).
     */
    static void access$5100(AdController controller) throws JSONException, AdRequestException {
        controller.getDeliverySetting();
    }

    /**
     * Tells the listener how a request ended (AdResultRunnable and AdShowRunnable run this on the main thread).
     */
    static void access$5600(AdController controller, AdRequestResult result) {
        AdIconCallback callback = controller.listener;
        if (callback == null) {
            return;
        }
        if (result.isSucceeded()) {
            callback.notifyCompleted(result);
        } else {
            callback.notifyFailed(result);
        }
    }

    /**
     * What the spot's setting gives every slot: how the icons change and whether they rotate.
     */
    final void fillRequestParams(AdRequestParams params) throws AdRequestException {
        AdDeliverySetting setting = getDeliverySetting();
        params.setAnimationType(setting.getAnimationType()).setRefreshEnabled(setting.isRefreshEnabled());
    }

    /**
     * Fills a slot with the server's next ad for the spot; returns an empty Advertisement when it has none.
     */
    final Advertisement requestAd(AdRequestParams params, AdPlacement placement) throws AdRequestException {
        TextAdDisplay ad = this.requestController.nextAd(params, placement);
        if (ad == null) {
            return Advertisement.notFound(placement);
        }
        apply(ad, params);
        return ad;
    }

    /**
     * Fills a slot with the next house ad that may show; null when none may.
     */
    final Advertisement requestHouseAd(AdRequestParams params, AdDeliverySetting setting) throws AdRequestException {
        TextAdDisplay ad = setting.nextHouseAd();
        if (ad != null) {
            apply(ad, params);
        }
        return ad;
    }

    private void apply(TextAdDisplay ad, AdRequestParams params) throws AdRequestException {
        ad.applyTo(params);
        params.setLinkUrl(ad.getText()).setDrawable(ad.loadDrawable(this.requestController));
    }

    /**
     * Stops the running request: its ads are not shown.
     */
    final void stopLoading() {
        Future<?> task = this.asyncTask.getAndSet(null);
        if (task != null) {
            task.cancel(true);
        }
        AdRequestSession running = this.session.getAndSet(null);
        if (running != null) {
            running.cancel();
        }
    }

    /**
     * Lets the listener go; a view sets it again before its next request.
     */
    final void release() {
        this.listener = null;
    }

    final void setListener(AdIconCallback listener) {
        this.listener = listener;
    }

    /**
     * Opens the ad's link (through the ad server) in the browser.
     */
    final void displayAd(AdInfo info) {
        Context context = getContext();
        if (context == null || info.getLinkUrl() == null) {
            return;
        }
        AdLog.info("display ad", this, ", ad:", info.toString());
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getLinkUrl())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        this.adScreenShown.set(true);
    }

    /**
     * true once after an ad was opened: the user is back from it
     */
    final boolean isAdScreenDismissed() {
        return this.adScreenShown.getAndSet(false);
    }

    final boolean isTest() {
        return this.settings.test;
    }

    final void setTest(boolean test) {
        this.settings.test = test;
    }

    @Override
    public final String getLogTag() {
        return "i-mobile SDK";
    }

    @Override
    public String getLogContents() {
        return ",partnerId:" + this.partnerId + ",mediaId:" + this.mediaId + ",spotId:" + this.spotId
                + ",refresh:" + this.refreshEnabled.get() + ",finished:" + this.finished.get();
    }
}
