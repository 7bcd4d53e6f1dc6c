package jp.welvivo.iabgoogle;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

/**
 * Some API call to set ActivityResult. Therefore, we will start an proxy
 * activity to do these behavior.
 * 
 */

public class IABActivityProxy extends Activity {
	/**
	 * One request code is shared by every purchase flow below and by the cancelled result sent
	 * from the catch block.
	 */
	private static final int REQUEST_CODE = 6210129;
	public static final String TAG = "IabActivityProxy";
	private boolean isCreated = false;
	private boolean screenOpened = false;

	/** Notes that the flow opened Play's purchase screen: its result finishes the proxy. */
	@Override
	public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask,
			int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
		super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
		screenOpened = true;
	}

	/**
	 * The proxy always finishes after a result, whether or not the helper handled it, so each
	 * proxy serves a single purchase flow.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (!IABManager.getInstance().mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...

			super.onActivityResult(requestCode, resultCode, data);
		}
		Logger.log(TAG, "Finish proxy");
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (this.isCreated) {
			Logger.log(TAG, "Because we only need to create one proxy and now there is one proxy is running, we must finish this proxy");
			this.finish();
		} else if(!IABManager.getInstance().isSetupOK)
		{
			Logger.log(TAG, "You cannot buy because your account couldnt setup for purchase in app");
			this.finish();
		}else{
			this.isCreated = true;

			Logger.log(TAG, "Create one proxy");
			try {
				// If the intent has no extras bundle, this throws and the catch block below runs.
				String sku = getIntent().getExtras().getString("sku");
				String developerPayload = getIntent().getExtras().getString("developerPayload");
				String type = getIntent().getExtras().getString("typeinapp");

				// The type string picks which listener gets the outcome. Any other value,
				// including null, finishes the proxy without starting a flow, as does a flow
				// that ends before Play's purchase screen opens.
				if ("Subscribe".equals(type)) {
					IABManager.getInstance().mHelper.launchSubscriptionPurchaseFlow(this, sku, REQUEST_CODE, IABManager.getInstance()
							.mPurchaseFinishedListenerSubscribe, developerPayload);
				} else if ("BuyNotComsume".equals(type)) {
					IABManager.getInstance().mHelper.launchPurchaseFlow(this, sku, REQUEST_CODE,
							IABManager.getInstance().mPurchaseFinishedListenerBuyProductAndNotConsume, developerPayload);
				}else if("BuyAndComsume".equals(type)) {
					IABManager.getInstance().mHelper.launchPurchaseFlow(this, sku, REQUEST_CODE,
							IABManager.getInstance().mPurchaseFinishedListenerBuyProductAndComsume, developerPayload);
				}else if("BuyUnmanagedProduct".equals(type)){
					IABManager.getInstance().mHelper.launchPurchaseFlow(this, sku, REQUEST_CODE,
							IABManager.getInstance().mPurchaseFinishedListenerUnmanagedProduct, developerPayload);
				}
				if (!screenOpened) {
					Logger.log(TAG, "Finish proxy");
					this.finish();
				}

			} catch (Exception e) {
				Logger.log(TAG, "Exception: " + e.getMessage());
				e.printStackTrace();
				// Sends the helper a result code of 0 (RESULT_CANCELED) with no data, under the
				// same request code the flows use.
				IABManager.getInstance().mHelper.handleActivityResult(REQUEST_CODE, 0, null);
				Logger.log(TAG, "Finish proxy");
				this.finish();
			}
		}
	}
}
