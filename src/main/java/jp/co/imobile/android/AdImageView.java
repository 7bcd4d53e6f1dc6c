package jp.co.imobile.android;

import android.content.Context;
import android.widget.ImageView;

/**
 * 広告表示に使うImageViewカスタムクラスです
 *
 */
final class AdImageView extends ImageView {

    /**
     * コンストラクタです
     *
     * @param context コンテキストです
     */
    AdImageView(Context context) {
        super(context);
    }

    /**
     * Null until setAd is called.
     */
    private AdInfo ad;

    /**
     * このViewが表示する広告を返します
     *
     * @return 広告
     */
    final AdInfo getAd() {
        return this.ad;
    }

    /**
     * このViewが表示する広告を変更します
     *
     * @param ad 広告
     */
    final void setAd(AdInfo ad) {
        this.ad = ad;
    }

}
