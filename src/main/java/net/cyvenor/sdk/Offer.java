/*
 * Tracks one reward offer through a server-reported lifecycle and saves it as JSON through
 * toJson() and loadFromJson(). Callers step an offer through tap(), notifyInstall(),
 * confirmInstall() and retrieveReward(). Each call checks the status field first and only sends a
 * request, using UrlBuilder and URLs from SettingsLoader, when the offer is at the expected stage;
 * an accepted reply advances status. Timeout exceptions are rethrown, while other failures clear
 * canRetry, so that a later checkStatus() pushes waitTime back by an exponential delay that
 * isSendOfferStatus() honours. An install history in SharedPreferences, guarded by LOCK, lets
 * later offers for an already rewarded app become STATUS_ERROR_INSTALLED_DUPLICATED outside test
 * mode.
 */
package net.cyvenor.sdk;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import net.cyvenor.util.DeviceInfoException;
import net.cyvenor.util.ServerConnectionException;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * オファー情報を扱うクラス。
 *
 * 特定のオファーについて、メディアサーバへの通知処理を行う。
 * タップの通知（doTap）、インストールの通知（doNotify）、
 * 報酬の確認（doConfirm）、Receiverへの報酬付与（doRetrieve）。
 *
 * 各メソッドはステータス「status」を参照し、前提を満たさない場合にはリクエストを行わない。
 */
@SuppressLint({"WorldWriteableFiles", "WorldReadableFiles","WorldWriteableFiles"})
public class Offer implements Comparable<Offer> {

	// Log tag shared by the log lines of this class, passed to Logger.log.
	protected static final String NOTIFY_TAG = "_Notify";
	
	/**
	 * ステータス；この時点でのオファーはまだTapReportに成功していない状態
	 */
	public static final int STATUS_BEFORE_LOGGING = 0;
	/**
	 * ステータス；この時点でのオファーは、TapReportに成功し、まだインストールされていない状態
	 */
	public static final int STATUS_BEFORE_INSTALLING = 11;
	/**
	 * ステータス；この時点でのオファーは、InstallReportに失敗し、まだインストールが通知されていない状態
	 */
	public static final int STATUS_BEFORE_INSTALLING_RETRY = 12;
	/**
	 * ステータス；この時点でのオファーは、InstallReportに成功しているものの、ConfirmReportがまだ行われていない状態
	 */
	public static final int STATUS_BEFORE_CONFIRMATION_ON_DEVICE = 21;
	/**
	 * ステータス；この時点でのオファーは、広告主の承認待ちの状態
	 */
	public static final int STATUS_BEFORE_APROVAL_BY_ADVERTISER = 22;
	/**
	 * ステータス；この時点でのオファーは、Receiverのretrieve呼び出し前の状態
	 */
	public static final int STATUS_BEFORE_RETRIEVE = 31;
	/**
	 * ステータス；この時点でのオファーは、Receiverのretrieve呼び出し時に、例外が発生した状態
	 */
	public static final int STATUS_BEFORE_RETRIEVE_WITH_EXCEPTION = 32;
	/**
	 * ステータス；この時点でのオファーは、全ての処理を終えた状態、かつ正常な状態
	 */
	public static final int STATUS_ALL_PASSED = 101;
	
	/**
	 * ステータス；このオファーのアプリが、他のアプリ経由でインストールされたことを示す
	 */
	public static final int STATUS_ERROR_INSTALLED_BY_ANOTHER_APP = 201;

	/**
	 * ステータス；このオファーのアプリが、既にインストール済み（重複）であることを示す
	 */
	public static final int STATUS_ERROR_INSTALLED_DUPLICATED = 202;
	
	// 以下、メディアサーバからのレスポンスのステータスコード定数
	// このオファーのステータスとは別のものである
	/**
	 * メディアサーバからのレスポンスコード（エラー）
	 * このメディアでインストール済みの場合に返ってくる。
	 */
	public static final String STATUS_CODE_INSTALLED_IN_THIS_MEDIA = "e012-01-006";
	/**
	 * メディアサーバからのレスポンスコード（エラー）
	 * 他のアプリ経由でインストール済みの場合に返ってくる。
	 */
	public static final String STATUS_CODE_ERROR_INSTALLED_BY_ANOTHER_APP = "e012-01-007";

	public static final int NOCHANGE_STATUS_WAIT_COUNT = 3;
	
	/**
	 * このオファーがリトライされる際の初期待ち時間（分）
	 */
	public static final long NOCHANGE_STATUS_WAIT_MINITUS = 2;

	/**
	 * インストール履歴の読み書き用ロック
	 */
	private static Object LOCK = new Object();
	
	// SharedPreferences key for the install history string, stored as appId:campaignId:millis
	// entries, each followed by a comma, newest first.
	protected static final String INSTALLED_APP_LIST_KEY = "installed_app_list";
	
	private String appId;
	private String campaignId;
	private String appName;
	private String packageName;
	// Absolute time in epoch milliseconds before which isSendOfferStatus() returns false. A value
	// of 0 means the offer can be sent at once, and checkStatus() sets this after a failed
	// exchange.
	private long waitTime;
	// Chooses the server path. tap() sends an offer with 1 straight to advertiser approval, and
	// notifyInstall() sends 0 to on-device confirmation and any other value to advertiser
	// approval.
	private int sdkFlag = -1;
	/**
	 * アプリの価格
	 */
	private String price = "0";
	/**
	 * エンドユーザID
	 */
	private String endUserId = null;
	/**
	 * このオファーが属しているシナリオ名。
	 */
	private String scenario = null;
	/**
	 * 端末上でインストールを最初に確認した時刻。有料アプリの待ち時間の判断に使う。
	 */
	private long installConfirmationTime = 0;
	
