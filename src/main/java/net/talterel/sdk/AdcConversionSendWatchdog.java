/*
 * Periodically sends stored conversion data on a Handler loop while the network is up. start posts
 * one delayed message; each delivery sends and reposts itself until stop or stopForce clears
 * isRepeat and the pending messages. stop also makes a final immediate send; stopForce does not.
 */
package net.talterel.sdk;

import android.os.Handler;
import android.os.Message;

import net.talterel.sdk.conversion.AdcConversionController;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;

public final class AdcConversionSendWatchdog {
    private static final int MESSAGE_WHAT = 100;
    /**
     * Computed once when the class loads, e.g. an interval of 60 seconds gives 60000 ms; later
     * interval changes are not picked up.
     */
    private static final int REPEAT_INTERVAL = (AdcUtils.getConversionTimterInterval() * 1000);
    private static boolean isRepeat = true;
    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class.
     */
    private static Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (isRepeat) {
                doExec();
                handler.sendMessageDelayed(obtainMessage(MESSAGE_WHAT), REPEAT_INTERVAL);
            }
        }
    };

    private static void doExec() {
        if (AdcUtils.isNextworkConnected()) {
            AdcConversionController.sendConversionData();
        }
    }

    public static void start() {
        AdcLog.info("AdcConversionSendWatchdog start.");
        isRepeat = true;
        // Clearing first keeps repeated start calls from running parallel chains.
        handler.removeMessages(MESSAGE_WHAT);
        Message msg = new Message();
        msg.what = MESSAGE_WHAT;
        handler.sendMessageDelayed(msg, REPEAT_INTERVAL);
    }

    public static void stop() {
        AdcLog.info("AdcConversionSendWatchdog stop.");
        isRepeat = false;
        handler.removeMessages(MESSAGE_WHAT);
        doExec();
    }

    public static void stopForce() {
        AdcLog.info("AdcConversionSendWatchdog stopForce.");
        isRepeat = false;
        handler.removeMessages(MESSAGE_WHAT);
    }
}
