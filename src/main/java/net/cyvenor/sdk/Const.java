/*
 * Holds the SDK's shared constants (preference keys, JSON field names for server and settings
 * payloads, JavaScript action names) plus a little static state for the run mode, environment and
 * code. setMode normalizes the mode that isTestMode later reads, and getPreferences relies on
 * Factory.activity having been stored first. getEnv and getCode read their values reflectively
 * from an optional Config class on every call until a lookup fails, after which they keep
 * returning the cached value. When either value changes, the settings expiry date is reset through
 * SettingsLoader.setExpireDate(null), and getSettingsUrl turns the current env into a settings
 * base URL.
 */
package net.cyvenor.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * UseSparseArrays is suppressed for the Integer-keyed URL table near the end of the class.
 */
@SuppressLint({ "UseSparseArrays", "WorldWriteableFiles", "WorldReadableFiles" })
public final class Const {

    /**
     * 現在の動作モード
     */
    private static int currentMode = 0;
    // Starts at 0 (production) and changes only when a reflective read succeeds with a different
    // value; each new read is compared against it to detect an env change.
    private static int currentEnv = 0;
    // Set by any exception in getEnv and never cleared, so after one failed lookup getEnv stops
    // retrying and keeps returning currentEnv for the rest of the process.
    private static boolean envLookupFailed = false;
    // Stays null until Config.getCode returns a non-null value; getCode compares new reads against
    // it ignoring case.
    private static String cachedCode = null;
    // Same one-way flag as envLookupFailed, but for getCode.
    private static boolean codeLookupFailed = false;

    // Returned unchanged by getSecret.
    private static final String SECRET_KEY = "SDK_SECRET_PLACEHOLDER";

    // Returned unchanged by getSecretPrefix.
    private static final String SECRET_KEY_PREFIX = "SDK_SECRET_PREFIX_PLACEHOLDER";

    // The three env values also serve as keys of SETTINGS_URLS_BY_ENV.
    protected static final int ENV_MODE_PRODUCTION = 0;

    protected static final int ENV_MODE_STAGE = 1;

    protected static final int ENV_MODE_DEV = 2;

    // The class is loaded by name at runtime, so the build does not need it; when it is absent,
    // Class.forName throws and each lookup marks itself failed.
    private static final String CONFIG_CLASS_NAME = "net.cyvenor.sdk.Config";

    // Invoked as a static no-argument method through invoke(null); it must return an Integer, or
    // the cast throws and the env lookup is marked failed.
    private static final String CONFIG_GET_ENV_METHOD = "getEnv";

    // Also invoked statically with no arguments; a non-String result makes the cast throw and
    // marks the code lookup failed.
    private static final String CONFIG_GET_CODE_METHOD = "getCode";

    /** SharedPreferences */
    protected static final String TAP_HISTORY_KEY = "cyvenor_tap_history";

    // Name of a preference entry.
    protected static final String TAP_ERRORS_KEY = "cyvenor_tap_errors";

    protected static final String RESULT_ERRORS_KEY = "cyvenor_result_errors";

    // Holds a System.currentTimeMillis() value written by Factory.checkVersionUpdate, so version
    // checks are rate-limited across launches.
    protected static final String CHECKED_VERSION_TIME_KEY = "cyvenor_checked_version_time";

    // Name of the token secret entry.
    protected static final String TOKEN_SECRET_KEY = "tokenSecret";

    /** 定数：フォーマット系 */
    protected static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** 設定系 */
    protected static final String TEST_MODE_KEY = "cyvenorTestMode";

    // Name of the user identifier entry.
    protected static final String USER_IDENTIFIER_KEY = "userIdentifier";

    // Key name for the mode.
    protected static final String MODE_KEY = "mode";

    // Key name for the env.
    protected static final String ENV_KEY = "env";

    /** SDK VERSION */
    public static final String SDK_VERSION = "2.1.2";

    /** SDKの動作モード : プロダクションモード. */
    public static final int SDK_MODE_PRODUCTION = 0;
    /** SDKの動作モード : テストモード. */
    public static final int SDK_MODE_TEST = 1;

