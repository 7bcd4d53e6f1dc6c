/*
 * Mutable, chainable holder for the ad id, timestamp and payload that AdLogEntry copies in its
 * constructor. Fields that are never set keep Java's defaults of zero or null.
 */
package jp.co.imobile.android;

/**
 * 広告1回分のリクエストのログデータをあらわします
 *
 */
final class AdLogEntryBuilder {

    long timestamp;
    int adId;
    AdLogPayload payload;

    final AdLogEntryBuilder setAdId(int adId) {
        this.adId = adId;
        return this;
    }

    final AdLogEntryBuilder setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    final AdLogEntryBuilder setPayload(AdLogPayload payload) {
        this.payload = payload;
        return this;
    }
}
