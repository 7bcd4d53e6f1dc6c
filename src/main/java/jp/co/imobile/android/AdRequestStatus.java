package jp.co.imobile.android;

/**
 * Whether a controller can start a request now, and what beginning one gave.
 */
enum AdRequestStatus {
    ALL_READY,
    NETWORK_NOT_READY,
    ASYNC_EXECUTING,
    SETTING_ERROR,
    SUCCEED
}
