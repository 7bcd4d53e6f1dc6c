package jp.co.imobile.android;

/**
 * The outcome of an ad request.
 */
public enum AdRequestResultType {
    SUCCEED_DELIVER,
    SUCCEED_HOUSE_AD,
    NETWORK_NOT_READY,
    NETWORK_ERROR,
    SETTING_ERROR,
    NOT_FOUND,
    UNKNOWN_ERROR
}
