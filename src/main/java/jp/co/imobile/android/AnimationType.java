package jp.co.imobile.android;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * How the icon row changes to the next ads, as the spot's setting gives it ("animation").
 */
enum AnimationType {
    NONE,
    FADE;

    final Animation getInAnimation() {
        return this == FADE ? fade(0f, 1f) : null;
    }

    final Animation getOutAnimation() {
        return this == FADE ? fade(1f, 0f) : null;
    }

    private static Animation fade(float from, float to) {
        Animation animation = new AlphaAnimation(from, to);
        animation.setDuration(500);
        return animation;
    }
}
