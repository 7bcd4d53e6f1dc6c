/*
 * Contract for objects that supply a log tag and the log contents as text.
 */
package jp.co.imobile.android;

interface LogSource {

    String getLogTag();

    String getLogContents();
}
