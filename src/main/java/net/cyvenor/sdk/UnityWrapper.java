package net.cyvenor.sdk;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import net.cyvenor.util.DeviceInfoException;
import net.cyvenor.util.ServerConnectionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for Cyvenor SDK to Unity.
 * <p>
 * Each static method of this class calls the SDK method of the same name.
 * Failures and the callbacks of {@link net.cyvenor.sdk.Receiver}
 * and {@link net.cyvenor.sdk.FeaturedAppDialogListener} are forwarded with
 * UnitySendMessage to the Unity game object set by {@link #setHandlerName(String)}.
 */
public class UnityWrapper {
	/**
	 * Log tag of this class.
	 */
	public static final String LOG_TAG = "CyvenorSDK";
	
	/** Handler when failed to initialize SDK. */
	private static final String HANDLER_FAILED_INITIALIZE = "InitializeFailed";
	/** Handler when fail to prepare FeaturedAppDialog. */
	private static final String HANDLER_FAILED_PREPARE = "PrepareFailed";
	/** Handler when fail to sending action. */
	private static final String HANDLER_FAILED_SEND_ACTION = "SendActionFailed";
	/** Handler when failed to open FeaturedAppDialog. */
	private static final String HANDLER_FAILED_SHOW = "ShowFailed";
	/** Handler when failed to check invitation. */
	private static final String HANDLER_FAILED_CHECK_INVITATION = "CheckInvitationFailed";
	/** Handler when failed to run install report. */
	private static final String HANDLER_FAILED_RUN_INSTALL = "RunInstallReportFailed";
	/** Handler when retrieve offers. */
	private static final String HANDLER_RECEIVER_RETRIEVE = "ReceiverRetrieve";
	/** Handler when offers not retrieve and error occured. */
	private static final String HANDLER_RECEIVER_FINALIZE_ERROR = "ReceiverFinalizeOnError";
	/** Handler when failed to launch WallActivity. */
	private static final String HANDLER_FAILED_OFFERWALL = "LaunchOfferWallFailed";
	/** Handler for FeaturedAppDialogListener.onDownloadApplication(). */
	private static final String HANDLER_FA_LISTENER_DOWNLOAD = "FeaturedAppDialogOnDownloadApplication";
	/** Handler for FeaturedAppDialogListener.onCancelDialog(). */
	private static final String HANDLER_FA_LISTENER_CANCEL = "FeaturedAppDialogOnCancelDialog";
	/** Handler for FeaturedAppDialogListener.onNoFeaturedApplication(). */
	private static final String HANDLER_FA_LISTENER_NO_FEATURED = "FeaturedAppDialogOnNoFeaturedApplication";
	/** Handler for FeaturedAppDialogListener.onShowDialog(). */
	private static final String HANDLER_FA_LISTENER_SHOW_DIALOG = "FeaturedAppDialogOnShowDialog";
	/** Handler for FeaturedAppDialogListener.onShowDialogNotPossible(). */
	private static final String HANDLER_FA_LISTENER_SHOW_NOT_POSSIBLE = "FeaturedAppDialogOnShowDialogNotPossible";
	/** Handler for FeaturedAppDialogListener.onStartWaiting(). */
	private static final String HANDLER_FA_LISTENER_START_WAITING = "FeaturedAppDialogOnStartWaiting";
	
	/**
	 * Version of wrapper.
	 */
	public static final String WRAPPER_VERSION = "2.1.2";
	
	/**
	 * Handler name of Unity.
	 * This name set by {@link #setHandlerName(String)}.
	 */
	private static String handlerName = "";
	
	/**
	 * Wrapper class for {@link net.cyvenor.sdk.Offer Offer}.
	 */
	public static class WrapperOffer {
		/**
		 * Application ID
		 */
		private String appId;
		
		/**
		 * Campaign ID
		 */
		private String campaignId;
		
		/**
		 * Package name of target application for install.
		 */
		private String packageName;
		
		/**
		 * Scenario.
		 */
		private String scenario;
		
		/**
		 * Name of target application.
		 */
		private String appName;
		
		/**
		 * User reward.
		 */
		private int rewardForUser;
		
		/**
		 * Media reward.
		 */
		private int rewardForMedia;
		
		/**
		 * Status of offer.
		 */
		private int status;
		
		/**
		 * Constructor by {@link net.cyvenor.sdk.Offer Offer class}.
		 * @param offer Original offer.
		 */
		public WrapperOffer(Offer offer) {
			this.appId = offer.getAppId();
			this.campaignId = offer.getCampaignId();
			this.packageName = offer.getPackageName();
			this.scenario = offer.getScenario();
			this.appName = offer.getAppName();
			this.rewardForUser = offer.getRewardForUser();
			this.rewardForMedia = offer.getRewardForMedia();
			this.status = offer.getStatus();
		}
		
		/**
		 * Constructor.
		 * @param offer JSONObject of offer.
		 * @throws JSONException JSONException if parse failed.
		 */
		public WrapperOffer(JSONObject offer) throws JSONException {
			this.appId = offer.getString("appId");
			this.campaignId = offer.getString("campaignId");
			this.packageName = offer.getString("packageName");
			this.scenario = offer.getString("scenario");
			this.appName = offer.getString("appName");
			this.rewardForUser = offer.getInt("rewardForUser");
			this.rewardForMedia = offer.getInt("rewardForMedia");
			this.status = offer.getInt("status");
		}
		
		/**
		 * Getter for appId.
		 * @return Application ID.
		 */
		public String getAppId() {
			return this.appId;
		}
		
		/**
		 * Getter for appName.
		 * @return Name of target application.
		 */
		public String getAppName() {
			return this.appName;
		}
		
		/**
		 * Getter for campaignId.
		 * @return Campaign ID.
		 */
		public String getCampaignId() {
			return this.campaignId;
		}
		
		/**
		 * Getter for packageName.
		 * @return Name of target package.
		 */
		public String getPackageName() {
			return this.packageName;
		}
		
		/**
		 * Getter for rewardForMedia.
		 * @return Reward for Media.
		 */
		public int getRewardForMedia() {
			return rewardForMedia;
		}
		
		/**
		 * Getter for rewardForUser.
		 * @return Reward for User.
		 */
		public int getRewardForUser() {
			return rewardForUser;
		}
		
		/**
		 * Getter for scenario.
		 * @return Scenario.
		 */
		public String getScenario() {
			return this.scenario;
		}
		
		/**
		 * Getter for status.
		 * @return Status.
		 */
		public int getStatus() {
			return this.status;
		}
		
		/**
		 * Get all data to JSONObject.
		 * @return Get all data to JSONObject.
		 * @throws JSONException JSONException occured on make object.
		 */
		public JSONObject toJSONObject() throws JSONException {
			JSONObject o = new JSONObject();
			
			o.put("appId", this.appId);
			o.put("campaignId", this.campaignId);
			o.put("packageName", this.packageName);
			o.put("scenario", this.scenario);
			o.put("appName", this.appName);
			o.put("rewardForUser", this.rewardForUser);
			o.put("rewardForMedia", this.rewardForMedia);
			o.put("status", this.status);
			
			return o;
		}
	}
	
	/**
	 * Build offer from JSONObject.
	 * @param text JSONObject of Json.
	 * @return WrapperOffer object, or null if parse failed.
	 */
	public static synchronized WrapperOffer buildOfferFromJson(String text) {
		WrapperOffer offer = null;
		
		try {
			JSONObject o = new JSONObject(text);
			offer = new WrapperOffer(o);
		}
		catch (JSONException e) {
			Log.e(LOG_TAG, "buildOfferFromJson() failed", e);
		}
		
		return offer;
	}
	
	/**
	 * Check invitation.
	 */
	public static synchronized void checkInvitation() {
		Log.d(LOG_TAG, "call checkInvitation");
		
		try {
			Factory.checkInvitation();
		}
		catch (DeviceInfoException e) {
			UnityPlayer.UnitySendMessage(handlerName, HANDLER_FAILED_CHECK_INVITATION, Log.getStackTraceString(e));
			Log.e(LOG_TAG, "checkInvitation() failed", e);
		}
		catch (ServerConnectionException e) {
			UnityPlayer.UnitySendMessage(handlerName, HANDLER_FAILED_CHECK_INVITATION, Log.getStackTraceString(e));
			Log.e(LOG_TAG, "checkInvitation() failed", e);
		}
		catch (UninitializedException e) {
			UnityPlayer.UnitySendMessage(handlerName, HANDLER_FAILED_CHECK_INVITATION, Log.getStackTraceString(e));
			Log.e(LOG_TAG, "checkInvitation() failed", e);
		}
		catch (RuntimeException e) {
			UnityPlayer.UnitySendMessage(handlerName, HANDLER_FAILED_CHECK_INVITATION, Log.getStackTraceString(e));
			Log.e(LOG_TAG, "checkInvitation() failed", e);
		}
	}
	
	/**
	 * Get the value of the production SDK mode.
	 * @return Value of the production SDK mode.
	 */
	public static final int getSdkModeProductionValue() {
		return 0;
	}
	
	/**
	 * Get the value of the test SDK mode.
	 * @return Value of the test SDK mode.
	 */
	public static final int getSdkModeTestValue() {
		return 1;
	}
	
	/**
	 * Initialize the instance of {@link net.cyvenor.sdk.Factory Factory}.
	 * @param clientId Client ID.
	 * @param applicationId Application ID.
	 * @param applicationKey Application key.
	 * @param hasReceiver True if has receiver.
	 * @param devModeValue Mode value.
	 */
	public static synchronized void initialize(String clientId, String applicationId, String applicationKey,
								   boolean hasReceiver, int devModeValue) {
		Log.d(LOG_TAG, "call initialize");
		
		Activity activity = UnityPlayer.currentActivity;
		
		/*
		 * Implementation of Receiver.
		 * Each offer handed to it is repacked as JSON and sent to the handler for Unity.
		 */
		Receiver receiver = hasReceiver ? new Receiver() {
			@Override
			public boolean finalizeOnError(Offer offer) {
				boolean result = false;
				
				try {
					Log.d(LOG_TAG, "Receiver finalizeOnError");
					
					WrapperOffer wrapped = new WrapperOffer(offer);
					UnityPlayer.UnitySendMessage(handlerName, HANDLER_RECEIVER_FINALIZE_ERROR, 
							wrapped.toJSONObject().toString());
					
					result = true;
				}
				catch (JSONException e) {}
				
				return result;
			}
			
			@Override
			public boolean retrieve(int status, Offer offer) {
				boolean result = false;
				
				try {
					Log.d(LOG_TAG, "Receiver retrieve");
					
					WrapperOffer wrapped = new WrapperOffer(offer);
					UnityPlayer.UnitySendMessage(handlerName, HANDLER_RECEIVER_RETRIEVE, 
							wrapped.toJSONObject().toString());
					
					result = true;
				}
				catch (JSONException e) {}
				
				return result;
			}
		} : null;
		
		try {
			Factory.initialize(activity, receiver, clientId, applicationId, applicationKey, devModeValue);
		}
		catch (DeviceInfoException e) {
			UnityPlayer.UnitySendMessage(handlerName, HANDLER_FAILED_INITIALIZE, Log.getStackTraceString(e));
			Log.e(LOG_TAG, "initialize() failed", e);
		}
		catch (ServerConnectionException e) {
			UnityPlayer.UnitySendMessage(handlerName, HANDLER_FAILED_INITIALIZE, Log.getStackTraceString(e));
			Log.e(LOG_TAG, "initialize() failed", e);
		}
		catch (InvalidSettingException e) {
			UnityPlayer.UnitySendMessage(handlerName, HANDLER_FAILED_INITIALIZE, Log.getStackTraceString(e));
			Log.e(LOG_TAG, "initialize() failed", e);
		}
		catch (RuntimeException e) {
			UnityPlayer.UnitySendMessage(handlerName, HANDLER_FAILED_INITIALIZE, Log.getStackTraceString(e));
			Log.e(LOG_TAG, "initialize() failed", e);
		}
	}
	
	/**
	 * Launch WallActivity to show OfferWall.
	 * @param clientId Client ID.
	 * @param scenario Scenario.
	 */
	public static synchronized void launchOfferWall(String clientId, String scenario) {
		Log.d(LOG_TAG, "call launchOfferWall");
		
		Activity activity = UnityPlayer.currentActivity;
		
		try {
			Factory.launchOfferWall(activity, clientId, scenario);
		}
		catch (UninitializedException e) {
			UnityPlayer.UnitySendMessage(handlerName, HANDLER_FAILED_OFFERWALL, Log.getStackTraceString(e));
			Log.e(LOG_TAG, "launchOfferWall() failed", e);
		}
		catch (RuntimeException e) {
			UnityPlayer.UnitySendMessage(handlerName, HANDLER_FAILED_OFFERWALL, Log.getStackTraceString(e));
			Log.e(LOG_TAG, "launchOfferWall() failed", e);
		}
	}
	
	/**
	 * Prepare FeaturedAppDialog.
	 * @param clientId Client ID.
	 * @param scenario Scenario.
	 */
	public static synchronized void prepare(String clientId, String scenario) {
		Log.d(LOG_TAG, "call prepare");
		
		try {
			FeaturedAppDialog.prepare(clientId, scenario);
		}
		catch (UninitializedException e) {
			UnityPlayer.UnitySendMessage(handlerName, HANDLER_FAILED_PREPARE, Log.getStackTraceString(e));
			Log.e(LOG_TAG, "prepare() failed", e);
		}
		catch (RuntimeException e) {
			UnityPlayer.UnitySendMessage(handlerName, HANDLER_FAILED_PREPARE, Log.getStackTraceString(e));
			Log.e(LOG_TAG, "prepare() failed", e);
		}
	}
	
	/**
	 * Run Install report.
	 */
	public static synchronized void runInstallReport() {
		Log.d(LOG_TAG, "call runInstallReport");
		
		try {
			Factory.runInstallReport();
		}
		catch (Exception e) {
			UnityPlayer.UnitySendMessage(handlerName, HANDLER_FAILED_RUN_INSTALL, Log.getStackTraceString(e));
			Log.e(LOG_TAG, "runInstallReport() failed", e);
		}
	}
	
	/**
	 * Send action to server.
	 * @param clientId Client ID.
	 * @param applicationId Application ID.
	 * @param applicationKey Application key.
	 * @param mode Mode value.
	 */
	public static synchronized void sendAction(String clientId, String applicationId, String applicationKey, int mode) {
		Log.d(LOG_TAG, "call sendAction");
		
		final Activity activity = UnityPlayer.currentActivity;
		final String finClientId = clientId;
		final String finApplicationId = applicationId;
		final String finApplicationKey = applicationKey;
		final int finMode = mode;
		
		/*
		 * The action is sent on the UI thread.
		 */
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Factory.sendAction(activity, finClientId, finApplicationId, finApplicationKey, finMode);
				}
				catch (DeviceInfoException e) {
					UnityPlayer.UnitySendMessage(handlerName, HANDLER_FAILED_SEND_ACTION, Log.getStackTraceString(e));
					Log.e(LOG_TAG, "sendAction() failed", e);
				}
				catch (ServerConnectionException e) {
					UnityPlayer.UnitySendMessage(handlerName, HANDLER_FAILED_SEND_ACTION, Log.getStackTraceString(e));
					Log.e(LOG_TAG, "sendAction() failed", e);
				}
				catch (InvalidSettingException e) {
					UnityPlayer.UnitySendMessage(handlerName, HANDLER_FAILED_SEND_ACTION, Log.getStackTraceString(e));
					Log.e(LOG_TAG, "sendAction() failed", e);
				}
				catch (RuntimeException e) {
					UnityPlayer.UnitySendMessage(handlerName, HANDLER_FAILED_SEND_ACTION, Log.getStackTraceString(e));
					Log.e(LOG_TAG, "sendAction() failed", e);
				}
			}
		});
	}
	
	/**
	 * Set the name of Unity's game object for handler.
	 * Messages are sent to this game object with UnitySendMessage.
	 * @param name Name of handler.
	 */
	public static void setHandlerName(String name) {
		Log.d(LOG_TAG, "call setHandlerName " + name);
		handlerName = name;
	}
	
	/**
	 * Show FeaturedAppDialog.
	 * @param callListener If you set true, you can listen the callbacks.
	 */
	public static synchronized void show(boolean callListener) {
		Log.d(LOG_TAG, "call show");
		
		Activity activity = UnityPlayer.currentActivity;
		
		FeaturedAppDialogListener listener = callListener ? new FeaturedAppDialogListener() {
			@Override
			public void onCancelDialog(Activity activity) {
				Log.d(LOG_TAG, "FeaturedAppDialogListener onCancelDialog");
				UnityPlayer.UnitySendMessage(handlerName, HANDLER_FA_LISTENER_CANCEL, "");
			}
			
			@Override
			public void onDownloadApplication(Activity activity) {
				Log.d(LOG_TAG, "FeaturedAppDialogListener onDownloadApplication");
				UnityPlayer.UnitySendMessage(handlerName, HANDLER_FA_LISTENER_DOWNLOAD, "");
			}
			
			@Override
			public void onNoFeaturedApplication(Activity activity) {
				Log.d(LOG_TAG, "FeaturedAppDialogListener onNoFeaturedApplication");
				UnityPlayer.UnitySendMessage(handlerName, HANDLER_FA_LISTENER_NO_FEATURED, "");
			}

			@Override
			public void onShowDialog(Activity activity) {
				Log.d(LOG_TAG, "FeaturedAppDialogListener onShowDialog");
				UnityPlayer.UnitySendMessage(handlerName, HANDLER_FA_LISTENER_SHOW_DIALOG, "");
			}
			
			@Override
			public void onShowDialogNotPossible(Activity activity) {
				Log.d(LOG_TAG, "FeaturedAppDialogListener onShowDialogNotPossible");
				UnityPlayer.UnitySendMessage(handlerName, HANDLER_FA_LISTENER_SHOW_NOT_POSSIBLE, "");
			}
			
			@Override
			public void onStartWaiting(Activity activity) {
				Log.d(LOG_TAG, "FeaturedAppDialogListener onStartWaiting");
				UnityPlayer.UnitySendMessage(handlerName, HANDLER_FA_LISTENER_START_WAITING, "");
			}
		} : null;
		
		try {
			FeaturedAppDialog.show(activity, listener);
		}
		catch (UninitializedException e) {
			UnityPlayer.UnitySendMessage(handlerName, HANDLER_FAILED_SHOW, Log.getStackTraceString(e));
			Log.e(LOG_TAG, "show() failed", e);
		}
		catch (RuntimeException e) {
			UnityPlayer.UnitySendMessage(handlerName, HANDLER_FAILED_SHOW, Log.getStackTraceString(e));
			Log.e(LOG_TAG, "show() failed", e);
		}
	}
}