	/**
	 * メディアへの報酬
	 */
	private int rewardDeveloper = 0;
	/**
	 * ユーザーへの報酬点数
	 */
	private int rewardEndUser = 0;
	/**
	 * 実行ステータス。JSON形式では「offerStatus」で記録される
	 */
	private int status = 0;
	/**
	 * 前回実行時のレスポンス。エラーコードとして使う。
	 */
	private String lastResponse = "";
	/**
	 * 連続したリトライの回数
	 */
	private int noChangeStatusCount = 0;
	/**
	 * 通信時に例外が発生していなければtrue。falseの場合、次回送信までの待ち時間を延長する
	 */
	private boolean canRetry = true;

	/**
	 * Receiver.retrieveの結果
	 */
	private boolean retrieveResult = false;

	/**
	 * Receiver.finalizeOnErrorの結果
	 */
	private boolean finalizeResult = false;

	/**
	 * オファーの並び順を決めるための番号。
	 */
	private int orderNumber = 0;
	
	/**
	 * オファーリクエストを発生させた、アプリのID。
	 */
	private String sourceAppId = Factory.getAppId();
	
	/**
	 * このオファーが生成された時刻（ミリ秒）。
	 */
	private long createTime;
	
	/** コンストラクタ
	 * 
	 * @param builder
	 * @param endUserId
	 * @param scenario
	 */
	protected Offer(OfferBuilder builder,String endUserId,String scenario){
		
		// Only the fields the builder supplies are copied; rewardDeveloper, waitTime and
		// installConfirmationTime keep their defaults. Status starts at STATUS_BEFORE_LOGGING, and
		// createTime, which isExpired() measures from, is the construction time.
		appId = builder.getAppId();
		campaignId = builder.getCampaignId();
		appName = builder.getAppName();
		this.sdkFlag = builder.getSdkFlag();
		this.packageName = builder.getPackageName();
		this.price = builder.getPrice();
		this.endUserId = endUserId;
		this.rewardEndUser = builder.getRewardEndUser();
		this.scenario = scenario;
		this.status = STATUS_BEFORE_LOGGING;
		this.createTime = System.currentTimeMillis();
	}

	
	protected Offer(JSONObject jsonObj) throws JSONException {
		// Restores the fields that toJson() wrote; a missing required key makes this constructor
		// throw JSONException.
		loadFromJson(jsonObj);
	}
	


	/**
	 * インストールの履歴を保存する。アプリID、キャンペーンID、保存した時刻を「:」で、履歴同士を「,」で区切って保存する。
	 */
	@SuppressLint("WorldReadableFiles")
	private static void saveInstallHistory(String appId,String campaignId){
		// The whole read-modify-write runs under LOCK so two writers cannot drop each other's
		// entry. loadInstallHistory also locks LOCK, which works because Java monitors are
		// reentrant.
		synchronized (LOCK){
		
			// Reading through loadInstallHistory drops entries older than sendNotifyTimeLimit, so
			// each save also prunes expired history.
			List<Offer> historyList = loadInstallHistory();
			StringBuffer sb = new StringBuffer();
			// The new entry goes first, and each entry ends with a comma that split(",") later
			// discards. Example: saving app A, campaign C at 1000 ms over an existing B:D:500
			// gives A:C:1000,B:D:500,
			sb.append(appId).append(":").append(campaignId).append(":").append(System.currentTimeMillis()).append(",");
			for(Offer offer : historyList){
				// Each history Offer's createTime holds its saved timestamp, so the original time
				// is written back rather than the current time.
				sb.append(offer.getAppId()).append(":").append(offer.getCampaignId()).append(":").append(offer.createTime).append(",");
			}
			SharedPreferences.Editor editor = Const.getPreferences().edit();
			editor.putString(INSTALLED_APP_LIST_KEY, sb.toString());
			// commit() writes synchronously before LOCK is released, so the next reader under LOCK
			// sees the new string.
			editor.commit();
		}
	}
		
	
	/**
	 * ログ用の共通メソッド。
	 * 
	 * @param method
	 * @param msg
	 */
	private void logEvent(String method, String msg) {
		// Puts a snapshot of the offer's identity, user reward, scenario, status and package ahead
		// of msg, so each log line records the offer's state at that moment; the method name goes
		// into the title part.
		StringBuffer mmsg = new StringBuffer("Offer.");
		mmsg.append(method);
		StringBuffer mmethod = new StringBuffer();
		mmethod.append("app=[").append(appId).append(":").append(appName).append("],");
		mmethod.append("campaign=[").append(campaignId).append("],");
		mmethod.append("cuid=[").append(this.endUserId).append("],");
		mmethod.append("rewardUser=[").append(this.rewardEndUser).append("],");
		mmethod.append("scenario=[").append(this.scenario).append("] ");
		mmethod.append("status=[").append(this.status).append("] ");
		mmethod.append("package=[").append(this.packageName).append("] ");
		mmethod.append(msg);
		Logger.log(NOTIFY_TAG, mmsg.toString(),mmethod.toString());
	}
		
