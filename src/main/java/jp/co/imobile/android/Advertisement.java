package jp.co.imobile.android;

/**
 * An ad that a request got, or none (notFound).
 */
abstract class Advertisement {

    private final AdIconType type;
    private final int advertisementId;
    private final AdPlacement placement;
    private final boolean notFound;

    Advertisement(AdIconType type, int advertisementId, AdPlacement placement, boolean notFound) {
        this.type = type;
        this.advertisementId = advertisementId;
        this.placement = placement;
        this.notFound = notFound;
    }

    /**
     * What a request gets when the server has no ad for the spot.
     */
    static Advertisement notFound(AdPlacement placement) {
        return new Advertisement(null, 0, placement, true) {
        };
    }

    /**
     * Writes this ad into a slot.
     */
    public void applyTo(AdRequestParams params) {
        params.setAdId(this.advertisementId).setIconType(this.type);
    }

    final int getAdvertisementId() {
        return this.advertisementId;
    }

    final boolean isEmpty() {
        return this.notFound;
    }

    @Override
    public String toString() {
        return this.advertisementId + "," + this.type + "," + this.placement;
    }
}
