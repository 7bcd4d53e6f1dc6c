package jp.co.imobile.android;

/**
 * What a view did with a batch of ads handed to it.
 */
enum DeliverResult {
    SUCCEED,
    CANCEL,
    UNKNOWN_ERROR
}
