package jp.co.imobile.android;

/**
 * The media and spot that ads are asked for.
 */
final class AdPlacement {

    final int mediaId;
    final int spotId;

    AdPlacement(int mediaId, int spotId) {
        this.mediaId = mediaId;
        this.spotId = spotId;
    }

    @Override
    public final String toString() {
        return "mediaId:" + this.mediaId + ",spotId:" + this.spotId;
    }
}
