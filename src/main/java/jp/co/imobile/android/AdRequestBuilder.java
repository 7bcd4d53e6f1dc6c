/*
 * Fluent holder of the size, icon type, placement and two ad lists for a request. Every setter
 * assigns its argument and returns this builder for chaining. Width and height stay zero unless
 * set.
 */
package jp.co.imobile.android;

import java.util.List;

final class AdRequestBuilder {

    int width;
    int height;
    AdIconType type;
    AdPlacement placement;
    List ads;
    List houseAds;
    /**
     * Defaults to false, so only an explicit setHouseAdOnly(true) marks the request as house-ad
     * only.
     */
    boolean houseAdOnly = false;

    public final AdRequestBuilder setWidth(int width) {
        this.width = width;
        return this;
    }

    public final AdRequestBuilder setAds(List ads) {
        this.ads = ads;
        return this;
    }

    public final AdRequestBuilder setType(AdIconType type) {
        this.type = type;
        return this;
    }

    public final AdRequestBuilder setPlacement(AdPlacement placement) {
        this.placement = placement;
        return this;
    }

    public final AdRequestBuilder setHouseAdOnly(boolean houseAdOnly) {
        this.houseAdOnly = houseAdOnly;
        return this;
    }

    public final AdRequestBuilder setHeight(int height) {
        this.height = height;
        return this;
    }

    public final AdRequestBuilder setHouseAds(List houseAds) {
        this.houseAds = houseAds;
        return this;
    }
}
