package net.cyvenor.sdk;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * A campaign as the server's detail JSON gives it (keys appId, campaign, appName, packageName, price,
 * rewardEndUser or currencyAmount, sdkFlag, url), from which an Offer is made and the store URL is built.
 */
class OfferBuilder {

	private String appId;
	private String campaignId;
	private JSONObject json = new JSONObject();

	protected void setAid(String aid) {
		this.appId = aid;
	}

	protected void setAppId(String appId) {
		this.appId = appId;
	}

	protected void setCampaign(String campaign) {
		this.campaignId = campaign;
	}

	protected void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	/** The campaign's JSON; its appId and campaign, where given, replace those set before. */
	protected void setJson(JSONObject json) {
		this.json = json;
		appId = json.optString("appId", appId);
		campaignId = json.optString(Const.CAMPAIGN_KEY, campaignId);
	}

	protected String getAppId() {
		return appId;
	}

	protected String getCampaignId() {
		return campaignId;
	}

	protected String getAppName() {
		return json.optString("appName", "");
	}

	protected String getPackageName() {
		return json.optString(Const.PACKAGE_NAME_JSON_KEY, "");
	}

	protected String getPrice() {
		return json.optString("price", "0");
	}

	protected int getSdkFlag() {
		return json.optInt(Const.SDK_FLAG_KEY, 0);
	}

	protected int getRewardEndUser() {
		return json.optInt("rewardEndUser", json.optInt("currencyAmount", 0));
	}

	/**
	 * The store page of the campaign's app: the campaign's url, or the market page of its package,
	 * with a referrer that names the campaign, the end user and the scenario. Null without either.
	 */
	protected String buildUrl(String cuid, String scn) {
		String url = json.optString(Const.URL_KEY, "");
		if (url.length() == 0) {
			if (getPackageName().length() == 0) {
				return null;
			}
			url = "market://details?id=" + getPackageName();
		}
		try {
			String referrer = "aid=" + enc(appId) + "&campaign=" + enc(campaignId) + "&cuid=" + enc(cuid) + "&scn=" + enc(scn);
			return url + (url.indexOf('?') < 0 ? "?" : "&") + "referrer=" + enc(referrer);
		} catch (Exception e) {
			return url;
		}
	}

	private static String enc(String value) throws Exception {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
