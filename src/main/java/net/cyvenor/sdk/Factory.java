/*
 * Static entry point of the SDK. initialize checks manifest permissions, stores the caller's
 * activity, receiver, IDs and secret, loads settings through SettingsLoader, then runs either
 * device-environment checks (production mode) or a version check (test mode), reads telephony
 * identifiers, sets the initialized flag and starts JsonReports. getIntent, checkInvitation,
 * resetHistoryStatus, sendDownloadTap and runInstallReport throw UninitializedException until that
 * flag is set. A single lock object serializes initialize with most of those operations. The
 * stored activity is shared state used for preferences, toasts, system services and package
 * queries.
 */
package net.cyvenor.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.cyvenor.util.DeviceInfoException;
import net.cyvenor.util.ServerConnectionException;
import net.cyvenor.util.ServerMaintenanceException;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FactoryはSDKの初期化や各種処理をまとめたクラスです.
 *
 */
@SuppressLint({ "WorldWriteableFiles", "WorldWriteableFiles", "WorldReadableFiles" })
public final class Factory {

    /**
     * 呼び出し元Activity
     */
    protected static Activity activity = null;

    /**
     * ロックオブジェクト.
     */
    private static Object lock = new Object();

    /**
     * ユーザーが設定したレシーバー.
     */
    private static Receiver receiver = null;

    /**
     * ユーザーが設定したクライアントID.
     */
    private static String clientId = null;

    /**
     * ユーザーが設定したAppID.
     */
    private static String appId = null;

    /**
     * 加入者情報(IMSI).
     */
    private static String subscriberId = null;

    /**
     * 端末情報(IMEI).
     */
    private static String deviceId = null;

    /**
     * 端末情報(ANDROIDID).
     */
    private static String androidId = null;

    /**
     * 通信事業者情報(MCC/MNC).
     */
    private static String networkOperator = null;

    /**
     * 通信事業者情報(オペレータ名).
     */
    private static String networkOperatorName = null;

    /**
     * SIM情報(MCC/MNC).
     */
    private static String simOperator = null;

    /**
     * SIM情報(オペレータ名).
     */
    private static String simOperatorName = null;

    /**
     * Secretキー.
     */
    private static String secret;

    /**
     * 初期化完了フラグ.
     */
    private static boolean initialized = false;

    /**
     * Offer獲得用所内メソッド.
     *
     * @param aid 媒体ID
     * @param campaign ObjectID
     * @return Offerインスタンス
     * @throws Exception Exception
     * @throws ServerMaintenanceException ServerMaintenanceException
     */
    protected static OfferBuilder getCampaign(final String aid, final String campaign)
            throws Exception, ServerMaintenanceException {

        // Assigned exactly once, after the fetch succeeds.
        final OfferBuilder ret;

        final UrlBuilder urlBuilder = new UrlBuilder();
        // The endpoint comes from the loaded settings, so settings must have been fetched by
        // initialize beforehand.
        final String url = SettingsLoader.getUrl(Const.DETAIL_VIEW_KEY);
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair(Const.AID_KEY, aid));
        nameValuePairs.add(new BasicNameValuePair(Const.CAMPAIGN_KEY, campaign));
        // Sends aid and campaign as request parameters; a body that is not JSON makes the
        // JSONObject constructor below throw JSONException to the caller.
        final String res = urlBuilder.fetch(url, nameValuePairs, true, true);
        // Logs the raw response body.
        Logger.log("Factory.getCampaign() : " + res);
        ret = new OfferBuilder();
        ret.setAid(aid);
        ret.setCampaign(campaign);
        ret.setJson(new JSONObject(res));

