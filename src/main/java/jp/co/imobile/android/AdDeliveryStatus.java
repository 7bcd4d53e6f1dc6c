package jp.co.imobile.android;

/**
 * How a view of a run mode takes delivered ads.
 */
final class AdDeliveryStatus {

    private final boolean animated;
    private final boolean repeating;
    private final boolean retryOnError;

    AdDeliveryStatus(boolean animated, boolean repeating, boolean retryOnError) {
        this.animated = animated;
        this.repeating = repeating;
        this.retryOnError = retryOnError;
    }

    /**
     * Ads are put in a view only while the user can see it.
     */
    final boolean canDeliver(AdIconView view) {
        return view.isShown();
    }

    final boolean isAnimated() {
        return this.animated;
    }

    final boolean isRepeating() {
        return this.repeating;
    }

    final boolean isRetryOnError() {
        return this.retryOnError;
    }
}
