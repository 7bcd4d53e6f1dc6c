/*
 * Writes the SDK's Android log lines and keeps process-wide state in statics: the manifest
 * switches, which gate debug output and random house-ad delivery, plus one executor on which
 * controllers run their requests. Static methods tag lines from a LogSource; instance methods,
 * reached through getLogger, take the tag directly.
 */
package jp.co.imobile.android;

import android.util.Log;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's logger, its switches from the manifest (i-mobile_Testing, _SendID, _ForceLogging,
 * _HouseAdRandomDeliver), and the threads and lot that the controllers share.
 */
final class AdLog {

    private static final String TAG = "i-mobile SDK";

    static final AtomicInteger threadCount = new AtomicInteger();
    static final UncaughtHandler uncaughtHandler = new UncaughtHandler();
    /**
     * A cached pool starts a thread whenever none is idle, so requests from many controllers run
     * at once rather than queueing.
     */
    static final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory());
    static final Random random = new Random();

    private static final AdLog logger = new AdLog();

    /**
     * Volatile, so a switch set on one thread is seen by the executor's threads.
     */
    private static volatile boolean testing = false;
    private static volatile boolean sendId = true;
    private static volatile boolean forceLogging = false;
    private static volatile boolean houseAdRandomDeliver = true;

    private AdLog() {
    }

    static AdLog getLogger() {
        return logger;
    }

    static void setTesting(boolean testing) {
        AdLog.testing = testing;
    }

    static boolean isTesting() {
        return testing;
    }

    static void setSendId(boolean sendId) {
        AdLog.sendId = sendId;
    }

    static boolean isSendId() {
        return sendId;
    }

    static void setForceLogging(boolean forceLogging) {
        AdLog.forceLogging = forceLogging;
    }

    static void setHouseAdRandomDeliver(boolean houseAdRandomDeliver) {
        AdLog.houseAdRandomDeliver = houseAdRandomDeliver;
    }

    static boolean isHouseAdRandomDeliver() {
        return houseAdRandomDeliver;
    }

    /**
     * Debug logs and the error page show in test mode or when logging is forced.
     */
    static boolean isDebugMode() {
        return testing || forceLogging;
    }

    /**
     * Dropped unless test mode or forced logging is on; info and error always log.
     */
    static void debug(String message, LogSource source, String... details) {
        if (isDebugMode()) {
            Log.d(source.getLogTag(), text(message, source, details));
        }
    }

    static void info(String message, LogSource source, String... details) {
        Log.i(source.getLogTag(), text(message, source, details));
    }

    static void error(String message, LogSource source, String... details) {
        Log.e(source.getLogTag(), text(message, source, details));
    }

    /**
     * Uses the fixed tag, the same one AdController reports, for errors with no LogSource, such as
     * a rejected request.
     */
    static void error(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    private static String text(String message, LogSource source, String... details) {
        // Parts are joined without separators, so each detail brings its own: "begin request" then
        // ",partnerId:1,..." then ", status:" then "SUCCEED".
        StringBuilder text = new StringBuilder(message).append(source.getLogContents());
        for (String detail : details) {
            text.append(detail);
        }
        return text.toString();
    }

    final void warn(String tag, String message) {
        Log.w(tag, message);
    }

    final void info(String tag, String message) {
        Log.i(tag, message);
    }

    final void log(String tag, String message) {
        Log.d(tag, message);
    }

    final void error(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
