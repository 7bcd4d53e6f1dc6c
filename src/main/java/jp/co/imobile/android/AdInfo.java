/*
 * Copies one ad's fields out of an AdRequestParams into an object with only getters, so later
 * reassignment of the params' fields does not reach it; AdController.displayAd opens its link and
 * logs its toString.
 */
package jp.co.imobile.android;

import android.graphics.drawable.Drawable;

/**
 * An ad as a view shows it. NONE: no ad is shown; EMPTY: a request found none to show.
 */
final class AdInfo {

    /**
     * NONE and EMPTY hold the same default fields; with no equals override they are told apart
     * only by reference.
     */
    static final AdInfo NONE = new AdInfo(new AdRequestParams());
    static final AdInfo EMPTY = new AdInfo(new AdRequestParams());

    private final int adId;
    private final AdIconType iconType;
    private final String title;
    private final String linkUrl;
    private final String imageUrl;
    private final Drawable drawable;
    private final AnimationType animationType;
    private final boolean refreshEnabled;

    AdInfo(AdRequestParams params) {
        this.adId = params.adId;
        this.iconType = params.iconType;
        this.title = params.title;
        this.linkUrl = params.linkUrl;
        this.imageUrl = params.imageUrl;
        this.drawable = params.drawable;
        this.animationType = params.animationType;
        this.refreshEnabled = params.refreshEnabled;
    }

    /**
     * null when the slot found no ad
     */
    final AdIconType getIconType() {
        return this.iconType;
    }

    final Drawable getDrawable() {
        return this.drawable;
    }

    final String getTitle() {
        return this.title;
    }

    final String getLinkUrl() {
        return this.linkUrl;
    }

    final AnimationType getAnimationType() {
        return this.animationType;
    }

    final boolean isRefreshEnabled() {
        return this.refreshEnabled;
    }

    final boolean isHouseAd() {
        // An ad-less slot has a null type, so it counts as not a house ad.
        return this.iconType != null && this.iconType.isHouseAd();
    }

    @Override
    public final String toString() {
        // For log lines, such as "5,type:ICON,title:..." for ad id 5.
        return this.adId + ",type:" + this.iconType + ",title:" + this.title + ",image:" + this.imageUrl + ",link:" + this.linkUrl;
    }
}
