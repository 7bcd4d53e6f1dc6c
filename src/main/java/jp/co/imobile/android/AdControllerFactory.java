package jp.co.imobile.android;

import android.content.Context;

/**
 * Makes the controller of a view.
 */
final class AdControllerFactory {

    private AdControllerFactory() {
    }

    /**
     * A controller that fetches nothing and reports a setting error.
     */
    static AdController createDummy(Context context) {
        return new SettingErrorAdRequest(context);
    }

    static AdController create(Context context, int partnerId, int mediaId, int spotId, int adCount, AdFormat format) {
        switch (format) {
        case ICON:
            AdController controller = new MixedAdRequest(context, partnerId, mediaId, spotId, adCount);
            AdLog.executor.submit(new AdRequestRunnable(controller));
            return controller;
        default:
            return createDummy(context);
        }
    }
}