        return ret;
    }

    /**
     * 履歴ステータスをリセットします.
     * @throws UninitializedException 以前にinitializeが実行されていない場合発生
     * @throws Exception 例外発生時
     */
    protected static void resetHistoryStatus() throws UninitializedException, Exception {
        // Checking the flag and resetting the history under the lock keeps the reset from
        // interleaving with initialize or the other guarded calls.
        synchronized (lock) {
            if (!initialized) {
                throw new UninitializedException(
                        "Call Factory.initialize(Activity activity, Receiver receiver,"
                                + " String clientId, String appId, String secret, int mode) before resetHistoryStatusAll!");
            }
            JsonReports.resetHistory();
        }
    }

    /**
     * 不正環境のチェックを行います.
     * @param activity Activity
     * @throws DeviceInfoException 不正環境の場合発生
     */
    private static void verifyEnvironment(final Activity activity) throws DeviceInfoException {
        // The checks run in this fixed order, and the first match throws, so the remaining checks
        // are skipped.
        checkRunningProcesses(activity);
        checkExecutables(activity);
        checkFiles(activity);
        checkPackages(activity);
    }

    /**
     * 画面から呼ばれる環境チェック: (プロダクションモードでは) 不正環境でないか.
     * 不正環境ならトーストを表示し、オファーウォール・ステータス画面を閉じます.
     * @param activity Activity
     * @return 続行してよいか
     */
    protected static boolean checkEnvironment(final Activity activity) {
        try {
            // In test mode the checks are skipped entirely and the method returns true.
            if (!Const.isTestMode()) {
                verifyEnvironment(activity);
            }
            return true;
        } catch (DeviceInfoException e) {
            // The toast shows the settings-provided device-info message carried by the exception.
            showToast(e.getMessage());
            // Only the offer-wall and status screens close themselves; any other activity stays
            // open and the caller just gets false.
            if (activity instanceof WallActivity || activity instanceof StatusActivity) {
                activity.finish();
            }
            return false;
        }
    }

    /**
     * ネットワークに接続されているかを調べます.
     * @param context コンテキスト
     * @return 接続されているか
     */
    protected static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which counts the same as a
        // disconnected network.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        boolean retVal = true;
        if (info == null || !info.isConnected()) {

            /*
             * アラートでインターネットに接続されていない可能性がある旨を表示.
             */
            showToast(SettingsLoader.getString(Const.NO_NETWORK_ERROR_KEY));
            // Only the offer-wall and status screens are finished; the cast holds because both
            // checked types are Activity subclasses.
            if (context instanceof WallActivity || context instanceof StatusActivity) {
                ((Activity) context).finish();
            }
            retVal = false;
        }
        return retVal;
    }

    /**
     * 指定パッケージのアプリがインストールされているかどうかを判定します.
     *
     * @param packageName パッケージ名
     * @return インストール済みの場合はtrue
     */
    protected static boolean isPackageInstalled(final String packageName) {

        boolean ret = false;

        // Before initialize, no activity is stored, so the method returns false without querying
        // the package manager.
        if (initialized) {

            final PackageManager pm = activity.getPackageManager();

            try {
                // A missing package throws NameNotFoundException, which leaves ret false.
                pm.getApplicationInfo(packageName, 0);
                ret = true;
            } catch (PackageManager.NameNotFoundException e) {

            }
        }

        return ret;
    }

    /**
     * ダウンロードタップ履歴を送ります.
     * @param offer Offerクラス
     * @param cuid cuid
     * @param scn scn
     * @return 成功or失敗
     * @throws UninitializedException 以前にinitializeが実行されていない場合発生
     */
    protected static final boolean sendDownloadTap(final OfferBuilder offer, final String cuid, final String scn)
            throws UninitializedException {

        boolean ret = false;

        // Unlike the other guarded operations, this flag check and the report run without taking
        // the lock.
        if (!initialized) {
            throw new UninitializedException(
                    "Call Factory.initialize(Activity activity, Receiver receiver,"
                    + " String clientId, String appId, String secret, int mode) before sendDownloadTap!");
        }

        // 情報の送信.
        try {
            // Any exception from the report is caught here, so the caller sees false plus a toast
            // instead of an exception.
            JsonReports.reportTap(offer, cuid, scn);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            // 例外発生の場合 メッセージを組立てて表示
            String message = e.getClass().toString();
            if (e instanceof ConnectTimeoutException) {
                message = SettingsLoader.getString(Const.NO_NETWORK_ERROR_KEY);
            } else if (e instanceof JSONException) {
                message = SettingsLoader.getString(Const.SERVER_CONNECTION_ERROR_KEY);
            }
            showToast(message);
        }
        return ret;
    }

    /**
     * レシーバーを返します.
     * @return レシーバー
     */
    protected static Receiver getReceiver() {
        return receiver;
    }

    /**
     * 実行中プロセスのチェックを行います.
     * @param activity Activity
     * @throws DeviceInfoException 不正環境の場合発生
     */
    private static void checkRunningProcesses(final Activity activity) throws DeviceInfoException {
        final List<String> processes = SettingsLoader.getProcessList();
        // A null or empty list from the settings disables this check.
        if (processes == null || processes.isEmpty()) {
            return;
        }
        final ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Running services are checked first, then app processes. Each list entry is compiled as a
        // regex and matched with find(), so a pattern matches anywhere in a process name; for
        // example, "foo" matches "com.foo.bar".
        for (final ActivityManager.RunningServiceInfo serviceInfo : am.getRunningServices(Integer.MAX_VALUE)) {
            for (final String process : processes) {
                if (Pattern.compile(process).matcher(serviceInfo.process).find()) {
                    throw new DeviceInfoException(SettingsLoader.getString(Const.DEVICE_INFO_ERROR_KEY));
                }
            }
        }
        // Same regex test, applied to the names of the running app processes.
        for (final ActivityManager.RunningAppProcessInfo appProcessInfo : am.getRunningAppProcesses()) {
            for (final String process : processes) {
                if (Pattern.compile(process).matcher(appProcessInfo.processName).find()) {
                    throw new DeviceInfoException(SettingsLoader.getString(Const.DEVICE_INFO_ERROR_KEY));
                }
            }
        }
    }

    /**
     * 端末のパーミッション設定がSDKを動作させるのに不正でないを確認します.
     * @param context コンテキスト
     * @throws InvalidSettingException 設定不正の場合発生
     */
    private static final void checkPermissions(final Context context) throws InvalidSettingException {
        // Permissions are checked in a fixed order, and the first denied one throws an exception
        // naming it, so only one missing permission is reported per call.
        final PackageManager pm = context.getPackageManager();
        if (pm.checkPermission(Manifest.permission.INTERNET, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
            throw new InvalidSettingException(Manifest.permission.INTERNET + " is needed in AndroidManifest.xml");
        }
        if (pm.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
            throw new InvalidSettingException(Manifest.permission.READ_PHONE_STATE + " is needed in AndroidManifest.xml");
        }
        if (pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
            throw new InvalidSettingException(Manifest.permission.ACCESS_NETWORK_STATE + " is needed in AndroidManifest.xml");
        }
        if (pm.checkPermission(Manifest.permission.ACCESS_WIFI_STATE, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
            throw new InvalidSettingException(Manifest.permission.ACCESS_WIFI_STATE + " is needed in AndroidManifest.xml");
        }
    }

    /**
     * トーストを表示します.
     * @param message 表示メッセージ
     */
    private static final void showToast(final String message) {
        // Without a stored activity, the toast is dropped silently. runOnUiThread lets background
        // callers, such as the reporting paths, post it to the UI thread.
        if (Factory.activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Toast toast = Toast.makeText(Factory.activity, message, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    }

    /**
     * ClientIDを取得します.
     * @return クライアントID
     */
    protected static String getClientId() {
        // This getter and the other identifier getters return "" instead of null, so callers can
        // concatenate or send the values without null checks.
        return clientId == null ? "" : clientId;
    }

    /**
     * PATH上の実行ファイルのチェックを行います.
     * @param activity Activity
     * @throws DeviceInfoException 不正環境の場合発生
     */
    private static void checkExecutables(final Activity activity) throws DeviceInfoException {
        final List<String> executables = SettingsLoader.getExecutableList();
        // The PATH directories are split on ':' and each is joined with the executable name. For
        // example, with PATH "/system/bin:/system/xbin" and entry "x", the files /system/bin/x and
        // /system/xbin/x are tested.
        final String pathEnv = System.getenv("PATH");
        if (pathEnv != null) {
            for (final String executable : executables) {
                for (final String path : pathEnv.split(":")) {
                    if (new File(path + "/" + executable).exists()) {
                        throw new DeviceInfoException(SettingsLoader.getString(Const.DEVICE_INFO_ERROR_KEY));
                    }
                }
            }
        }
    }

    /**
     * 紹介登録をするか確認を行います.
     * @throws UninitializedException 未初期化の場合に発生
     * @throws ServerConnectionException ネットワーク接続エラーが発生した場合に発生
     * @throws DeviceInfoException 不正環境の場合発生
     */
    public static final void checkInvitation() throws UninitializedException, ServerConnectionException, DeviceInfoException {
        // The lock serializes this with initialize and the other guarded operations; with no
        // connected network, the method does nothing.
        synchronized (lock) {
            if (!initialized) {
                throw new UninitializedException("Call Factory.initialize(Activity activity, Receiver receiver,"
                        + " String clientId, String appId, String secret, int mode) before !");
            }
            final ConnectivityManager connectivity = (ConnectivityManager) Factory.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (!(info == null || !info.isConnected())) {
                final SharedPreferences settings = Factory.activity.getSharedPreferences(Const.PREFERENCE_NAME,
                        Context.MODE_PRIVATE);
                // The flag is stored per app ID under "CYVENOR" + appId and compared ignoring
                // case. Once "installed" is written, later calls never open the tracking URL
                // again.
                final String installedFlag = settings.getString("CYVENOR" + getAppId(), "");
                if (!installedFlag.equalsIgnoreCase("installed")) {
                    final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair(Const.AID_KEY, getAppId()));
                    final UrlBuilder urlBuilder = new UrlBuilder();
                    final String url = SettingsLoader.getUrl(Const.ADVERT_TRACK_KEY);
                    // The tracking URL from settings carries the app ID as aid and is opened with
                    // ACTION_VIEW, so the system chooses the app that handles it.
                    final Uri uri = Uri.parse(urlBuilder.buildUrl(url, nameValuePairs, true, false));
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    Factory.activity.startActivity(intent);
                    // The flag is written only after startActivity returns; if starting the
                    // activity throws, nothing is stored and a later call tries again.
                    final SharedPreferences.Editor editor = settings.edit();
                    editor.putString("CYVENOR" + getAppId(), "installed");
                    // commit writes synchronously, so the flag is on disk before the lock is
                    // released.
                    editor.commit();
                }
            }
        }
    }

    /**
     * AppIDを取得します.
     * @return AppID
     */
    protected static String getAppId() {
        return appId == null ? "" : appId;
    }

    /**
     * ファイルのチェックを行います.
     * @param activity Activity
     * @throws DeviceInfoException 不正環境の場合発生
     */
    private static void checkFiles(final Activity activity) throws DeviceInfoException {
        final List<String> files = SettingsLoader.getFileList();
        // Each entry is tested as a path with File.exists(); the first existing path throws.
        for (final String file : files) {
            if (new File(file).exists()) {
                throw new DeviceInfoException(SettingsLoader.getString(Const.DEVICE_INFO_ERROR_KEY));
            }
        }
    }

    /**
     * Secretを取得します.
     * @return Secret
     */
    protected static String getSecret() {
        return secret == null ? "" : secret;
    }

    /**
     * パッケージのチェックを行います.
     * @param activity Activity
     * @throws DeviceInfoException 不正環境の場合発生
     */
    private static void checkPackages(final Activity activity) throws DeviceInfoException {
        final List<String> packages = SettingsLoader.getPackageNameList();
        final PackageManager pm = activity.getPackageManager();
        // The logic is inverted here: a package that is found throws DeviceInfoException, which is
        // not caught by the NameNotFoundException handler, while a missing package is ignored.
        for (final String packageName : packages) {
            try {
                pm.getApplicationInfo(packageName, 0);
                throw new DeviceInfoException(SettingsLoader.getString(Const.DEVICE_INFO_ERROR_KEY));
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
    }

    /**
     * DeviceIDを取得します.
     * @return DeviceID
     */
    protected static String getDeviceId() {
        return deviceId == null ? "" : deviceId;
    }

    /**
     * 加入者情報を取得します.
     * @return 加入者情報
     */
    protected static String getSubscriberId() {
        return subscriberId == null ? "" : subscriberId;
    }

    /**
     * オファーウォール呼び出し用Intentを返します.
     *
     * @param context コンテキスト
     * @param cuid cuid
     * @param scn scn
     * @return Intent(WallActivity)
     * @throws UninitializedException 未初期化の場合に発生
     */
    public static Intent getIntent(final Context context, final String cuid, final String scn) throws UninitializedException {
        // The returned Intent targets WallActivity and carries cuid and scn as extras under the
        // argument keys from Const.
        synchronized (lock) {
            if (!initialized) {
                throw new UninitializedException("Call Factory.initialize(Activity activity, Receiver receiver,"
                        + " String clientId, String appId, String secret, int mode) before !");
            }
            final Intent ret = new Intent(context, WallActivity.class);
            ret.putExtra(Const.CUID_ARG_KEY, cuid);
            ret.putExtra(Const.SCN_ARG_KEY, scn);
            return ret;
        }
    }

    /**
     * Android IDを取得します.
     * @return Android ID
     */
    protected static String getAndroidId() {
        return androidId == null ? "" : androidId;
    }

    /**
     * 通信事業者情報を取得します.
     * @return 通信事業者情報
     */
    protected static String getNetworkOperator() {
        return networkOperator == null ? "" : networkOperator;
    }

    /**
     * SDKに必要な情報の初期化セットアップを行います.
     *
     * @param activity the activity
     * @param receiver the receiver
     * @param clientId the client id
     * @param appId the app id
     * @param secret the secret
     * @param mode the mode
     * @throws InvalidSettingException 不正設定の場合に発生
     * @throws ServerConnectionException 設定読み込み時にネットワークエラーが発生した場合に発生
     * @throws DeviceInfoException 不正環境の場合発生
     */
    public static final void initialize(final Activity activity, final Receiver receiver,
            final String clientId, final String appId, final String secret, final int mode)
            throws InvalidSettingException, ServerConnectionException, DeviceInfoException {

        synchronized (lock) {
            // 権限設定
            checkPermissions(activity);
            // The mode is set before the emulator check because isTestMode reads it. The new mode
            // stays in effect even if a later step throws.
            Const.setMode(mode);

            // エミュレータではテストモードでなければならない
            if (isEmulator() && !Const.isTestMode()) {
                // Only a device whose Build.MODEL is exactly "sdk" counts as an emulator here.
                throw new InvalidSettingException("SDK running in emulator should be in test mode");
            }
            // Activityを保持
            Factory.activity = activity;
            // レシーバーを保持
            Factory.receiver = receiver;
            // クライアントIDとAppIDを保持
            Factory.clientId = clientId;
            // The caller's values are stored before settings are loaded, because later steps
            // depend on Factory.activity: showToast needs it, and Const.getPreferences, used by
            // checkVersionUpdate, reads it too.
            Factory.appId = appId;
            // Secretを保持
            Factory.secret = secret;

            // 設定読み込み
            SettingsLoader.fetchSettings();
            // Production mode runs the environment checks; test mode runs the version check
            // instead, so the update toast appears only in test mode.
            if (!Const.isTestMode()) {
                // 不正環境のチェック
                verifyEnvironment(activity);
            } else {
                // SDKバージョンのアップデートチェック
                checkVersionUpdate();
            }

            // 媒体ユーザーの情報を取得
            final TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            subscriberId = manager.getSubscriberId();
            deviceId = manager.getDeviceId();
            androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            networkOperator = manager.getNetworkOperator();
            networkOperatorName = manager.getNetworkOperatorName();
            simOperator = manager.getSimOperator();
            simOperatorName = manager.getSimOperatorName();

            // 初期化完了フラグ
            Factory.initialized = true;

            // The initialized flag is already set at this point, so if JsonReports.initialize
            // fails, the SDK stays marked initialized while the caller gets an
            // InvalidSettingException carrying the JSON error's message.
            try {
                JsonReports.initialize();
            } catch (JSONException e) {
                throw new InvalidSettingException(e.getMessage());
            }
        }
    }

    /**
     * 通信事業者情報(オペレータ)を取得します.
     * @return 通信事業者情報(オペレータ名)
     */
    protected static String getNetworkOperatorName() {
        return networkOperatorName == null ? "" : networkOperatorName;
    }

    /**
     * SIM情報を取得します.
     * @return SIM情報
     */
    protected static String getSimOperator() {
        return simOperator == null ? "" : simOperator;
    }

    /**
     * SIM情報(オペレータ)を取得します.
     * @return SIM情報(オペレータ名)
     */
    protected static String getSimOperatorName() {
        return simOperatorName == null ? "" : simOperatorName;
    }

    /**
     * オファーウォール呼び出すメソッドです.
     *
     * @param activity アプリアクティビティ
     * @param cuid cuid
     * @param scn scn
     * @throws UninitializedException 未初期化の場合に発生
     */
    public static void launchOfferWall(final Activity activity, final String cuid, final String scn)
            throws UninitializedException {
        // getIntent throws while uninitialized, so in that case nothing is started.
        final Intent intent = getIntent(activity, cuid, scn);
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * 初期化完了フラグ.
     * @return 初期化完了フラグ
     */
    protected static final boolean isInitialized() {
        // Reading under the lock makes a value set by initialize on another thread visible here.
        synchronized (lock) {
            return initialized;
        }
    }

    /**
     * エミュレータかどうかを返す.
     * @return エミュレータか
     */
    private static final boolean isEmulator() {
        return Build.MODEL.equals("sdk");
    }

    /**
     * SDKの最新バージョンを持つかどうかのチェックを行います.
     */
    private static void checkVersionUpdate() {
        final SharedPreferences pref = Const.getPreferences();
        // The stored time defaults to 0, so the first check on a device runs whenever the interval
        // is smaller than the current epoch time.
        final long checkedVersionTime = pref.getLong(Const.CHECKED_VERSION_TIME_KEY, 0);
        final long checkVersionInterval = SettingsLoader.getLongSetting(Const.CHECK_VERSION_INTERVAL_KEY);
        final long currentTime = System.currentTimeMillis();
        // Example: with an interval of 86400000 and a last check at T, the check runs again only
        // once the current time exceeds T + 86400000 ms.
        if (currentTime - checkVersionInterval > checkedVersionTime) {
            final SharedPreferences.Editor editor = pref.edit();
            // The timestamp is saved before the comparison, so a failed or negative comparison
            // still waits a full interval before the next try.
            editor.putLong(Const.CHECKED_VERSION_TIME_KEY, currentTime);
            editor.commit();
            if (isOutdatedVersion()) {
                showToast(SettingsLoader.getString(Const.NEW_VERSION_AVAILABLE_KEY));
            }
        }
    }

    /**
     * アップデートを行うバージョンかをチェックします.
     * @return  アップデートを行うバージョンかどうか
     */
    private static boolean isOutdatedVersion() {
        boolean retVal = false;
        if (SettingsLoader.getLatestVersion() != null) {
            // Versions are compared numerically, one dot-separated segment at a time. For example,
            // latest "2.2.0" against "2.1.2" gives 2 = 2, then 2 > 1, so the result is true.
            // Latest "2.1" against "2.1.2" stops after two equal segments and gives false.
            final String[] latest = SettingsLoader.getLatestVersion().split("\\.");
            final String[] current = Const.SDK_VERSION.split("\\.");
            for (int i = 0; i < current.length && i < latest.length; i++) {
                try {
                    final int latestNum = Integer.parseInt(latest[i]);
                    final int currentNum = Integer.parseInt(current[i]);
                    if (latestNum > currentNum) {
                        retVal = true;
                        break;
                    }
                    if (latestNum < currentNum) {
                        break;
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric segment ends the comparison with the current result, which is
                    // false here, because a true result breaks out of the loop before reaching
                    // this point.
                    return retVal;
                }
            }
        }
        return retVal;
    }

    /**
     * インストールレポートの送信をします.
     *
     * @throws Exception 例外発生時
     */
    public static void runInstallReport() throws Exception {
        // Holding the lock keeps the install report from overlapping initialize or the other
        // guarded operations.
        synchronized (lock) {
            if (!initialized) {
                throw new UninitializedException(
                        "Call Factory.initialize(Activity activity, Receiver receiver,"
                                + " String clientId, String appId, String secret, int mode) before runInstallReport!");
            }
            JsonReports.reportInstall();
        }
    }

    /**
     * 初期化を行い、ネットワーク接続時にアクションを送信します.
     *
     * @param activity the activity
     * @param clientId the client id
     * @param appId the app id
     * @param secret the secret
     * @param mode the mode
     * @throws InvalidSettingException 不正設定の場合に発生
     * @throws ServerConnectionException 設定読み込み時にネットワークエラーが発生した場合に発生
     * @throws DeviceInfoException 不正環境の場合発生
     */
    public static final void sendAction(final Activity activity, final String clientId, final String appId, final String secret,
            final int mode) throws InvalidSettingException, ServerConnectionException, DeviceInfoException {
        synchronized (lock) {
            // Java monitors are reentrant, so initialize can take the same lock again. The SDK is
            // initialized with no receiver.
            initialize(activity, null, clientId, appId, secret, mode);
            final ConnectivityManager connectivity = (ConnectivityManager) Factory.activity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = connectivity.getActiveNetworkInfo();
            // The tracking task is sent only when a network is connected. It runs on its own
            // thread and may keep running after the lock is released.
            if (!(info == null || !info.isConnected())) {
                final TrackingTask trackingTask = new TrackingTask();
                trackingTask.setAction(41);
                new Thread(trackingTask).start();
            }
        }
    }
}
