package jp.co.imobile.android;

/**
 * An enum whose constants stand for values in the server's JSON.
 */
interface ValueEnum {

    Object baseValue();
}
