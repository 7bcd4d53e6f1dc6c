/*
 * Immutable pair of an outcome type and a message. The four constants cover the fixed cases, and
 * create builds a message for a spot's delivery. isSucceeded splits the types into success and
 * failure.
 */
package jp.co.imobile.android;

/**
 * The result of an ad request, as a view's AdViewRequestListener gets it.
 */
public final class AdRequestResult {

    static final AdRequestResult NETWORK_NOT_READY = new AdRequestResult(AdRequestResultType.NETWORK_NOT_READY, "network is not ready");
    static final AdRequestResult SETTING_ERROR = new AdRequestResult(AdRequestResultType.SETTING_ERROR, "It is an initialization error. Please review setting.");
    /**
     * The two success constants carry a null message, so getErrorMessage returns null for them.
     */
    static final AdRequestResult HOUSE_AD_RESULT = new AdRequestResult(AdRequestResultType.SUCCEED_HOUSE_AD, null);
    static final AdRequestResult DELIVER_RESULT = new AdRequestResult(AdRequestResultType.SUCCEED_DELIVER, null);

    private final AdRequestResultType result;
    private final String message;

    AdRequestResult(AdRequestResultType result, String message) {
        this.result = result;
        this.message = message;
    }

    /**
     * The result of ads delivered to a spot with its setting.
     */
    static AdRequestResult create(AdDeliverySetting setting, AdPlacement placement, AdRequestResultType type) {
        // For example, SUCCEED_DELIVER for media 10, spot 20 gives "SUCCEED_DELIVER
        // mediaId:10,spotId:20, setting:" followed by the setting's id.
        return new AdRequestResult(type, type + " " + placement + ", setting:" + setting.getId());
    }

    public final AdRequestResultType getResult() {
        return this.result;
    }

    public final String getErrorMessage() {
        return this.message;
    }

    final boolean isSucceeded() {
        // Every other type counts as a failure, NOT_FOUND included.
        return this.result == AdRequestResultType.SUCCEED_DELIVER || this.result == AdRequestResultType.SUCCEED_HOUSE_AD;
    }
}