	/**
	 * 次回のリトライまでの待ち時間（分）をリトライの連続回数に応じて返す。
	 * 実行回数が多いほど待ち時間は指数的に長くなっていく（回数は最大6回として扱う）。
	 * 
	 * @param count
	 * @return
	 */
	private long computeRetryDelay(int count) {
		
		// Capping at 6 bounds the delay at 64 minutes. The loop doubles 2 a total of count-1
		// times, so count 1 gives 2, count 2 gives 4, count 3 gives 8, and 6 or more gives 64; 0
		// or a negative count also gives 2.
		if (count > 6){
			count = 6;
		}
		long delayTime = NOCHANGE_STATUS_WAIT_MINITUS;
		for (int i = 0; i < count - 1; i++){
			delayTime = delayTime * 2; 
		}
		return  delayTime;

	}


	// Returns true when appId matches, ignoring case, any unexpired history entry. A null or empty
	// id, and any id in test mode, reports not installed, which lets tests repeat an install.
	private static boolean isAlreadyInstalled(String appId){
		
		if(appId == null || appId.length() == 0 || Const.isTestMode()){
			return false;
		}
		
		synchronized(LOCK){
			List<Offer> historyList = loadInstallHistory();
			for(Offer o : historyList){
				if(appId.equalsIgnoreCase(o.getAppId())){
					return true;
				}
			}
			return false;
		}
	}
	
	// Parses the history string into placeholder Offers that carry only appId, campaignId and the
	// saved createTime. An empty string splits into one empty piece and yields an empty list.
	private static List<Offer> loadInstallHistory(){
		
		synchronized (LOCK){
			List<Offer> historyList = new ArrayList<Offer>();
			Offer historyOffer = null;
			String installedAppsString = Const.getPreferences().getString(INSTALLED_APP_LIST_KEY, "");
			String[] keys = installedAppsString.split(",");
			for(String ks : keys){
				String[] str = ks.split(":");
				if(str.length >= 2){ 
					try{
						String appId      = str[0];
						String campaignId = str[1];
						// An unparsable timestamp raises NumberFormatException, which the catch
						// below skips, so one corrupt entry does not stop the rest.
						long   createTime = Long.parseLong(str[2]);
						//古すぎるやつは無視する
						if(System.currentTimeMillis() - createTime <= SettingsLoader.getLongSetting("sendNotifyTimeLimit")){
							OfferBuilder offerbuilder = new OfferBuilder();
							offerbuilder.setAppId(appId);
							offerbuilder.setCampaignId(campaignId);
							// The constructor stamps the current time into createTime, so the next
							// line overwrites it with the stored time.
							historyOffer = new Offer(offerbuilder,"","");
							historyOffer.createTime = createTime;
							historyList.add(historyOffer);

						}
					}catch (NumberFormatException e) {
					}
				}
			}
			return historyList;
		}
	}
	

	
	/**
	 * このオファーがこのアプリ経由でタップされたものかをチェック。タップ元が不明な場合は許可する。
	 */
	private boolean isTapFromThisApp(){
		
		// Compares the recorded source app id with the running app's id, ignoring case, and treats
		// null on either side as empty. An empty source id passes, so offers restored from JSON
		// without sourceAppId are accepted. A different non-empty id, such as X against Y, fails.
		boolean result = false;
		
		String sourceAppId = this.sourceAppId == null ? "" : this.sourceAppId;
		String thisAppId = Factory.getAppId() == null ? "" : Factory.getAppId();
		
		if(!"".equalsIgnoreCase(sourceAppId)){
			if (sourceAppId.equalsIgnoreCase(thisAppId)) {
				logEvent("isTapOnThisApp", new StringBuffer("OK Source app=[").append(sourceAppId).append("] This app=[").append(thisAppId).append("]").toString());
				result = true;
			}else{
				logEvent("isTapOnThisApp", new StringBuffer("NG Source app=[").append(sourceAppId).append("] This app=[").append(thisAppId).append("]").toString());
				result = false;
			}
		}else{
			logEvent("isTapOnThisApp", new StringBuffer("OK Source app=[").append(sourceAppId).append("] This app=[").append(thisAppId).append("]").toString());
			result = true;
		}
		return result;
		
		
	}

	
	/**
	 * メディアサーバへのリクエスト時のパラメータを構築する
	 */
	private List<NameValuePair> buildRequestParams() {
		// Each server call starts from these five identifying parameters. The list is a fresh
		// ArrayList each time, so callers such as reportError can append to it.
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("cuid", this.endUserId));
		nvps.add(new BasicNameValuePair("scn", this.scenario));
		nvps.add(new BasicNameValuePair("aid", this.appId));
		nvps.add(new BasicNameValuePair("campaign", this.campaignId));
		nvps.add(new BasicNameValuePair("packageName", this.packageName));
				
