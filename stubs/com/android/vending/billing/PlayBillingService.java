/*
 * Stand-in for the Google Play billing service: it knows a few products and sells nothing. Billing is
 * supported, nothing is owned, a known product's buy intent opens PurchaseScreen (which comes back
 * cancelled), and a consume answers "item not owned". Bound in place of Play's service (the start command
 * and the tests register it for the helper's bind intent).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {

	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_DEVELOPER_ERROR = 5;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	/** productId, type, price in micros of yen, title, description. */
	private static final String[][] PRODUCTS = {
			{ "gem_pack_small", "inapp", "120000000", "Gem pack (small)", "100 gems" },
			{ "gem_pack_large", "inapp", "980000000", "Gem pack (large)", "1000 gems" },
			{ "tower_unlock", "inapp", "360000000", "Tower unlock", "Unlocks every tower" },
			{ "monthly_pass", "subs", "500000000", "Monthly pass", "Daily bonus for a month" } };

	protected final Context context;

	public PlayBillingService(Context context) {
		this.context = context.getApplicationContext();
	}

	protected static String[] product(String sku, String type) {
		for (String[] product : PRODUCTS) {
			if (product[0].equals(sku) && product[1].equals(type)) {
				return product;
			}
		}
		return null;
	}

	private static boolean known(int apiVersion, String type) {
		return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type));
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return known(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = new Bundle();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (!known(apiVersion, type) || skus == null) {
			answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return answer;
		}
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skus) {
				String[] p = product(sku, type);
				if (p != null) {
					long micros = Long.parseLong(p[2]);
					// Prices are always in yen here (price_currency_code JPY, and price as whole
					// yen, so 120000000 micros gives ¥120), whereas Play answers in the user's own
					// currency.
					details.add(new JSONObject().put("productId", p[0]).put("type", p[1]).put("price", "\u00a5" + micros / 1000000)
							.put("price_amount_micros", micros).put("price_currency_code", "JPY").put("title", p[3])
							.put("description", p[4]).toString());
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (!known(apiVersion, type) || product(sku, type) == null) {
			answer.putInt("RESPONSE_CODE", known(apiVersion, type) ? RESULT_ITEM_UNAVAILABLE : RESULT_DEVELOPER_ERROR);
			return answer;
		}
		Intent screen = new Intent(context, PurchaseScreen.class).putExtra("sku", sku).putExtra("type", type)
				.putExtra("packageName", packageName).putExtra("developerPayload", developerPayload);
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(), screen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", known(apiVersion, type) ? RESULT_OK : RESULT_DEVELOPER_ERROR);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		// The purchaseToken is ignored, so any token answers RESULT_ITEM_NOT_OWNED, whereas Play
		// consumes the purchase the token names.
		return apiVersion >= 3 ? RESULT_ITEM_NOT_OWNED : RESULT_DEVELOPER_ERROR;
	}
}
