/*
 * Holds an ad image's URL, size and link switches read from one JSON object; image, w and h must
 * be present or the constructor throws JSONException.
 */
package jp.co.imobile.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad's image as the server describes it.
 */
final class AdCreative {

    private final String imageUrl;
    private final int imageWidth;
    private final int imageHeight;
    private final boolean textLink;
    private final boolean imageLink;

    AdCreative(JSONObject json) throws JSONException {
        this.imageUrl = json.getString("image");
        this.imageWidth = json.getInt("w");
        this.imageHeight = json.getInt("h");
        // Without these keys an ad's image is a link and its text is not.
        this.textLink = json.optBoolean("textLink", false);
        this.imageLink = json.optBoolean("imageLink", true);
    }

    final boolean isTextLink() {
        return this.textLink;
    }

    final int getImageHeight() {
        return this.imageHeight;
    }

    final int getImageWidth() {
        return this.imageWidth;
    }

    final String getImageUrl() {
        return this.imageUrl;
    }

    final boolean isImageLink() {
        return this.imageLink;
    }
}
