/*
 * Requests a batch of adCount ads at once and turns them into result pairs. startRequest checks
 * the controller status and, when everything is ready, runs an AdRequestTask on the shared
 * executor. buildAdResults plans each position as a house ad, a random draw or a normal ad from
 * the house-ad settings. It then requests one ad per position with freshly filled parameters and
 * pairs an AdInfo built from those parameters with a success result.
 */
package jp.co.imobile.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

final class MixedAdRequest extends AdController{
	
    /**
     * Number of ads per batch; it sizes the type plan and the request loop and is copied to the
     * request controller on every start.
     */
    int adCount;
	
	MixedAdRequest(final Context initialContext, final int userId,
            final int appId, final int spotId, final int adCount){
		super(initialContext, userId, appId, spotId);
		this.requestController = new AdRequestController(userId, appId, spotId, this.settings, adCount);
		this.adCount = adCount;
	}
	
	/**
	 * Falls back to a house ad only when the source ad is null or empty and the setting has one;
	 * the source id is logged as 0.
	 */
	private void handleNotFoundAd(final AdRequestParams params,
            final Advertisement sourceAdv, final AdDeliverySetting setting) throws AdRequestException {
        if (sourceAdv == null || sourceAdv.isEmpty()) {
            if (setting.hasHouseAd()) {
                // ハウス広告を出す
                Advertisement houseAdvertisement = requestHouseAd(params, setting);
                AdLog.info("changed it into house ad from not found ad",
                        this, ", sourceAdvertisementId:", String.valueOf(0), ", houseAdvertisementId:", String.valueOf(houseAdvertisement.getAdvertisementId()));
            }
        }
    }
    
    @Override
    protected final AdRequestStatus startRequest(final AdDeliveryHandler handler) {
        AdRequestStatus status;
        try {
        	this.requestController.adCount = this.adCount;
            
            AdRequestSession session = new AdRequestSession(this, handler);
            
            // リクエストできるか確認
            status = getStatus();
            if (status != AdRequestStatus.ALL_READY) {
                // リクエストできない場合は、ステータスを返す
                return status;
            }
            
            AdLog.info("beginRequestAd -> start execute async", this);
            // The task handle is stored so the running request can be tracked. A rejected submit
            // skips this step and still returns SUCCEED.
            Future<?> task = AdLog.executor.submit(new AdRequestTask(this, session));
            this.asyncTask.set(task);
        } catch (RejectedExecutionException e) {
            // 実行を拒否された場合も成功として扱う
        }
        status = AdRequestStatus.SUCCEED;
        return status;
    }
    
    @Override
    final List buildAdResults() throws AdRequestException{
		List adResultPairs = new ArrayList();
		AdDeliverySetting setting = getDeliverySetting();
		setting.getFrequencySetting();

		// リクエスト回数分のAdTypeの配列を生成
		AdType[] types = new AdType[adCount];
		int index = 0;
		if (setting.isHouseAdEnabled() == true) {
		    // ハウス広告余力
		    Double houseAvailablePvNum = adCount * (setting.getHouseAdDeliverRate() / 100d);
		    
		    // With more house ads than that share (say 3 > 1.5), intValue() fills 1 position.
		    // Otherwise the share is floored and exactly getHouseAdCount() positions are filled,
		    // for example 1 when there is one house ad.
		    if (setting.getHouseAdCount() > houseAvailablePvNum) {
		        for (index = 0; index < houseAvailablePvNum.intValue(); index++) {
		            types[index] = AdType.HOUSE;
		        }
		    } else {
		        houseAvailablePvNum = Math.floor(houseAvailablePvNum);
		        for (index = 0; index < setting.getHouseAdCount(); index++) {
		            types[index] = AdType.HOUSE;
		        }
		    }
		    
		    // A fractional share becomes one RANDOM position: 1.5 leaves 0.5, so the plan reads
		    // HOUSE, RANDOM, then NORMAL. After the floor in the else branch the remainder is
		    // always 0, so that branch never adds RANDOM.
		    if ( houseAvailablePvNum % 1 != 0)  {
		        types[index] = AdType.RANDOM;
		        index = index + 1;
		    }
		}
		
		// Every position not taken by HOUSE or RANDOM requests a normal ad; in the example these
		// are positions 2 to 4.
		for (;index < adCount; index++) {
		    types[index] = AdType.NORMAL;
		}
		
		Context context = getContext();
		// A null context only skips loading installed packages into the setting; the requests
		// below still run.
		if (context == null) {
		    AdLog.debug("removed week ref", this, "type:","buildAdv");
		} else {
		    setting.loadInstalledPackages(context.getPackageManager());
		}
		// 順次広告取得
		for(int order = 0 ; order < adCount ; order++){
			// Parameters are built anew for each position from the controller's fields and the
			// setting's log entry.
			AdRequestParams params = new AdRequestParams();
			AdLogEntry packageStats = setting.getLogEntry();
			fillRequestParams(params);
			packageStats.writeTo(params);
			
		    AdType type = types[order];
		    AdDeliverySetting deliverySetting = getDeliverySetting();
			switch (type) {
	        case HOUSE:
	            Advertisement advertisement = requestHouseAd(params, deliverySetting);
	            if (advertisement == null) {
	                // ハウス広告がみつからなかった場合はもう一回広告取得
	                advertisement = requestAd(params, getSpotInfo());
	            }
	            break;
            case NORMAL:
                Advertisement advv = requestAd(params, getSpotInfo());
                
                if (advv == null || advv.isEmpty()) {
                    handleNotFoundAd(params, advv, deliverySetting);
                }
                break;
            case RANDOM:
                // 確率算出
                int probabilityNum = AdLog.random.nextInt(100) + 1;
                
                int houseAdRate = deliverySetting.getHouseAdDeliverRate();
                AdLog.debug("house ad probability ", this
                        , ", houseAd deliverRage:", String.valueOf(houseAdRate), ", probability:", String.valueOf(probabilityNum));
                if (houseAdRate >= probabilityNum && deliverySetting.hasHouseAd()) {
                    // ハウス広告を取得
                    Advertisement advertisement2 = requestHouseAd(params, deliverySetting);
                    AdLog.info("select house ad", this, ", advertisementId:", String.valueOf(advertisement2.getAdvertisementId()));
                } else {
                    
                    // ハウス広告の抽選にもれた場合は通常の広告を取得する
                    Advertisement advv2 = requestAd(params, getSpotInfo());
                    
                    if (advv2 == null || advv2.isEmpty()) {
                        handleNotFoundAd(params, advv2, deliverySetting);
                    }
                }
                break;
            default:
                break;
            }
		    // The result type depends on whether the built AdInfo reports itself as a house ad,
		    // not on which branch ran.
		    AdInfo adv = new AdInfo(params);
		    AdRequestResultType resultType = adv.isHouseAd() ? AdRequestResultType.SUCCEED_HOUSE_AD
		                                                       : AdRequestResultType.SUCCEED_DELIVER;	
		    AdRequestResult result = AdRequestResult.create(getDeliverySetting(), getSpotInfo(), resultType);
			adResultPairs.add(new AdResultPair(adv,result));
		}
		return adResultPairs;
	}
}
