/*
 * ViewFlipper subclass whose only added behaviour is swallowing IllegalArgumentException during
 * detach; attaching just calls the parent.
 */
package jp.co.imobile.android;

import android.content.Context;
import android.widget.ViewFlipper;

/**
 * {@link android.widget.ViewFlipper}をimobileSDK用にカスタマイズしたカスタムViewです。
 *
 */
final class FlipperView extends ViewFlipper {

    /**
     * コンストラクタです
     *
     * @param context コンテキストです
     */
    FlipperView(Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onDetachedFromWindow() {
        // Any IllegalArgumentException from the parent's detach is dropped, so removing this view
        // does not crash the caller; other exceptions still propagate.
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            // デタッチ時の IllegalArgumentException は無視する
        }
    }

}
