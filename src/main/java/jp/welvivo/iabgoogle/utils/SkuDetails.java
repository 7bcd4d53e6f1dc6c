package jp.welvivo.iabgoogle.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as Google Play lists them (one entry of DETAILS_LIST).
 */
public class SkuDetails {
	private final String mItemType;
	private final String mSku;
	private final String mJson;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		mItemType = itemType;
		mJson = jsonSkuDetails;
		mSku = new JSONObject(jsonSkuDetails).optString("productId");
	}

	public String getSku() {
		return mSku;
	}

	public String getType() {
		return mItemType;
	}

	public String getJson() {
		return mJson;
	}
}
