/*
 * Immutable record of one ad request's log data, copied from an AdLogEntryBuilder. writeTo passes
 * the ad id, timestamp and payload into request parameters through chained setters.
 */
package jp.co.imobile.android;

/**
 * 1回の広告リクエスト分のログデータをあらわします
 *
 */
final class AdLogEntry {

    private final AdLogPayload payload;
    private final long timestamp;
    private final int adId;

    /**
     * Each value is read from the builder once, so later builder changes do not reach this entry.
     */
    AdLogEntry(AdLogEntryBuilder builder) {
        this.timestamp = builder.timestamp;
        this.adId = builder.adId;
        this.payload = builder.payload;
    }

    final int getAdId() {
        return this.adId;
    }

    /**
     * このログデータをリクエストパラメータに書き込みます
     *
     * @param params リクエストパラメータ
     */
    public final void writeTo(AdRequestParams params) {
        params.setLogAdId(this.adId).setLogTimestamp(this.timestamp).setLogPayload(this.payload);
    }

    final long getTimestamp() {
        return timestamp;
    }
}
