package jp.co.imobile.android;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A spot's delivery setting from the ad server: how often its ads rotate and how, its house ads with the share
 * of slots they get, and the install conditions that decide which house ads this device may show.
 */
final class AdDeliverySetting {

    private final int id;
    private final boolean houseAdEnabled;
    private final int houseAdDeliverRate;
    private final int interval;
    private final AnimationType animationType;
    private final boolean refreshEnabled;
    private final List conditionGroups = new ArrayList();
    private final List houseAds = new ArrayList();
    private final List houseAdGroups = new ArrayList();
    private List resultGroups = new ArrayList();
    private int nextHouseAd = 0;

    private AdDeliverySetting(JSONObject json, AdPlacement placement) throws JSONException {
        this.id = json.getInt("id");
        this.houseAdEnabled = json.getBoolean("houseAd");
        this.houseAdDeliverRate = json.getInt("houseAdRate");
        this.interval = json.getInt("interval");
        this.animationType = AnimationType.valueOf(json.getString("animation"));
        this.refreshEnabled = json.getBoolean("refresh");
        JSONArray groups = json.getJSONArray("conditionGroups");
        for (int i = 0; i < groups.length(); i++) {
            this.conditionGroups.add(ConditionGroup.parse(groups.getJSONObject(i)));
        }
        JSONArray ads = json.getJSONArray("houseAds");
        for (int i = 0; i < ads.length(); i++) {
            this.houseAds.add(AdRequestController.parseAd(ads.getJSONObject(i), AdIconType.HOUSE_AD_ICON_IMAGE, placement));
            this.houseAdGroups.add(Integer.valueOf(ads.getJSONObject(i).optInt("cg")));
        }
    }

    /**
     * Asks the ad server for the spot's setting.
     */
    static AdDeliverySetting load(int partnerId, int mediaId, int spotId, AdSettings settings) throws AdRequestException {
        JSONObject json = AdRequestController.get(settings, "/setting", "pid=" + partnerId + "&mid=" + mediaId + "&asid=" + spotId);
        try {
            return new AdDeliverySetting(json, new AdPlacement(mediaId, spotId));
        } catch (JSONException e) {
            throw new AdRequestException(AdRequestResultType.SETTING_ERROR, "bad delivery setting: " + e.getMessage());
        }
    }

    final int getId() {
        return this.id;
    }

    /**
     * Checks the install conditions against the packages on the device: a house ad may show when every condition
     * of its group (cg, 0 for none) holds. The results go to the server with the next requests.
     */
    final synchronized void loadInstalledPackages(PackageManager packageManager) {
        List results = new ArrayList();
        List holding = new ArrayList();
        for (Object each : this.conditionGroups) {
            ConditionGroup group = (ConditionGroup) each;
            List entries = new ArrayList();
            boolean holds = true;
            List conditions = group.getConditions();
            for (int i = 0; i < conditions.size(); i++) {
                AdCondition condition = (AdCondition) conditions.get(i);
                InstallState state = isInstalled(packageManager, condition.getName()) ? InstallState.INSTALLED : InstallState.NOT_INSTALLED;
                holds &= condition.getOperation().holds(state);
                entries.add(new ResultEntry(new ResultEntryBuilder().setId(i).setState(state).setConditionType(condition.getConditionType())));
            }
            if (holds) {
                holding.add(Integer.valueOf(group.getId()));
            }
            results.add(new ResultGroup(new ResultGroupBuilder().setKey(String.valueOf(group.getId())).setResults(entries)));
        }
        for (int i = 0; i < this.houseAds.size(); i++) {
            Integer group = (Integer) this.houseAdGroups.get(i);
            ((TextAdDisplay) this.houseAds.get(i)).setFlag(group.intValue() == 0 || holding.contains(group));
        }
        this.resultGroups = results;
    }

    private static boolean isInstalled(PackageManager packageManager, String packageName) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    final synchronized AdLogEntry getLogEntry() {
        return new AdLogEntry(new AdLogEntryBuilder().setAdId(this.id).setTimestamp(System.currentTimeMillis()).setPayload(new AdLogPayload(this.resultGroups)));
    }

    /**
     * House ads take a share of the slots only when the spot has them on and i-mobile_HouseAdRandomDeliver allows
     * it; otherwise they only fill slots that found no ad.
     */
    final boolean isHouseAdEnabled() {
        return this.houseAdEnabled && AdLog.isHouseAdRandomDeliver();
    }

    /**
     * the percentage of slots that go to house ads
     */
    final int getHouseAdDeliverRate() {
        return this.houseAdDeliverRate;
    }

    final int getHouseAdCount() {
        return this.houseAds.size();
    }

    /**
     * true when a house ad may show on this device
     */
    final synchronized boolean hasHouseAd() {
        for (Object ad : this.houseAds) {
            if (((TextAdDisplay) ad).isFlag()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The next house ad that may show, in turn, or null.
     */
    final synchronized TextAdDisplay nextHouseAd() {
        for (int i = 0; i < this.houseAds.size(); i++) {
            TextAdDisplay ad = (TextAdDisplay) this.houseAds.get(this.nextHouseAd++ % this.houseAds.size());
            if (ad.isFlag()) {
                return ad;
            }
        }
        return null;
    }

    /**
     * milliseconds between one set of ads and the next
     */
    final int getFrequencySetting() {
        return this.interval * 1000;
    }

    final AnimationType getAnimationType() {
        return this.animationType;
    }

    final boolean isRefreshEnabled() {
        return this.refreshEnabled;
    }
}
