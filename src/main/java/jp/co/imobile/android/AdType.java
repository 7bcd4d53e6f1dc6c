package jp.co.imobile.android;

/**
 * What a slot of a request is filled with: an ad from the server, a house ad, or one of the two by lot.
 */
enum AdType {
    NORMAL,
    HOUSE,
    RANDOM
}
