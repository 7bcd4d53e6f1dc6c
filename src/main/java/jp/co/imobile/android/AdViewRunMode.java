package jp.co.imobile.android;

/**
 * How an AdView runs: NORMAL starts by itself and rotates its ads; EASY_MANUAL fetches ads once each time the
 * app calls start().
 */
public enum AdViewRunMode {

    NORMAL(new AdRunState("normal", true), new AdDeliveryStatus(true, true, true)),
    EASY_MANUAL(new AdRunState("easy manual", false), new AdDeliveryStatus(true, true, false));

    private final AdRunState state;
    private final AdDeliveryStatus deliveryStatus;

    private AdViewRunMode(AdRunState state, AdDeliveryStatus deliveryStatus) {
        this.state = state;
        this.deliveryStatus = deliveryStatus;
    }

    final AdRunState getState() {
        return this.state;
    }

    final AdDeliveryStatus getDeliveryStatus() {
        return this.deliveryStatus;
    }
}
