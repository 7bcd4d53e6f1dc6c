/*
 * Fluent, mutable holder for the fields of a display ad. Each setter stores its argument unchanged
 * and returns the same builder so calls can chain. TextAdDisplay reads the fields directly and
 * uses url as its text.
 */
package jp.co.imobile.android;

import java.util.List;

final class AdDisplayBuilder {

    int id;
    String url;
    String title;
    AdIconType type;
    AdPlacement placement;
    /**
     * The lists are kept by reference here; AdDisplayBase makes its own copies when the display is
     * built.
     */
    List ads;
    List houseAds;

    final AdDisplayBuilder setId(int id) {
        this.id = id;
        return this;
    }

    final AdDisplayBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    final AdDisplayBuilder setAds(List ents) {
        this.ads = ents;
        return this;
    }

    final AdDisplayBuilder setType(AdIconType type) {
        this.type = type;
        return this;
    }

    final AdDisplayBuilder setPlacement(AdPlacement placement) {
        this.placement = placement;
        return this;
    }

    final AdDisplayBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    final AdDisplayBuilder setHouseAds(List houseEnts) {
        this.houseAds = houseEnts;
        return this;
    }

}
