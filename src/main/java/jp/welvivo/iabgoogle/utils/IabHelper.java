/*
 * startSetup must finish first. It binds Play's billing service and sets mSetupDone only after
 * in-app support is confirmed, also recording whether subscriptions are supported.
 * launchPurchaseFlow, queryInventoryAsync, consumeAsync and querySkuDetails throw
 * IllegalStateException when setup is not done or the helper is disposed. A purchase spans two
 * calls: launchPurchaseFlow stores the request code, item type and listener, and
 * handleActivityResult uses them up when the result arrives. Inventory and consume work runs on
 * new threads and posts answers through a main-looper Handler, dropping them if dispose ran
 * meanwhile. querySkuDetails and querySkuInfor block the calling thread.
 */
package jp.welvivo.iabgoogle.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The game's helper for Google Play in-app billing (API 3). It binds Play's billing service, lists owned
 * purchases, buys through Play's purchase screen (started for result on the caller's activity) and consumes.
 * Every purchase must carry a valid signature by the key given to the constructor (base64 X.509 RSA key,
 * SHA1withRSA); a purchase whose signature does not verify is dropped.
 */
public class IabHelper {
	/** Play billing response codes. */
	public static final int OK = 0;
	public static final int BILLING_UNAVAILABLE = 3;
	public static final int ITEM_UNAVAILABLE = 4;
	/** The helper's own codes. */
	public static final int SERVICE_FAILED = -1;
	public static final int BAD_ANSWER = -2;
	public static final int BAD_SIGNATURE = -3;
	public static final int CANCELLED = -4;
	public static final int NOT_CONSUMABLE = -5;
	public static final int NO_SUBSCRIPTIONS = -6;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String PLAY_PACKAGE = "com.android.vending";

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Posts background-thread results to the main thread, whichever thread created the helper.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Set only once the service is bound and in-app billing is confirmed; cleared by dispose.
	 */
	private boolean mSetupDone = false;
	private boolean mDisposed = false;
	private boolean mSubscriptionsSupported = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	/**
	 * The three fields below hold the one pending purchase between launchPurchaseFlow and
	 * handleActivityResult. A new accepted launch overwrites them.
	 */
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// Holding the application context keeps the service binding and this helper from
		// referencing an activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	private void checkNotDisposed() {
		if (mDisposed) {
			throw new IllegalStateException("The billing helper was disposed of");
		}
	}

	private void checkSetupDone(String operation) {
		checkNotDisposed();
		if (!mSetupDone) {
			throw new IllegalStateException("Billing is not set up: cannot " + operation);
		}
	}

	/**
	 * Binds Play's billing service; the listener hears once, on the main thread, whether in-app billing is
	 * supported.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		if (mSetupDone) {
			throw new IllegalStateException("Billing is already set up");
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// dispose may run before the binder arrives; the late connection is then ignored
				// and the listener never hears.
				if (mDisposed) {
					return;
				}
				mService = IInAppBillingService.Stub.asInterface(service);
				// asInterface gives null for a null binder.
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE,
							"Google Play billing is not available"));
					return;
				}
				String packageName = mContext.getPackageName();
				try {
					int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != OK) {
						listener.onIabSetupFinished(new IabResult(response, "In-app billing is not supported"));
						return;
					}
					// Subscription support is optional: a non-OK answer only leaves the flag
					// false, and setup still succeeds.
					mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == OK;
					logDebug("In-app billing v3 supported; subscriptions " + (mSubscriptionsSupported ? "" : "not ") + "supported.");
					// Set inside the try, so if the second support check throws, setup stays
					// undone and SERVICE_FAILED is reported.
					mSetupDone = true;
				} catch (Exception e) {
					listener.onIabSetupFinished(new IabResult(SERVICE_FAILED, "The billing service failed during setup"));
					return;
				}
				// Reached only on success, because each failure branch above has already reported
				// and returned.
				listener.onIabSetupFinished(new IabResult(OK, "Billing is set up"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent serviceIntent = new Intent(BIND_ACTION).setPackage(PLAY_PACKAGE);
		// bindService returns false when no service matches the action and package, for instance
		// when Play is not installed. The listener then hears at once, on the calling thread.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE,
					"Google Play billing is not available"));
		}
	}

	/** Unbinds the service; the helper cannot be used afterwards. */
	public void dispose() {
		mSetupDone = false;
		if (mServiceConn != null) {
			// Unbinding only when a connection was registered avoids the exception unbindService
			// throws for an unknown connection.
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		// From here on, checkNotDisposed throws, and results already posted are dropped in their
		// main-thread runnables.
		mDisposed = true;
		mService = null;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	/**
	 * Opens Play's purchase screen for result on act; the outcome arrives through handleActivityResult,
	 * which act must call from its onActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
			listener.onIabPurchaseFinished(new IabResult(NO_SUBSCRIPTIONS, "Subscriptions are not supported"), null);
			return;
		}
		try {
			logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			// A bundle without RESPONSE_CODE counts as OK.
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Google Play refused to sell " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored only once Play has given a buy intent; handleActivityResult matches its
			// request code against mRequestCode.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			mPurchasingItemType = itemType;
			// The result comes to act's onActivityResult under requestCode. The empty Intent and
			// zero flags add nothing to the sender's own intent.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// Clears the listener stored just before a failed start, so a later result with the
			// same code is ignored.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(SERVICE_FAILED, "The purchase screen could not be opened"), null);
		}
	}

	/**
	 * Takes the purchase screen's result: true when it answers this helper's pending purchase (the listener
	 * then hears the outcome), false otherwise.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with other request codes, and results after the pending purchase has already
		// been answered, are left for the caller to handle.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback, so each pending purchase is answered at most once. A
		// listener that launches another purchase from its callback is not overwritten afterwards.
		mPurchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(BAD_ANSWER, "The purchase screen returned no data"), null);
			return true;
		}
		int responseCode = getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Success needs both RESULT_OK and response code 0. RESULT_OK with any other code reports
		// Play's code as the failure.
		if (resultCode == Activity.RESULT_OK && responseCode == OK) {
			if (purchaseData == null || dataSignature == null) {
				listener.onIabPurchaseFinished(new IabResult(BAD_ANSWER,
						"The purchase came back without data or signature"), null);
				return true;
			}
			Purchase purchase;
			try {
				purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(BAD_ANSWER, "The purchase data is not JSON"), null);
				return true;
			}
			// The parsed purchase still goes to the listener together with BAD_SIGNATURE, so the
			// listener can see which sku failed.
			if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
				listener.onIabPurchaseFinished(new IabResult(BAD_SIGNATURE,
						"The purchase of " + purchase.getSku() + " has a bad signature"), purchase);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(OK, "Purchased"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "The purchase failed"), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(CANCELLED, "The purchase was cancelled"), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(BAD_ANSWER, "The purchase screen gave an unknown result"), null);
		}
		return true;
	}

	/**
	 * Lists the owned purchases (in-app items, and subscriptions where supported) on a background thread;
	 * the listener hears on the main thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Filled by both queries. If the subscription query fails, the in-app purchases
				// already added stay in inv.
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					int response = queryPurchases(inv, ITEM_TYPE_INAPP);
					// Subscriptions are asked for only after the in-app query succeeds.
					if (response == OK && mSubscriptionsSupported) {
						response = queryPurchases(inv, ITEM_TYPE_SUBS);
					}
					result = new IabResult(response, response == OK ? "Owned items listed"
							: "Owned items could not be listed");
				} catch (JSONException e) {
					// This catch comes before the general one because JSONException is also an
					// Exception; a Purchase built from malformed data throws it.
					result = new IabResult(BAD_ANSWER, "An owned item is not JSON");
				} catch (Exception e) {
					result = new IabResult(SERVICE_FAILED, "The billing service failed while listing owned items");
				}
				final IabResult answer = result;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// No answer reaches a listener after dispose.
						if (!mDisposed) {
							listener.onQueryInventoryFinished(answer, inv);
						}
					}
				});
			}
		}).start();
	}

	/** Adds the owned purchases of one type whose signatures verify; those that fail are dropped. */
	private int queryPurchases(Inventory inv, String itemType) throws Exception {
		// A null token asks for the first page. Each later page is requested with the token Play
		// returned, until no token comes back.
		String continueToken = null;
		do {
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
			int response = getResponseCodeFromBundle(ownedItems);
			if (response != OK) {
				return response;
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists pair by index, so differing sizes make the whole page unusable.
			if (purchaseDataList == null || signatureList == null || signatureList.size() != purchaseDataList.size()) {
				return BAD_ANSWER;
			}
			for (int i = 0; i < purchaseDataList.size(); i++) {
				// Parsing runs before verification, so a malformed entry throws JSONException and
				// ends the whole query instead of being dropped.
				Purchase purchase = new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i));
				if (verifyPurchase(mSignatureBase64, purchaseDataList.get(i), signatureList.get(i))) {
					inv.addPurchase(purchase);
				} else {
					Log.w(TAG, "Dropped an owned item with a bad signature: " + purchase.getSku());
				}
			}
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		return OK;
	}

	/**
	 * Consumes an owned in-app item on a background thread; the listener hears on the main thread, with the
	 * same purchase it was given.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				// Only in-app items with a token can be consumed; other items fail without calling
				// Play.
				if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
					result = new IabResult(NOT_CONSUMABLE, "A " + purchase.getItemType() + " item cannot be consumed");
				} else if (TextUtils.isEmpty(purchase.getToken())) {
					result = new IabResult(NOT_CONSUMABLE, "The purchase of " + purchase.getSku() + " has no token");
				} else {
					try {
						int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
						result = new IabResult(response, response == OK ? "Consumed " + purchase.getSku()
								: "Google Play could not consume " + purchase.getSku());
					} catch (Exception e) {
						result = new IabResult(SERVICE_FAILED, "The billing service failed while consuming " + purchase.getSku());
					}
				}
				final IabResult answer = result;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mDisposed) {
							listener.onConsumeFinished(purchase, answer);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Asks Play for the details of skus of one type and adds those found to inv. Returns the billing
	 * response code: OK only when at least one sku was found.
	 */
	public int querySkuDetails(String itemType, Inventory inv, List<String> skus) throws Exception {
		checkSetupDone("querySkuDetails");
		Bundle querySkus = new Bundle();
		// Copied because the Bundle accepts only an ArrayList here.
		querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
		ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
		// With no DETAILS_LIST, Play's code is returned, or BAD_ANSWER when Play claimed OK. For
		// example, a bundle with RESPONSE_CODE 0 and no list gives -2.
		if (responseList == null) {
			int response = getResponseCodeFromBundle(skuDetails);
			return response != OK ? response : BAD_ANSWER;
		}
		if (responseList.isEmpty()) {
			// A list that is present but empty means none of the skus were found.
			return ITEM_UNAVAILABLE;
		}
		for (String json : responseList) {
			inv.addSkuDetails(new SkuDetails(itemType, json));
		}
		return OK;
	}

	/** As querySkuDetails, and also appends the details of each sku found to out. */
	public int querySkuInfor(String itemType, Inventory inv, List<String> skus, List<SkuDetails> out) throws Exception {
		int response = querySkuDetails(itemType, inv, skus);
		if (response == OK) {
			for (String sku : skus) {
				// out follows the order of skus and skips any sku with no details in inv.
				if (inv.getSkuDetails(sku) != null) {
					out.add(inv.getSkuDetails(sku));
				}
			}
		}
		return response;
	}

	/** True when signedData carries signature by the base64 X.509 RSA key (SHA1withRSA). */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// Any empty input fails verification instead of throwing.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The key is decoded and rebuilt on every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the UTF-8 bytes of the exact JSON string received, so the data
			// is checked exactly as Play sent it.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// A malformed key or signature, such as bad base64, is logged and treated as not
			// verified.
			Log.e(TAG, "Cannot check the signature: " + e);
			return false;
		}
	}

	private static int getResponseCodeFromBundle(Bundle b) {
		Object o = b.get("RESPONSE_CODE");
		// A missing code means OK. A Number of any kind, such as Integer or Long, gives its int
		// value; any other type is BAD_ANSWER.
		return o == null ? OK : o instanceof Number ? ((Number) o).intValue() : BAD_ANSWER;
	}

	private static int getResponseCodeFromIntent(Intent i) {
		// An intent with no extras is read as OK.
		return i.getExtras() == null ? OK : getResponseCodeFromBundle(i.getExtras());
	}
}