		return nvps;
	}

	/**
	 * このオファーの処理状況フラグを初期化する。
	 */
	protected void resetStatus() {
		// Going back to STATUS_BEFORE_LOGGING makes the next tap() send the tap report again.
		this.status = STATUS_BEFORE_LOGGING;
	}


	/**
	 * @param sdkFlag
	 */
	protected void setSdkFlag(int sdkFlag) {
		this.sdkFlag = sdkFlag;
	}


	/**
	 * @param appId
	 */
	protected void setAppId(String appId) {
		this.appId = appId;
	}


	/**
	 * エラーを送信するレポート。これは動作中のエラーログだけ送信する。
	 *
	 * @param method 呼び出し元のメソッド名
	 * @param msg　エラーの概要
	 */
	protected void reportError(String method,String msg){
		// Logs first, so the message survives even when the request fails. Every exception from
		// the request is swallowed, so reporting never interrupts the caller.
		logEvent(method,new StringBuffer("last_status=[").append(status).append("] last_response=[").append(lastResponse).append("] tag=[").append(method).append("] message=[").append(msg).append("]").toString());
		try {
			String apiUrl = SettingsLoader.getUrl("reportError");
			List<NameValuePair> params = this.buildRequestParams();
			// String.valueOf turns a null lastResponse, method or msg into the text null instead
			// of failing.
			params.add(new BasicNameValuePair("last_status", String.valueOf(status)));
			params.add(new BasicNameValuePair("last_response", String.valueOf(lastResponse)));
			params.add(new BasicNameValuePair("tag", String.valueOf(method)));
			params.add(new BasicNameValuePair("message",String.valueOf(msg)));
			UrlBuilder urlBuilder = new UrlBuilder();
			urlBuilder.request(apiUrl, params, true, true);
		}catch (RuntimeException e) {
			//何もしない
		}catch (Exception e) {
			//何もしない
		}
	}


	/**
	 * @param jsonObj
	 * @throws JSONException
	 */
	protected void loadFromJson(JSONObject jsonObj) throws JSONException {
		// appId, packageName, scenario and createTime are required and throw JSONException when
		// absent. The optional fields fall back to defaults in their catch blocks.
		this.appId = jsonObj.getString("appId");
		try{this.campaignId =jsonObj.getString("campaign");}catch (Exception e) {this.campaignId = "";}
		this.packageName = jsonObj.getString("packageName");
		this.scenario = jsonObj.getString("scenario");
		this.createTime = jsonObj.getLong("createTime");
		try{this.noChangeStatusCount = jsonObj.getInt("noChangeStatusCount");}catch (Exception e) {this.noChangeStatusCount = 0;}
		try{this.waitTime = jsonObj.getLong("waitTime");}catch (Exception e) {this.waitTime = 0;}
		
		try{this.appName = jsonObj.getString("appName");}catch (Exception e) {this.appName = "";}
		// A missing endUserId leaves the field unchanged, which is null for an offer built from
		// JSON.
		try{this.endUserId = jsonObj.getString("endUserId");}catch (Exception e) {}
		
		// rewardEndUser falls back to the currencyAmount key. If both keys are missing, the second
		// getInt throws out of this method.
		try{this.rewardEndUser = jsonObj.getInt("rewardEndUser");}catch (Exception e) {
			this.rewardEndUser = jsonObj.getInt("currencyAmount");
		}
		try{this.orderNumber = jsonObj.getInt("orderNumber");}catch (Exception e) {this.orderNumber = 0;}
		try{this.sdkFlag = jsonObj.getInt("sdkFlag");}catch (Exception e) {this.sdkFlag = 0;}
		try{this.installConfirmationTime = jsonObj.getLong("installConfirmationTime");}catch (Exception e) {this.installConfirmationTime = 0;}
		try{this.sourceAppId = jsonObj.getString("sourceAppId");}catch (Exception e) {this.sourceAppId = "";}
		// A missing offerStatus resets the status to 0, STATUS_BEFORE_LOGGING, so the offer
		// restarts from the tap report.
		try{this.status = jsonObj.getInt("offerStatus");}catch (Exception e) {this.status = 0;}
		try{this.lastResponse = jsonObj.getString("lastResponse");}catch (Exception e) {this.lastResponse = "";}
		try{this.rewardDeveloper = jsonObj.getInt("rewardDeveloper");}catch (Exception e) {this.rewardDeveloper = 0;}
	
	}

	/**
	 * @return
	 */
	protected String getSourceAppId() {
		return sourceAppId;
	}


	/**
	 * @param rewardDeveloper
	 */
	protected void setRewardDeveloper(int rewardDeveloper) {
		this.rewardDeveloper = rewardDeveloper;
	}


	/**
	 * @param campaignId
	 */
	protected void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	


	/**
	 * @return
	 */
	protected long getCreateTime() {
		return createTime;
	}


	/**
	 * @param rewardUser
	 */
	protected void setRewardEndUser(int rewardUser) {
		this.rewardEndUser = rewardUser;
	}

	/**
	 * @param sourceAppId
	 */
	protected void setSourceAppId(String sourceAppId) {
		this.sourceAppId = sourceAppId;
	}

	/**
	 * 通信時に例外が発生していた場合は、リトライ回数を増やし、次回送信までの待ち時間を延長する。
	 * そうでなければリトライ回数を初期化する。
	 */
	public void checkStatus() {
		
		Logger.log(NOTIFY_TAG,"Retry count: " + this.appName + ":" + noChangeStatusCount);
		
		// Called after each exchange. A clean run resets the count of consecutive failures. A
		// failure increments the count, sets waitTime to now plus computeRetryDelay minutes, and
		// sets canRetry back to true. Example: a third failure in a row moves waitTime 8 minutes
		// ahead.
		if (canRetry) {
			this.noChangeStatusCount = 0;
		} else {
			this.noChangeStatusCount++;
			
			this.waitTime = System.currentTimeMillis() + (60 * 1000 *computeRetryDelay(this.noChangeStatusCount));
			Logger.log(NOTIFY_TAG,"Extended time: " + computeRetryDelay(this.noChangeStatusCount) + " minutes");
			this.canRetry = true;
		}
	}


	@Override
	public int compareTo(Offer another) {
		// Sorts offers by ascending orderNumber; equal numbers compare as 0.
		return getOrderNumber() - another.getOrderNumber();
	}


	/**
	 * @return
	 */
	protected long getWaitTime() {
		return waitTime;
	}

	/**
	 * @param orderNumber
	 */
	protected void setOrderNumber(int orderNumber) {
		this.orderNumber = orderNumber;
	}



	/**
	 * @param packageName
	 */
	protected void setPackageName(String packageName) {
		this.packageName = packageName;
	}


	/**
	 * @param scenario
	 */
	protected void setScenario(String scenario) {
		this.scenario = scenario;
	}


	/**
	 * @return
	 */
	protected boolean isExpired() {
		//有効期限を超えていたらtrue
		return (System.currentTimeMillis() - this.getCreateTime()) > SettingsLoader.getLongSetting("sendNotifyTimeLimit");
	}


	/**
	 * @return
	 */
	protected int getSdkFlag() {
		return sdkFlag;
	}


	/**
	 * @param price
	 */
	protected void setPrice(String price) {
		this.price = price;
	}


	/**
	 * @return
	 */
	protected String getPrice() {
		return price;
	}
	/**
	 * オファー対象アプリのID。
	 * @return
	 */
	public String getAppId() {
		return appId;
	}
	
	/**
	 * オファー対象アプリの名前
	 * @return
	 */
	public String getAppName() {
		return appName;
	}
	/**
	 * このオファーのキャンペーンのIDを返す
	 * @return
	 */
	public String getCampaignId() {
		return campaignId;
	}
	
	/**
	 * ひとつ前のエラーコード。
	 * @return
	 */
	public String getErrorCode(){
		return lastResponse;
	}
	/**
	 * オファー対象アプリのパッケージ名。
	 * @return
	 */
	public String getPackageName() {
		return packageName;
	}
	/**
	 * メディアへの報酬
	 * @return
	 */
	public int getRewardForMedia() {
		return rewardDeveloper;
	}
	/**
	 * ユーザーへの還元ポイントを返す。
	 * @return
	 */
	public int getRewardForUser() {
		return rewardEndUser;
	}
	/**
	 * このオファーが属しているシナリオ名
	 * @return
	 */
	public String getScenario() {
		return scenario;
	}
	/**
	 * このオファーのステータスを取得する。
	 * @return
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @return
	 * @throws JSONException
	 */
	protected JSONObject toJson() throws JSONException {

		// Writes the keys that loadFromJson reads, with status stored under offerStatus. price,
		// canRetry and the two Receiver results are not written, so after a reload price is back
		// to its default of 0 and canRetry is true.
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("appId", this.appId);
		jsonObj.put("campaign", this.campaignId);
		jsonObj.put("appName", this.appName);
		jsonObj.put("packageName", this.packageName);
		jsonObj.put("endUserId", this.endUserId);
		jsonObj.put("scenario", this.scenario);
		jsonObj.put("createTime", this.createTime);
		jsonObj.put("waitTime", this.waitTime);
		jsonObj.put("rewardEndUser", this.rewardEndUser);
		jsonObj.put("orderNumber", this.orderNumber);
		jsonObj.put("sdkFlag", this.sdkFlag);
		jsonObj.put("installConfirmationTime", this.installConfirmationTime);
		jsonObj.put("sourceAppId", this.sourceAppId);
		jsonObj.put("offerStatus", this.status);
		jsonObj.put("noChangeStatusCount", noChangeStatusCount);
		jsonObj.put("lastResponse", this.lastResponse);
		jsonObj.put("rewardDeveloper", this.rewardDeveloper);
		
		return jsonObj;
	}

	/**
	 * オファーをタップしたことをメディアサーバに通知する。
	 * 既にタップ通知済みの場合はtrueを返す。
	 * 
	 * @return 
	 * @throws ConnectTimeoutException
	 */
	protected boolean tap() throws ConnectTimeoutException , ServerConnectionException, DeviceInfoException , Exception{
		
		//このアプリ経由でなければ何もしない
		if (!isTapFromThisApp()){
			// An offer tapped in another app returns false without sending a request.
			return false;
		}
		
		if(this.status != STATUS_BEFORE_LOGGING){
			// Any status past STATUS_BEFORE_LOGGING means the tap was already reported, so the
			// call counts as success without sending again.
			return true;
		}
		
		String reportUrl = SettingsLoader.getUrl("reportTap");
		UrlBuilder urlBuilder = new UrlBuilder();
		List<NameValuePair> params = buildRequestParams();
		String response = null;
		try {
			// The two timeout exceptions are rethrown untouched and leave canRetry alone. Any
			// other exception clears canRetry before it is rethrown, so only non-timeout failures
			// lengthen the wait in checkStatus.
			response = urlBuilder.request(reportUrl, params, true, true);
			logEvent("doTap","response=[" + response + "]");
			if (response == null) {
				// レスポンスがnullの場合何もしない
			} else if ("OK".equalsIgnoreCase(response.trim())) {
				// Only an OK reply, ignoring case and surrounding spaces, advances status. A null
				// reply changes nothing, and any other reply is kept in lastResponse as the error
				// code; both of these cases return false.
				if(this.sdkFlag == 1){
					status = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
				}else{
					status = STATUS_BEFORE_INSTALLING;
				}
				lastResponse = "";
				return true;
			} else {
				lastResponse = response.trim();
			}
		}catch (ConnectionPoolTimeoutException e) {
			throw e;
		}catch (ConnectTimeoutException e) {
			throw e;
		} catch (Exception e) {
			canRetry = false;
			logEvent("doTap","Exception=[" + e.getMessage() + "]");
			throw e;
		}
		return false;
	}
	
	/**
	 * 待ち時間を過ぎていて、ステータスを送信してよいかを返す。
	 * @return
	 */
	public boolean isSendOfferStatus(){
		Logger.log(NOTIFY_TAG,"Time   : " + this.appName + ":" + (waitTime <= System.currentTimeMillis()) );
		Logger.log(NOTIFY_TAG, "Time   : " + this.appName + ":" + status +":" + waitTime + " : " + System.currentTimeMillis());
		// True once the current time reaches waitTime, so a waitTime of 0 is always due.
		return (waitTime <= System.currentTimeMillis());
	}


	/**
	 * アプリのインストールをメディアサーバに通知する。
	 * 有料アプリの場合は、インストールを確認してから15分待ってから通知する。
	 * 
	 * @return 成功（true）or 失敗（false）
	 * @throws ConnectTimeoutException 
	 */
	protected boolean notifyInstall() throws ConnectTimeoutException{
		
		// As in tap(), an offer from another app returns false without sending a request.
		if (!isTapFromThisApp()){
			return false;
		}
		
		// インストール通知待ちのステータス以外は処理しない
		if (STATUS_BEFORE_INSTALLING != status && STATUS_BEFORE_INSTALLING_RETRY != status) {	
			logEvent("doNotify", "Return false with invalid process call. retry later.");
			// Any status other than the two install stages returns true without sending a request.
			return true;
		}
		
		// The package must be on the device; otherwise the call returns false and the check runs
		// again on a later call.
		if(!Factory.isPackageInstalled(packageName)){
			//インストール済みのチェック
			logEvent("doNotify", "Return false with this package is not installed.");
			return false;
		}
		
		// Set once and then kept, also across JSON reloads, so the 15 minute wait for paid apps
		// counts from the first time the install was seen.
		if (installConfirmationTime == 0 ) {
			//インストールを最初に確認した時刻をセットする。
			installConfirmationTime = System.currentTimeMillis();
		} 
		// Currency marks are stripped only for the emptiness test; the other free checks compare
		// the trimmed original price. Example: 100円 becomes 100, is not free, and must wait. free,
		// 無料, 0 and the full-width ０ are free.
		String p = price == null ? "0" : price;
		p = p.trim();
		p = p.replace("円", "");
		p = p.replace("$", "");
		boolean isFree = p == null || "".equalsIgnoreCase(p) || 
						"free".equalsIgnoreCase(price.trim()) ||
						"無料".equalsIgnoreCase(price.trim()) ||
						"0".equalsIgnoreCase(price.trim()) ||
						"０".equalsIgnoreCase(price.trim());
		
		// 900000 ms is 15 × 60 × 1000, so a paid app first seen at time T is reported no earlier
		// than T plus 15 minutes.
		if(!isFree && System.currentTimeMillis() - installConfirmationTime < 900000L){
			//有料アプリの場合は15分待つ
			logEvent("doNotify", "Not free and wait 15min.");
			return false;
		}
		UrlBuilder urlBuilder = new UrlBuilder();
		List<NameValuePair> params = buildRequestParams();
		String response = null;
		try {
			response = urlBuilder.request(SettingsLoader.getUrl("reportInstall"), params, true, true);
			logEvent("doNotify", new StringBuffer("response=[").append(response).append("]").toString());
			if (response == null) {
				status = STATUS_BEFORE_INSTALLING_RETRY;
				lastResponse = "";
			} else if ("OK".equalsIgnoreCase(response)) {
				// createTime is reset when the report is accepted, so isExpired() measures the
				// time limit from the install report rather than from the tap.
				this.createTime = System.currentTimeMillis();
				if(sdkFlag == 0){
					status = STATUS_BEFORE_CONFIRMATION_ON_DEVICE;
				}else{
					status = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
				}
				lastResponse = "";
				return true;
			}else if (Offer.STATUS_CODE_INSTALLED_IN_THIS_MEDIA.equalsIgnoreCase(response.trim())) {
				//このメディアで既にインストール済み
				this.createTime = System.currentTimeMillis();
				// When the server says this media already recorded the install, test mode moves on
				// as normal. Otherwise the local history decides between the duplicate status and
				// the normal next stage, and true is returned either way.
				if(Const.isTestMode()){
					if(sdkFlag == 0){
						status = STATUS_BEFORE_CONFIRMATION_ON_DEVICE;
					}else{
						status = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
					}
				}else{
					//ローカルのインストール履歴にある場合は重複とする
					if(isAlreadyInstalled(getAppId())){
						status = STATUS_ERROR_INSTALLED_DUPLICATED;
					}else{
						if(sdkFlag == 0){
							status = STATUS_BEFORE_CONFIRMATION_ON_DEVICE;
						}else{
							status = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
						}
					}
				}
				lastResponse = "";
				return true;
			}else if (Offer.STATUS_CODE_ERROR_INSTALLED_BY_ANOTHER_APP.equalsIgnoreCase(response.trim())) {
				//他のアプリ経由でインストール済みなのでエラーとする。
				if(Const.isTestMode()){
					if(sdkFlag == 0){
						status = STATUS_BEFORE_CONFIRMATION_ON_DEVICE;
					}else{
						status = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
					}
				}else{
					// Outside test mode this status is final, because none of the later steps
					// accepts it in its status check; the reply code is kept and false is
					// returned.
					status = STATUS_ERROR_INSTALLED_BY_ANOTHER_APP;
				}
				lastResponse = response.trim();
			} else {
				// Any other reply keeps the offer at the retry stage, with the reply as its error
				// code.
				status = STATUS_BEFORE_INSTALLING_RETRY;	
				lastResponse = response.trim();
			}
		} catch (ConnectionPoolTimeoutException e) {
			throw e;
		} catch (ConnectTimeoutException e) {
			throw e;
		}catch (Exception e) {
			// Unlike in tap(), other exceptions are not rethrown here. canRetry is cleared, status
			// goes to the retry stage, and false is returned.
			canRetry = false;
			status = STATUS_BEFORE_INSTALLING_RETRY;
			logEvent("doNotify", new StringBuffer("Exception=[").append(e.getMessage()).append("]").toString());	
		}
		return false;
		

	}


	/**
	 * メディアサーバから報酬を取得し、インストールを確定する。
	 * 
	 * @return
	 * @throws ConnectTimeoutException
	 */
	protected boolean confirmInstall() throws ConnectTimeoutException {

		// Outside test mode, a tap from another app is final here: status becomes
		// STATUS_ERROR_INSTALLED_BY_ANOTHER_APP before false is returned.
		if(!Const.isTestMode() && !isTapFromThisApp()){
			status = STATUS_ERROR_INSTALLED_BY_ANOTHER_APP;
			logEvent("doConfirm", "Return false with installed by another media app.");
			return false;
		}
		
		if(STATUS_BEFORE_CONFIRMATION_ON_DEVICE != status && STATUS_BEFORE_APROVAL_BY_ADVERTISER != status) {
			logEvent("doConfirm", "Return false with invalid process call. retry later.");
			return false;
		}
		
		
		// Without a Receiver, the offer skips the reward request and goes straight to the retrieve
		// stage.
		if (Factory.getReceiver() == null) {
			//Receiverがnullの場合はretrieve前の状態にする
			status = STATUS_BEFORE_RETRIEVE;
			logEvent("doConfirm","Return true. Receiver is not work because null.");
			return true;
		}
		
		// A hit in the local history returns true with the duplicate status, so the server is not
		// asked.
		if(!Const.isTestMode()){
			//テストモード時だけ無視する。
			if(isAlreadyInstalled(getAppId())){
				logEvent("doConfirm", "Return false with already installed.");
				status = STATUS_ERROR_INSTALLED_DUPLICATED; 
				return true;
			}
		}

		UrlBuilder urlBuilder = new UrlBuilder();
		List<NameValuePair> params = buildRequestParams();
		try {

			String url = SettingsLoader.getUrl("getReward");
			String response = null;

			logEvent("doConfirm", new StringBuffer("url=[").append(url).append("]").toString());
			response = urlBuilder.request(url, params, true, true);
			logEvent("doConfirm", new StringBuffer("response=[").append(response).append("]").toString());
			if (response == null) {
				lastResponse = "";
			} else {
				//レスポンスは「結果:メディアへの報酬:ユーザへの報酬」の形式
				String[] ret = response.trim().split(":");
				// A reply with fewer than three colon-separated parts changes nothing and returns
				// false. Example: OK:50:10 sets rewardDeveloper to 50 and rewardEndUser to 10. In
				// test mode any first part is accepted as OK.
				if(ret.length > 2){
					if ("OK".equalsIgnoreCase(ret[0]) || Const.isTestMode()) {
						// A non-numeric reward throws NumberFormatException. The catch below
						// handles it as a general failure, which clears canRetry.
						this.rewardDeveloper = Integer.parseInt(ret[1]);
						this.rewardEndUser = Integer.parseInt(ret[2]);
						status = STATUS_BEFORE_RETRIEVE;
						lastResponse = "";
						return true;
					}else if(ret[0] != null && "FN".equalsIgnoreCase(ret[0])){
						// FN advances to the retrieve stage without touching the rewards, so the
						// amounts from the builder or from JSON stay.
						status = STATUS_BEFORE_RETRIEVE;
						lastResponse = "";
						return true;
					
					}else if (Offer.STATUS_CODE_INSTALLED_IN_THIS_MEDIA.equalsIgnoreCase(ret[0])) {
						//このメディアで既にインストール済みなのでエラーとする。
						status = STATUS_ERROR_INSTALLED_DUPLICATED;
						lastResponse = response.trim();
					}else if (Offer.STATUS_CODE_ERROR_INSTALLED_BY_ANOTHER_APP.equalsIgnoreCase(ret[0])) {	
						status = STATUS_ERROR_INSTALLED_BY_ANOTHER_APP;				
						lastResponse = response.trim();
					} else {
						//エラーとして帰ってきている場合
						lastResponse = response.trim();
					}
				}
				Logger.log(NOTIFY_TAG, "(ＳＥＱ　): " + canRetry);	
			}
		} catch (ConnectionPoolTimeoutException e) {
			throw e;
		}catch (ConnectTimeoutException e) {
			throw e;
		}catch (Exception e) {
			canRetry = false;
			logEvent("doConfirm", new StringBuffer("Exception=[").append(e.getMessage()).append("]").toString());
			return false;
		}
		return false;
	}
	

	/**
	 * Receiverのretrieveを呼び出し、ユーザへ報酬を付与する。
	 * ReceiverはUIスレッドで実行されるので、その結果が返るまでこのスレッドはwaitする。
	 *
	 * @return
	 */
	protected boolean retrieveReward() {

		// The same another-app check as in confirmInstall.
		if(!Const.isTestMode() && !isTapFromThisApp()){
			status = STATUS_ERROR_INSTALLED_BY_ANOTHER_APP;
			logEvent("doRetrieve", new StringBuffer("Return false with installed by another media app.").toString());
			return false;
		}
		
		// Accepts both a first attempt and a retry after the Receiver threw.
		if(STATUS_BEFORE_RETRIEVE != status && STATUS_BEFORE_RETRIEVE_WITH_EXCEPTION != status) {
			logEvent("doRetrieve", "Return false with invalid process call. retry later.");
			return false;
		}
		
		if (Factory.getReceiver() == null) {
			//Receiverがnullの場合はretrieveメソッドを呼べないが、成功とする。
			status = STATUS_ALL_PASSED;
			if(!Const.isTestMode()){
				//テストモード以外はインストール履歴を保存する
				saveInstallHistory(getAppId(), getCampaignId());
				logEvent("doRetrieve", "Install history added to local.");
			}
			logEvent("doRetrieve","Return true. Receiver is not work because null.");
			
			return true;
		}
		
		if(!Const.isTestMode()){
			//テストモード時だけ無視する。
			if(isAlreadyInstalled(getAppId())){
				status = STATUS_ERROR_INSTALLED_DUPLICATED; 
				logEvent("doRetrieve",  "Return false with already installed.");
				return false;
			}
		}
		
		try{
			
			// Cleared before each attempt, because the field outlives the call and the UI thread
			// writes into it.
			retrieveResult = false;
			
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					
					try{
						// Runs on the UI thread. An exception from the Receiver leaves
						// retrieveResult false and sets the exception status, which the status
						// check above accepts on the next attempt.
						retrieveResult = Factory.getReceiver().retrieve(rewardEndUser, Offer.this);
					}catch(Exception e){
						canRetry = false;						
						status = STATUS_BEFORE_RETRIEVE_WITH_EXCEPTION;
						logEvent("doRetrieve", new StringBuffer("Exception=[").append(e.getMessage()).append("]").toString());

					}
					// this is the Runnable itself, the same monitor the caller waits on.
					synchronized (this) {
						notify();
					}
				}
			};
			
			// The caller holds the runnable's monitor while posting and until wait() releases it,
			// so the UI thread cannot notify before the wait starts. This method must run off the
			// UI thread: there, runOnUiThread runs the task at once, its notify finds no waiter,
			// and wait() never returns.
			synchronized (runnable) {
				Factory.activity.runOnUiThread(runnable);
				runnable.wait();
			}
			
			// Read after the wait. notify and wait on the same monitor make sure the UI thread's
			// write happens before this read.
			if(retrieveResult){
				
				status = STATUS_ALL_PASSED;
				if(!Const.isTestMode()){
					saveInstallHistory(getAppId(), getCampaignId());//このオファーのアプリIDとキャンペーンIDを履歴に残す
					logEvent("doRetrieve", "Add install history.");
				}

				logEvent("doRetrieve", "All process passed. callback is success.");
				return true;
			}else{
				logEvent("doRetrieve", "Fail to callback.");
			}
			
		} catch (InterruptedException e) {
			
			// An interrupted wait is handled like a Receiver exception, which leaves the offer
			// retryable at STATUS_BEFORE_RETRIEVE_WITH_EXCEPTION.
			canRetry = false;
			status = STATUS_BEFORE_RETRIEVE_WITH_EXCEPTION;
			logEvent("doRetrieve", new StringBuffer("Exception=[").append(e.getMessage()).append("]").toString());	
		}
		
		return false;
	}


	// Hands a failed offer to Receiver.finalizeOnError on the UI thread, with the same
	// post-and-wait handshake as retrieveReward, and returns its result. A missing Receiver counts
	// as success. Each outcome is also sent through reportError, and status is not changed here.
	// An offer from another app returns false without any call.
	protected boolean finalizeOnError2() {

		if(!isTapFromThisApp()){
			return false;
		}
		
		try {
			
			Receiver receiver = Factory.getReceiver();
			// Reset before each attempt. If the Receiver throws, the value stays false and the
			// caller gets false.
			finalizeResult = false;
			
			if(receiver == null){
				finalizeResult = true;
				reportError("finalizeOnError", "End with error, Receiver is not found.");
			}else {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						try{
							finalizeResult = Factory.getReceiver().finalizeOnError(Offer.this);
						}catch (Exception e) {
							reportError("finalizeOnError", "End with error, Receiver.finalizeOnError throw exception. retry later. " + e.getMessage());
						}
						synchronized (this) {
							notify();
						}
					}
				};
				
				synchronized (runnable) {
					Factory.activity.runOnUiThread(runnable);
					runnable.wait();
				}
				
				if(finalizeResult){
					reportError("finalizeOnError", "End with error, Receiver.finalizeOnError is success.");
				}else{
					reportError("finalizeOnError", "End with error, Receiver.finalizeOnError is failure. retry later.");
				}
			}
			return finalizeResult;
			
		} catch (InterruptedException e) {
			reportError("finalizeOnError", "End with error, Receiver.finalizeOnError throw exception. retry later. " + e.getMessage());
		}
		
		return false;
	}


	/**
	 * @return
	 */
	protected int getOrderNumber() {
		return this.orderNumber;
	}

}
