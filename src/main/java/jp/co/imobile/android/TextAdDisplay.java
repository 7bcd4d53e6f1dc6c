/*
 * Text-link ad display that stores a title and a text, taken from the builder's url. It loads its
 * image through the request controller, using the current creative's image URL and this ad's id.
 * applyTo overrides the inherited link flags after the base class applies its values.
 */
package jp.co.imobile.android;

import android.graphics.drawable.Drawable;

/**
 *
 * 文字リンクによって定まる広告のクラスです
 *
 */
final class TextAdDisplay extends AdDisplayBase {
  private final String title;
  private final String text;
  private boolean flag = false;

  TextAdDisplay(AdDisplayBuilder entry) {
    super(entry.type, entry.id, entry.placement, entry.ads, entry.houseAds, false);
    this.title = entry.title;
    this.text = entry.url;
  }

  @Override
  final Drawable loadDrawable(AdRequestController source) throws AdRequestException
  {
    return source.fetchDrawable(this.getAdvertisementId(), super.getCurrentEntry()
      .getImageUrl());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void applyTo(AdRequestParams params) {
    super.applyTo(params);
    // Runs after super.applyTo, so these values take precedence over the creative's own text-link
    // and image-link flags.
    params.setTextLink(true).setTitle(title).setImageLink(false);
  }

  /**
   *  このインスタンスのフラグを設定する
   *
   * @param flag フラグ
   */
  final void setFlag(boolean flag) {
    this.flag = flag;
  }

  /**
   * フラグが立っていればtrue、それ以外はfalseを返す
   *
   * @return フラグ
   */
  final boolean isFlag() {
    return this.flag;
  }

  final String getText() {
    return text;
  }
}
