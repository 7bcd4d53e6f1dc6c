package jp.co.imobile.android;

import java.util.concurrent.Callable;

/**
 * 広告依頼をあらわします
 *
 */
final class AdBuildCallable implements Callable {

    AdController loader;
    AdRequestController source;

    /**
     * Partner, media and spot ids are read from the loader when call runs, not when this task
     * is built.
     */
    AdBuildCallable(AdController loader, AdRequestController source) {
        this.loader = loader;
        this.source = source;
    }

    @Override
    public final Object call() throws AdRequestException {
        return AdDeliverySetting.load(this.loader.getPartnerId(), this.loader.getMediaId(), this.loader.getSpotId(), this.source.getConfig());
    }
}