    // Request parameter names; Factory.getCampaign sends AID_KEY and CAMPAIGN_KEY.
    protected static final String AID_KEY = "aid";

    protected static final String CAMPAIGN_KEY = "campaign";

    // Factory.getIntent uses CUID_ARG_KEY and SCN_ARG_KEY as the extra names on the offer-wall
    // Intent.
    protected static final String CUID_ARG_KEY = "cuid";

    protected static final String SCN_ARG_KEY = "scn";

    /** ServerJson系 */
    protected static final String CUID_KEY = "cuid";

    // Same spelling as SCN_ARG_KEY, kept separate for server JSON.
    protected static final String SCN_KEY = "scn";

    protected static final String SAID_KEY = "said";

    protected static final String LCL_KEY = "lcl";

    protected static final String RESULT_KEY = "result";

    protected static final String MESSAGE_KEY = "message";

    protected static final String OFFER_KEY = "offer";

    protected static final String ORDER_NUMBER_KEY = "orderNumber";

    protected static final String SDK_FLAG_KEY = "sdkFlag";

    /** ConfigSettingJson系 */
    protected static final String EXPIRE_KEY = "expire";

    // Field names used to look up values in the settings payload.
    protected static final String URLS_KEY = "urls";

    // Same value as SETTINGS_ACTION_KEY; separate constants keep the settings field and the
    // JavaScript action apart.
    protected static final String SETTINGS_FIELD_KEY = "settings";

    // Key names for the numeric settings; Factory reads CHECK_VERSION_INTERVAL_KEY through
    // SettingsLoader.getLongSetting.
    protected static final String MIN_EXECUTION_MILLIS_KEY = "minimumExecutionMillisec";

    protected static final String BG_CONFIRMING_SLEEP_KEY = "bgConfirmingSleepMillisec";

    protected static final String WEBVIEW_TIMEOUT_KEY = "webViewTimeOut";

    protected static final String CONNECTION_TIMEOUT_KEY = "connectionTimeOut";

    protected static final String SOCKET_TIMEOUT_KEY = "socketTimeOut";

    protected static final String TRACK_NO_CONNECT_SLEEP_BASE_KEY = "trackNoConnectSleepBase";

    protected static final String ASYNCTASK_NETWORK_TIMEOUT_KEY = "asynctaskAccessNetworkTimeOut";

    protected static final String TRACK_NO_CONNECT_SLEEP_MULT_KEY = "trackNoConnectSleepMult";

    protected static final String TRACK_EXCEPTION_SLEEP_KEY = "trackExceptionSleep";

    // Read as a millisecond interval by Factory.checkVersionUpdate.
    protected static final String CHECK_VERSION_INTERVAL_KEY = "checkVersionInterval";

    protected static final String MAX_RETRY_PRELOAD_KEY = "maxRetryPreload";

    // Key names for option labels.
    protected static final String OPTION_CONFIRM_KEY = "optionConfirm";
    protected static final String OPTION_REFRESH_KEY = "optionRefresh";
    protected static final String OPTION_PREVIOUS_KEY = "optionPrevious";
    protected static final String OPTION_FINISH_KEY = "optionFinish";
    protected static final String TIMEOUT_KEY = "timeOut";

    protected static final String WAITING_MESSAGE_KEY = "waitingMessage";

    // The settings string under this key is the message carried by every DeviceInfoException that
    // Factory's environment checks throw.
    protected static final String DEVICE_INFO_ERROR_KEY = "deviceInfoError";

    // Factory shows this string as a toast when no network is connected or a tap report times out.
    protected static final String NO_NETWORK_ERROR_KEY = "noNetworkError";

    protected static final String SERVER_CONNECTION_ERROR_KEY = "serverConnectionError";

    protected static final String LOADING_MESSAGE_KEY = "loadingMessage";

    protected static final String WEBVIEW_ERROR_TIMEOUT_KEY = "webviewErrorTimeOut";
    protected static final String WEBVIEW_ERROR_MAINTENANCE_KEY = "webviewErrorMaintenance";

