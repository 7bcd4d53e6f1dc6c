/*
 * Holds fixed strings and numbers for a tracking SDK: endpoint paths, XML setting names, database
 * table and column type names, preference keys, log tags and log-save limits. All fields are
 * instance members except the database file name, which is static, so code needs an instance to
 * read most of them. Path fields read the host through a qualified this, so they are filled at
 * construction in declaration order; each must stay below the field it uses.
 */
package jp.co.galdenex.smac.SmacTracking;

public class SmacConst {
    protected final String SDK_VERSION = "2.1.0";
    protected final String SMAC_PACKAGE_NAME = "jp.co.galdenex.smac";
    //APLOG関連
    protected final int SMAC_APP_LIMIT_SAVE_MAX = 9999;
    /**
     * Save-mode codes 0 and 1; the default save mode at the end of the class is 1.
     */
    protected final int SMAC_APP_SAVE_NON_ADD = 0;
    protected final int SMAC_APP_SAVE_OLD_REWRITE = 1;
    protected final int SMAC_APP_SAVE_SESSION_HOUR = 24;
    protected final int SMAC_APP_COMPRESS_LIMIT = 100;

    //HOST
    protected final String SMAC_HOST = "track.sm-ac.jp";

    //PATH
    protected final String PATH_UUID = SmacConst.this.SMAC_HOST + "/uuid/index.php";
    /**
     * These paths carry no scheme; the HTTP group below adds one.
     */
    protected final String PATH_ACTION_POINT = SmacConst.this.SMAC_HOST + "/info/get_action_point.php";
    protected final String PATH_CPI_TRACKING = SmacConst.this.SMAC_HOST + "/track/index.php";
    protected final String PATH_APP_TRACKING = SmacConst.this.SMAC_HOST + "/track/app.php";
    protected final String PATH_HEARTBEAT = SmacConst.this.SMAC_HOST + "/heartbeat.html";
    //PATH(HTTP)
    protected final String HTTP_PATH_UUID = "http://" + SmacConst.this.PATH_UUID;
    /**
     * Each URL is the scheme prefix plus the matching path field, so a changed path flows into its
     * URL.
     */
    protected final String HTTP_PATH_ACTION_POINT = "http://" + SmacConst.this.PATH_ACTION_POINT;
    protected final String HTTP_PATH_TRACKING = "http://" + SmacConst.this.PATH_CPI_TRACKING;
    protected final String HTTP_PATH_APP_TRACKING = "http://" + SmacConst.this.PATH_APP_TRACKING;
    protected final String HTTP_PATH_HEARTBEAT = "http://" + SmacConst.this.PATH_HEARTBEAT;
    //XML
    protected final String XML_PARAM_NAME_SMAC_SITE_ID = "SMAC_SITE_ID";
    /**
     * Setting names expected in XML configuration, followed by four value-type names.
     */
    protected final String XML_PARAM_NAME_SMAC_APP_SAVE_MAX = "SMAC_APP_SAVE_MAX";
    protected final String XML_PARAM_NAME_SMAC_APP_SAVE_MODE = "SMAC_APP_SAVE_MODE";
    protected final String XML_PARAM_NAME_SMAC_LOG_MODE = "SMAC_LOG_MODE";
    protected final String XML_VALUE_TYPE_STRING = "string";
    protected final String XML_VALUE_TYPE_INT = "int";
    protected final String XML_VALUE_TYPE_BOOL = "boolean";
    protected final String XML_VALUE_TYPE_FLOAT = "float";
    //DBTABLE
    protected final String DB_TABLE_NAME_USER = "USER";
    /**
     * Each main table name has a TMP_ counterpart built from the same base name.
     */
    protected final String DB_TABLE_NAME_INSTALL = "INSTALL";
    protected final String DB_TABLE_NAME_ACTION = "ACTION";
    protected final String DB_TABLE_NAME_TMP_USER = "TMP_USER";
    protected final String DB_TABLE_NAME_TMP_INSTALL = "TMP_INSTALL";
    protected final String DB_TABLE_NAME_TMP_ACTION = "TMP_ACTION";
    protected final String DB_COLMUN_TYPE_TEXT = "TEXT";
    /**
     * INTEGER and INT are kept as separate column type names.
     */
    protected final String DB_COLMUN_TYPE_INTEGER = "INTEGER";
    protected final String DB_COLMUN_TYPE_INT = "INT";
    protected final String DB_VERSION_COLMUN = "DB_VERSION";
    //PREFERENCE
    protected final String PREF_SMAC = "smac_prefs";
    /**
     * Key stored inside the preference file named above.
     */
    protected final String PREF_SMAC_SESSION_ALIVE_FLG = "session_alive_flg";
    //DB名
    protected static final String DB_NAME = "smacTracking.db";

    //ログファイル名
    protected final String LOG_FILE_NAME = "smac.log";

    //ログのTAG
    protected final String LOG_SUCCESS_TAG = "SMAC-SUCCESS_LOG";
    protected final String LOG_TRACE_TAG = "SMAC-TRACE_LOG";
    protected final String LOG_ERROR_TAG = "SMAC-ERROR_LOG";

    //SMAXファイル文字
    protected final String CODE_TAB = "\t";
    protected final String CODE_LF = "\n";

    //ログモード
    protected final boolean SMAC_DEFAULT_LOG_MODE = false;

    //APLOG関連
    protected final int SMAC_APP_DEFAULT_SAVE_MAX = 999;
    /**
     * The default save maximum of 999 lies under the 9999 limit above, and default mode 1 equals
     * the old-rewrite code.
     */
    protected final int SMAC_APP_DEFAULT_MAX_MODE = 1;
}
