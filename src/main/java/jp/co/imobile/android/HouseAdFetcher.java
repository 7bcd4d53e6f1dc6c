/*
 * Builds a single ad result for one placement, choosing between a normal delivered ad and a house
 * ad. buildAdResults fills one AdRequestParams from the controller and the delivery setting's log
 * entry, and loads installed packages while a context is still reachable. A random draw against
 * the house-ad rate then picks which request receives those same params. An AdInfo built from the
 * params afterwards decides whether the result is reported as SUCCEED_HOUSE_AD or SUCCEED_DELIVER.
 */
package jp.co.imobile.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 発注外広告を管理するクラスです
 *
 */
final class HouseAdFetcher extends AdController {

    HouseAdFetcher(Context context, int placementId, int width, int height) {
        super(context, placementId, width, height);
        // Assigns the inherited requestController a controller built from this placement, this
        // size and the inherited settings field.
        this.requestController = new AdRequestController(placementId, width, height, settings);
    }

    @Override
    final List buildAdResults() throws AdRequestException {
        // The setting is read before the log entry and params are taken from it.
        getDeliverySetting().getFrequencySetting();

        AdRequestParams params = new AdRequestParams();

        AdLogEntry log = getDeliverySetting().getLogEntry();

        fillRequestParams(params);

        log.writeTo(params);

        AdDeliverySetting setting = getDeliverySetting();

        Context c = getContext();
        // Without a context the installed packages are not loaded, and the build goes on with only
        // a debug log.
        if (c == null) {
            AdLog.debug("removed week ref", this, "type:", "buildAdv");
        } else {
            setting.loadInstalledPackages(c.getPackageManager());
        }

        Advertisement ad = null;

        if (!setting.isHouseAdEnabled()) {
            ad = requestAd(params, getSpotInfo());
        } else {
            boolean selectHouseAd = false;
            if (setting.getHouseAdDeliverRate() > 0) {
                // nextInt(100) + 1 gives 1 to 100. A rate of 30 therefore selects a house ad when
                // the draw is 1 to 30, about 30 percent of the time. A rate of 100 or more selects
                // one on every draw, provided a house ad exists.
                int probability = AdLog.random.nextInt(100) + 1;
                int deliverRage = setting.getHouseAdDeliverRate();

                AdLog.debug("house ad probability ", this, ", houseAd deliverRage:",
                        new StringBuilder().append(deliverRage).toString(), ", probability:",
                        new StringBuilder().append(probability).toString());

                if ((deliverRage >= probability) && (setting.hasHouseAd())) {
                    ad = requestHouseAd(params, setting);
                    AdLog.info("select house ad", this, ", advertisementId:",
                            new StringBuilder().append(ad.getAdvertisementId()).toString());
                    selectHouseAd = true;
                }

            }

            // Reached when house ads are enabled but the draw missed, the rate is zero, or no
            // house ad exists. An empty normal ad is followed by a house-ad request that uses the
            // same params.
            if (!selectHouseAd) {
                ad = requestAd(params, getSpotInfo());
                if ((ad.isEmpty()) && (setting.hasHouseAd())) {
                    Advertisement houseAd = requestHouseAd(params, setting);
                    AdLog.info("changed it into house ad from not found ad", this, ", sourceAdvertisementId:",
                            new StringBuilder().append(ad.getAdvertisementId()).toString(), ", houseAdvertisementId:",
                            new StringBuilder().append(houseAd.getAdvertisementId()).toString());
                }
            }

        }

        AdInfo entry = new AdInfo(params);

        List<AdResultPair> results = new ArrayList<AdResultPair>();
        AdRequestResult result = AdRequestResult.create(getDeliverySetting(), getSpotInfo(), entry.isHouseAd() ? AdRequestResultType.SUCCEED_HOUSE_AD : AdRequestResultType.SUCCEED_DELIVER);
        results.add(new AdResultPair(entry, result));
        return results;
    }

}
