/*
 * Base for ad displays that carry two creative lists, regular and house, and pick one creative by
 * icon type. The constructor copies each list into an unmodifiable snapshot and uses an empty list
 * for null, so later changes to the caller's lists are not seen. applyTo adds the chosen
 * creative's text, image and link settings on top of the parent's parameters.
 */
package jp.co.imobile.android;

import android.graphics.drawable.Drawable;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *
 * 表示形式によって定まる広告のクラスです
 *
 */
abstract class AdDisplayBase extends Advertisement {
  private final List ads;
  private final List houseAds;
  private AdIconType type;

  AdDisplayBase(AdIconType type, int advertisementId, AdPlacement adInfoType, List ents, List houseEnts, boolean pass) {
    super(type, advertisementId, adInfoType, pass);
    this.type = type;
    if (ents == null) {
      this.ads = Collections.unmodifiableList(Collections.<AdCreative>emptyList());
    } else {
      this.ads = Collections.unmodifiableList(new CopyOnWriteArrayList(ents));
    }

    if (houseEnts == null) {
      this.houseAds = Collections.unmodifiableList(Collections.<AdCreative>emptyList());
    } else {
      this.houseAds = Collections.unmodifiableList(new CopyOnWriteArrayList(houseEnts));
    }
  }

  @Override
  public void applyTo(AdRequestParams p) {
    super.applyTo(p);

    AdCreative ent = this.getCurrentEntry();
    p.setTextLink(ent.isTextLink()).setImageHeight(ent.getImageHeight()).setImageWidth(ent.getImageWidth()).setImageUrl(ent.getImageUrl()).setImageLink(ent.isImageLink());
  }

  abstract Drawable loadDrawable(AdRequestController source)
    throws AdRequestException;

  /**
   * IMAGE and HOUSE_AD_IMAGE take the first regular creative, and ICON and HOUSE_AD_ICON_IMAGE
   * take the first house creative. Any other type gives null, and an empty chosen list throws
   * IndexOutOfBoundsException.
   */
  final AdCreative getCurrentEntry() {
    switch (this.type) {
      case IMAGE:
      case HOUSE_AD_IMAGE:
        return (AdCreative)this.ads.get(0);
      case ICON:
      case HOUSE_AD_ICON_IMAGE:
        return (AdCreative)this.houseAds.get(0);
      default:
        return null;
    }
  }

}