    // Toast text shown when Factory.isOutdatedVersion reports a newer SDK.
    protected static final String NEW_VERSION_AVAILABLE_KEY = "newVersionAvailable";

    protected static final String OFFERS_KEY = "offers";

    // Snake_case spelling; PACKAGE_NAME_JSON_KEY holds the camelCase form of the same field.
    protected static final String PACKAGE_NAME_KEY = "package_name";

    protected static final String URL_KEY = "url";

    protected static final String URL_APPLICATION_KEY = "urlApplication";

    protected static final String CLOSE_BUTTON_URL_KEY = "close_button_url";

    // CamelCase spelling of the field named by CLOSE_BUTTON_URL_KEY.
    protected static final String URL_CLOSE_BUTTON_KEY = "urlCloseButton";

    protected static final String STRINGS_KEY = "strings";

    protected static final String OK_LABEL = "OK";

    protected static final String CHECKLIST_KEY = "checklist";

    // The lists under these four keys drive Factory's process, executable, file and package
    // checks.
    protected static final String PROCESSES_KEY = "processes";

    protected static final String EXECUTABLES_KEY = "executables";

    protected static final String FILES_KEY = "files";

    protected static final String PACKAGE_NAMES_KEY = "packageNames";

    /** CyvenorJS */
    protected static final String LIST_VIEW_KEY = "listView";

    // Factory.getCampaign fetches offer details from the URL stored under this key;
    // ADVERT_TRACK_KEY gives the URL that checkInvitation opens.
    protected static final String DETAIL_VIEW_KEY = "detailView";

    protected static final String REPORT_TAP_KEY = "reportTap";

    protected static final String REPORT_INSTALL_KEY = "reportInstall";

    // Public, unlike most keys here.
    public static final String JSC_OBJECT_NAME = "CyvenorJs";

    protected static final String REPORT_ERROR_KEY = "reportError";

    protected static final String VIEW_STATUS_KEY = "viewStatus";

    protected static final String GET_REWARD_KEY = "getReward";

    // Name of the settings action.
    protected static final String SETTINGS_ACTION_KEY = "settings";

    protected static final String FEATURED_APP_KEY = "featuredApp";

    protected static final String ADVERT_TRACK_KEY = "advertTrack";

    protected static final String ADVERT_REPORT_INSTALL_KEY = "advertReportInstall";

    protected static final String SEND_NOTIFY_TIME_LIMIT_KEY = "sendNotifyTimeLimit";

    protected static final String LATEST_VERSION_KEY = "latestVersion";

    // CamelCase spelling of PACKAGE_NAME_KEY.
    protected static final String PACKAGE_NAME_JSON_KEY = "packageName";

    protected static final String TOKEN_KEY = "token";

    /** Preferencesファイルのキー */
    protected static final String PREFERENCE_NAME = "CYVENOR_2_SDK_PREFERENCE";

    /**
     * マルチ環境時のURL設定
     */
    private static final Map<Integer, String> SETTINGS_URLS_BY_ENV = new HashMap<Integer, String>() {
        /** Generated Serial Version UID */
        static final long serialVersionUID = 1L;
        {
            // Each env value maps to its own settings host. The map is filled once, in the
            // instance initializer of an anonymous HashMap subclass, and the class only reads it
            // after that.
            put(ENV_MODE_PRODUCTION, "https://apis-settings.sdk.example/");
            put(ENV_MODE_STAGE, "https://stage-apis-settings.sdk.example/");
            put(ENV_MODE_DEV, "https://dev-apis-settings.sdk.example/");
        }
    };

    /**
     * 現在の動作モードを取得します.
     *
     * @return the mode
     */
    protected static int getMode() {
        return currentMode;
    }

    /**
     * 動作モードをセットします.
     *
     * @param newMode the mode to set
     */
    protected static void setMode(final int newMode) {
        // Any value other than 0 or 1 falls back to production; for example, setMode(5) leaves
        // currentMode at 0. Because of this, currentMode only ever holds 0 or 1.
        if (newMode == SDK_MODE_PRODUCTION) {
            currentMode = SDK_MODE_PRODUCTION;
        } else if (SDK_MODE_TEST == newMode) {
            currentMode = SDK_MODE_TEST;
        } else {
            currentMode = SDK_MODE_PRODUCTION;
        }
    }

