/*
 * Mutable holder for one slot of a request. Each setter returns this, so values can be set in one
 * chain, and the fields are package-visible so readers use them directly. nextAd reads only the
 * three log fields and turns them into the la, lt and lp query values. The remaining fields
 * describe the ad that fills the slot.
 */
package jp.co.imobile.android;

import android.graphics.drawable.Drawable;

/**
 * One slot of a request: the log values sent with it, and the ad that fills it (see AdInfo).
 */
final class AdRequestParams {

    int adId;
    /**
     * Left null when the slot is written by Advertisement.notFound, whose applyTo passes a null
     * type.
     */
    AdIconType iconType;
    String title;
    String linkUrl;
    String imageUrl;
    int imageWidth;
    int imageHeight;
    boolean textLink;
    boolean imageLink;
    Drawable drawable;
    /**
     * Defaults to NONE, so the icon row changes without animation unless a setting sets it.
     */
    AnimationType animationType = AnimationType.NONE;
    boolean refreshEnabled;
    /**
     * Sent as la. An unset value goes to the server as 0, as does an unset logTimestamp.
     */
    int logAdId;
    long logTimestamp;
    /**
     * When null, nextAd leaves the lp value out of the query entirely.
     */
    AdLogPayload logPayload;

    /**
     * No setter checks its argument.
     */
    final AdRequestParams setAdId(int adId) {
        this.adId = adId;
        return this;
    }

    final AdRequestParams setIconType(AdIconType iconType) {
        this.iconType = iconType;
        return this;
    }

    final AdRequestParams setTitle(String title) {
        this.title = title;
        return this;
    }

    final AdRequestParams setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
        return this;
    }

    final AdRequestParams setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    final AdRequestParams setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
        return this;
    }

    final AdRequestParams setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
        return this;
    }

    final AdRequestParams setTextLink(boolean textLink) {
        this.textLink = textLink;
        return this;
    }

    final AdRequestParams setImageLink(boolean imageLink) {
        this.imageLink = imageLink;
        return this;
    }

    final AdRequestParams setDrawable(Drawable drawable) {
        this.drawable = drawable;
        return this;
    }

    final AdRequestParams setAnimationType(AnimationType animationType) {
        this.animationType = animationType;
        return this;
    }

    final AdRequestParams setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
        return this;
    }

    final AdRequestParams setLogAdId(int logAdId) {
        this.logAdId = logAdId;
        return this;
    }

    final AdRequestParams setLogTimestamp(long logTimestamp) {
        this.logTimestamp = logTimestamp;
        return this;
    }

    final AdRequestParams setLogPayload(AdLogPayload logPayload) {
        this.logPayload = logPayload;
        return this;
    }
}
