package net.cyvenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class is used by the SDK to run tracking requests to the server (install
 * and referrer)
 */
public class TrackingTask implements Runnable {

    /**
     * Values accepted by setAction; with any other value performAction does nothing.
     */
    protected static final int INSTALL_ACTION = 41;
    protected static final int REFERRER_ACTION = 42;

    /**
     * The Handler binds to the Looper of the thread that creates the task. That thread must have a
     * Looper, and all retries run on it.
     */
    private Handler handler = new Handler();
    private int action;

    /**
     * Constructor
     */
    protected TrackingTask() {
    }

    /**
     * Sends the tracking when the application is installed
     * 
     * @throws Exception
     */
    private void sendInstallTracking() throws Exception {
        SharedPreferences sp = Const.getPreferences();
        // The app id key holding INSTALLED, in any case, marks the install as reported, so it is
        // sent only once.
        if (!"INSTALLED".equalsIgnoreCase(sp.getString(Factory.getAppId(), ""))) {
            String baseUrl = SettingsLoader.getUrl("advertReportInstall");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("aid", Factory.getAppId()));
            new UrlBuilder().send(baseUrl, params, true, true);

            // Written only after send returns. If send throws, the flag stays unset and a later
            // run reports again.
            sp.edit().putString(Factory.getAppId(), "INSTALLED").commit();
        }
    }

    /**
     * Sends the tracking with referrer information
     */
    private void sendReferrerTracking() {
        String ref = ReferrerStore.getReferrer(Factory.activity);
        if (ref != null && ref.length() > 0) {
            Logger.debug("There is a referrer to notify " + ref);
            try {
                Logger.debug("We notify the server that referrer is " + ref);
            } catch (Exception e) {
                // If we cannot notify the server we save the referrer for the
                // next time
                ReferrerStore.saveReferrer(Factory.activity, ref);
            }
        }
    }

    /**
     * Returns the base delay from the settings with a random variation of up
     * to a tenth of it
     */
    private long getRetryDelay() {

        Random rand = new Random();
        long trackNoConnectSleepBase = SettingsLoader.getLongSetting("trackNoConnectSleepBase");
        // nextLong can be negative, so the variation goes both ways. A base of 60000 gives 60000
        // plus or minus up to 5999, that is 54001 to 65999.
        return (trackNoConnectSleepBase + rand.nextLong() % (trackNoConnectSleepBase / 10));

    }

    protected void performAction() throws Exception {
        switch (action) {
        case INSTALL_ACTION:
            Logger.debug("Install send tracking");
            sendInstallTracking();
            break;

        case REFERRER_ACTION:
            Logger.debug("Referrer send tracking");
            sendReferrerTracking();
            break;

        default:
            break;
        }
    }

    /**
     * Set the action of the track, this can be one of the following: INSTALL,
     * REFERRER
     * 
     * @param action
     */
    protected void setAction(int action) {
        this.action = action;
    }

    public void run() {

        ConnectivityManager connectivityManager = (ConnectivityManager) Factory.activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Without a network the task reposts itself after the varied delay times
        // trackNoConnectSleepMult. It keeps doing so until a network is present.
        if (activeNetInfo == null) {
            // No data connection, try after some time
            handler.postDelayed(this, getRetryDelay()
                    * SettingsLoader.getLongSetting("trackNoConnectSleepMult"));
        } else if (!activeNetInfo.isConnected()) {
            // No connection available, try after some time
            handler.postDelayed(this, getRetryDelay()
                    * SettingsLoader.getLongSetting("trackNoConnectSleepMult"));
        } else {

            try {
                Logger.debug("Start tracking thread!");
                performAction();
            } catch (Exception e) {
                // A failed action is retried after trackExceptionSleep. A missing setting reads as
                // 0, so the retry is posted at once.
                e.printStackTrace();
                Logger.debug(e.getClass() + " " + e.getMessage());
                // Exception ocurred, tracking has not been sent
                handler.postDelayed(this, SettingsLoader.getLongSetting("trackExceptionSleep"));
            }
        }
    }
}