    /**
     * 現在の動作モードがテストモードかどうかを返します.
     *
     * @return 現在の動作モードがテストモードか、プロダクションモードか
     */
    protected static boolean isTestMode() {
        final boolean retVal;
        // setMode keeps currentMode at 0 or 1, so only the two named cases are reached.
        switch (currentMode) {
        case SDK_MODE_PRODUCTION:
            retVal = false;
            break;
        case SDK_MODE_TEST:
            retVal = true;
            break;
        default:
            assert false : "unreachable";
            retVal = false;
        }
        return retVal;
    }

    /**
     * アプリ内Preference取得
     * @return Preference
     */
    protected static SharedPreferences getPreferences() {
        // Precondition: Factory.initialize must already have stored Factory.activity, because this
        // reads that static field.
        return Factory.activity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * SECRET キー.
     * @return secret
     */
    protected static final String getSecret() {
        return SECRET_KEY;
    }

    /**
     * SECRET KEY PREFIX.
     * @return secret prefix
     */
    protected static final String getSecretPrefix() {
        return SECRET_KEY_PREFIX;
    }

    /**
     * ENV.
     * @return ENV
     */
    protected static int getEnv() {
        // Each call retries the reflective read until a lookup first fails, so a Config value that
        // changes at runtime is picked up on the next call.
        if (!envLookupFailed) {
            try {
                final Class<?> configClass = Class.forName(CONFIG_CLASS_NAME);
                final Method getConfig = configClass.getMethod(CONFIG_GET_ENV_METHOD);
                final Integer readEnv = (Integer)getConfig.invoke(null);
                // Example: Config returns 2 while currentEnv is 0. currentEnv becomes 2 and the
                // settings expiry date is reset to null. A repeated read of 2 changes nothing.
                if (currentEnv != readEnv) {
                    currentEnv = readEnv;
                    SettingsLoader.setExpireDate(null);
                }
            } catch (RuntimeException re) {
                // No setting overwritten
                envLookupFailed = true;
            } catch (Exception e) {
                // Any checked reflection failure (missing class or method, access or invocation
                // error) also ends further lookups.
                envLookupFailed = true;
            }
        }
        return currentEnv;
    }

    /**
     * CODE.
     * @return CODE
     */
    protected static String getCode() {
        if (!codeLookupFailed) {
            try {
                final Class<?> configClass = Class.forName(CONFIG_CLASS_NAME);
                final Method getConfig = configClass.getMethod(CONFIG_GET_CODE_METHOD);
                final String readCode = (String)getConfig.invoke(null);
                // The clauses cover null to non-null, non-null to null, and changed text. For
                // example, with "abc" cached, a read of "ABC" counts as unchanged, so the expiry
                // is kept and cachedCode stays "abc".
                if ((null == readCode && null != cachedCode)
                        || (null != readCode && null == cachedCode)
                        || (null != readCode && !readCode.equalsIgnoreCase(cachedCode))) {
                    // The expiry is reset first, and then the new code is cached, including null
                    // when Config now returns null.
                    SettingsLoader.setExpireDate(null);
                    cachedCode = readCode;
                }
            } catch (RuntimeException re) {
                // No setting overwritten
                codeLookupFailed = true;
            } catch (Exception e) {
                codeLookupFailed = true;
            }
        }
        return cachedCode;
    }

    /**
     * SETTINGS URL.
     * @return SETTINGS URL
     */
    protected static final String getSettingsUrl() {
        // This may run the reflective env lookup and clear the settings expiry. It returns null
        // for an env outside 0 to 2.
        // The system property cyvenor.settingsUrl, where set, points the SDK at another settings server.
        final String url = SETTINGS_URLS_BY_ENV.get(getEnv());
        // The system property wins whenever it is set; otherwise the env-mapped URL, possibly
        // null, is returned.
        return System.getProperty("cyvenor.settingsUrl", url);
    }
}
