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
     * Placement id, width and height are read from the loader when call runs, not when this task
     * is built.
     */
    AdBuildCallable(AdController loader, AdRequestController source) {
        this.loader = loader;
        this.source = source;
    }

    @Override
    public final Object call() throws AdRequestException {
        return AdDeliverySetting.load(this.loader.getPlacementId(), this.loader.getWidth(), this.loader.getHeight(), this.source.getConfig());
    }
}
