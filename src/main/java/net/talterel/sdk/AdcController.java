/*
 * Static facade over one lazily created instance that owns the ad-list XML controller and a
 * point-receive listener. initialize must run first, because the accessors that read instance
 * throw NullPointerException while it is null. The context goes into AdcUtils from the constructor
 * and is later replaced by setActivity, which also registers the activity for XML request
 * callbacks. Ad list fetching, paging and reset go straight to the XML controller, while
 * impressions and icon downloads run as async tasks.
 */
package net.talterel.sdk;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Map;

import net.talterel.sdk.config.AdcConfig;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.data.AdcConversionData;
import net.talterel.sdk.exception.AdcInitNotReachableNextworkExcepsion;
import net.talterel.sdk.exception.AdcSecurityException;
import net.talterel.sdk.task.AdcImageDownloadTask;
import net.talterel.sdk.task.AdcImpressionTask;
import net.talterel.sdk.task.AdcXMLRequestAsyncTaskWithListActivity;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;
import net.talterel.sdk.util.ImageCache;
import net.talterel.sdk.util.StringSerializer;
import net.talterel.sdk.xml.AdcXmlController;

public final class AdcController implements AdcConstants {
    private static AdcController instance = null;
    /**
     * Created with the controller, so list and paging state lives as long as the singleton.
     */
    private AdcXmlController xmlCtrl = new AdcXmlController();
    private Object pointReceiveObject;

    /**
     * Stores the context first because the permission check and checkSecurity read it back through
     * AdcUtils. checkPermission returns 0 when granted, so the security check runs only when
     * READ_PHONE_STATE is held. An AdcSecurityException leaves instance null.
     */
    private AdcController(Context context) throws AdcSecurityException {
        AdcUtils.setContext(context);
        resetConversionPreferences();
        if (AdcUtils.getContext().getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", AdcUtils.getContext().getPackageName()) != 0) {
            AdcLog.debug("Security Check Skip.");
        } else {
            AdcLog.debug("Security Check Start.");
            AdcUtils.checkSecurity();
        }
    }

    public static ArrayList<AdcAdData> getAdDataList() {
        return instance.xmlCtrl.getDataList();
    }

    public static int getNextPageNumber() {
        return instance.xmlCtrl.getNextPageNumber();
    }

    public static Object getPointReceiveListener() {
        return instance.pointReceiveObject;
    }

    public static AdcXmlController getXmlController() {
        return instance.xmlCtrl;
    }

    /**
     * Double-checked creation: only the first successful call builds the instance from its
     * context; later calls ignore the argument except for the debug dump, which runs on every
     * call.
     */
    public static AdcController initialize(Context context) throws AdcSecurityException {
        if (instance == null) {
            synchronized (AdcController.class) {
                if (instance == null) {
                    instance = new AdcController(context);
                }
            }
        }
        printConversionDataList(context);
        return instance;
    }

    /**
     * True once a constructor call has completed; stays false after initialize threw.
     */
    public static boolean isInstance() {
        boolean result;
        if (instance != null) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public static boolean isNextAdData() {
        return instance.xmlCtrl.isNextData();
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW, started from the context last set in
     * AdcUtils.
     */
    public static void onClick(String url) {
        AdcLog.debug("onClick start." + url);
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        AdcUtils.getContext().startActivity(intent);
    }

    /**
     * Does work only when the configured level is at or below DEBUG. Each stored value must be a
     * String holding a serialized AdcConversionData; only ClassNotFoundException is caught, so a
     * value of another type fails the cast uncaught.
     */
    private static void printConversionDataList(Context context) {
        if (ADC_LOG_LEVEL <= AdcLog.LOG_LEVEL.DEBUG.level()) {
            AdcLog.debug("===== printConversionDataList start =====");
            for (Map.Entry<String, ?> entry : context.getSharedPreferences(CONVERSION_PREFERRENCES_FILE_NAME, 0).getAll().entrySet()) {
                String valueString = (String) entry.getValue();
                try {
                    AdcConversionData conversionData = (AdcConversionData) StringSerializer.deserialize(valueString);
                    AdcLog.debug(conversionData.toString());
                } catch (ClassNotFoundException e) {
                    AdcLog.error(e.getLocalizedMessage());
                }
            }
            AdcLog.debug("===== printConversionDataList end =====");
        }
    }

    /**
     * Synchronous fetch through the XML controller; the overload below instead hands the list
     * activity, adapter and progress bar to an AsyncTask.
     */
    public static ArrayList<AdcAdData> requestDataList() {
        return instance.xmlCtrl.request();
    }

    public static void requestDataList(ListActivity listAct, ArrayAdapter<AdcAdData> adapter, ProgressBar proBar) {
        new AdcXMLRequestAsyncTaskWithListActivity(listAct, adapter, proBar).execute(new String[0]);
    }

    private static void resetConversionPreferences() {
    }

    public static void resetDataList() {
        instance.xmlCtrl.reset();
    }

    public static void sendImpression(AdcAdData adData) {
        new AdcImpressionTask().execute(adData);
    }

    /**
     * The context switch and listener registration happen before the network check, so both take
     * effect even when the exception is thrown.
     */
    public static void setActivity(Activity activity) throws AdcInitNotReachableNextworkExcepsion {
        AdcUtils.setContext(activity);
        instance.xmlCtrl.setXMLRequestListener(activity);
        if (!AdcUtils.isNextworkConnected()) {
            throw new AdcInitNotReachableNextworkExcepsion();
        }
    }

    /**
     * A cached bitmap is shown at once; on a miss an async download task receives the view to
     * fill.
     */
    public static void setAppIcon(ImageView imgView, String url) {
        Bitmap image = ImageCache.getImage(url);
        if (image == null) {
            new AdcImageDownloadTask(imgView).execute(url);
        } else {
            imgView.setImageBitmap(image);
        }
    }

    public static void setConfig(AdcConfig config) {
        AdcUtils.setConfig(config);
    }

    public static void setPointReceiveListener(Object listener) {
        instance.pointReceiveObject = listener;
    }
}
