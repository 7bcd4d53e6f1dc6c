package jp.co.imobile.android;

/**
 * The ad formats a controller can be made for.
 */
enum AdFormat {
    ICON
}
