/*
 * Shared constants for the SDK: preference file names, key names, request URLs and templates,
 * timeouts and defaults. AdcController implements this interface, so it reads them without
 * qualification.
 */
package net.talterel.sdk;

import net.talterel.sdk.util.AdcLog;

public interface AdcConstants {
    public static final String CONVERSION_PREFERRENCES_FILE_NAME = "__TALTEREL_CONVERSION_DATA__";
    public static final int CONVERSION_REQUEST_TIMEOUT_SECONDS = 30;
    public static final String FILE_RANDOM_DEVICE_ID = "__TALTEREL_RANDOM_DEVICE_ID__";
    public static final String LOG_TAG = "ADCROPSSDK";
    public static final String META_SITE_ID = "ADC_MEDIA_SITE_ID";
    public static final String META_SITE_KEY = "ADC_MEDIA_SITE_KEY";
    /**
     * Template whose {0} to {3} placeholders are filled in where it is used; its version segment
     * repeats SDK_VERSION_STRING, so both must change together.
     */
    public static final String SDK_USER_AGENT = "8CHK.A/Android/2.1.0/{0}/{1}/{2}/{3}/";
    public static final String SDK_VERSION_STRING = "2.1.0";
    public static final String URL_CONVERSION = "https://t.talterel.net/ad/p/cv";
    /**
     * Placeholders {0}, {1} and {2} take the language, page number and item count named by their
     * query keys.
     */
    public static final String URL_DELIVER = "http://t.adcrops.net/ad/p/txt?_loc=1&_lang={0}&_page={1}&_count={2}";
    public static final String WINDOW_TITLE_BAR_TYPE = "ADC_TITLE_BAR_TYPE";
    /**
     * Fixed when the interface is initialised; AdcController compares it with the DEBUG level to
     * decide whether to dump stored conversion records.
     */
    public static final int ADC_LOG_LEVEL = AdcLog.LOG_LEVEL.ERROR.level();
    public static final String USE_POINT_DISPLAY_ITEM = "ADC_USE_POINT_DISPLAY_ITEM";
    public static final String USE_INSTALLED_LIST_ITEM = "ADC_USE_INSTALLED_LIST_ITEM";
    public static final String INSTALLED_LIST_ITEM_URL = "ADC_INSTALLED_LIST_ITEM_URL";
    public static final String USE_APP_UNIQUE_ID = "ADC_USE_APP_UNIQUE_ID";
    public static final String LIST_COUNT = "ADC_LIST_COUNT";
    public static final String CONVERSION_TIMER_INTERVAL = "ADC_CONVERSION_TIMER_INTERVAL";
    /**
     * The timeout constants here are in seconds, as their names state.
     */
    public static final int IMPRESSION_REQUEST_TIMEOUT_SECONDS = 3;
    public static final int REQUEST_TIMEOUT_SECONDS = 10;
    public static final int DEFAULT_CONVERSION_TIMER_INTERVAL = 60;
    public static final int DEFAULT_LIST_COUNT = 5;
    public static final boolean RESET_CONVERSION_PREFERRENCES = false;
    public static final int PAID_APP_INSTALL_COMPLETED_MINUTE = 15;
}
