package jp.co.imobile.android;

/**
 * The kind of an ad's creative.
 */
enum AdIconType {
    IMAGE,
    HOUSE_AD_IMAGE,
    ICON,
    HOUSE_AD_ICON_IMAGE;

    /**
     * The flipper page that shows ads of this kind: the icon row.
     */
    final int getChildIndex() {
        return FlipperPage.ICON_DISP.getIndex();
    }

    final boolean isHouseAd() {
        return this == HOUSE_AD_IMAGE || this == HOUSE_AD_ICON_IMAGE;
    }
}
