/*
 * Drives paged ad loading. It builds the feed URL from the device language, the current page
 * number and the page size, passes it to a single AdcXMLRequest, and appends the results to
 * dataList. It then reports the outcome to the object given to setXMLRequestListener, whenever
 * that object implements the matching listener interface. Paging state lives in this object and in
 * the request's loaded-id list, so reset must be called to start over.
 */
package net.talterel.sdk.xml;

import java.text.MessageFormat;
import java.util.ArrayList;

import net.talterel.sdk.AdcConstants;
import net.talterel.sdk.conversion.AdcConversionController;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.exception.AdcXMLRequestErrorExcepsion;
import net.talterel.sdk.exception.AdcXMLRequestTimeoutExcepsion;
import net.talterel.sdk.listener.AdcNetworkNotifyListener;
import net.talterel.sdk.listener.AdcXMLRequestListener;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;

public final class AdcXmlController implements AdcConstants {
	/**
	 * May implement AdcXMLRequestListener, AdcNetworkNotifyListener, both or neither; each
	 * callback is made only when the instanceof check passes.
	 */
	private Object object;
	private int nextPageNumber = 1;
	private boolean isNextData = true;
	private ArrayList<AdcAdData> dataList = new ArrayList<AdcAdData>();
    private AdcXMLRequest request = new AdcXMLRequest();
	
    public AdcXmlController() {
		
	}
    
    public ArrayList<AdcAdData> getDataList() {
		return dataList;
	}
	
	public int getNextPageNumber() {
		return nextPageNumber;
	}
	
	public boolean isNextData() {
		return isNextData;
	}

	/**
	 * Fetches the next page, recursing to retry until a page has been filled or the feed runs
	 * short, and returns the accumulated list, which is the same live object that getDataList
	 * returns.
	 */
	public ArrayList<AdcAdData> request() {
        final MessageFormat oSrc = new MessageFormat("http://t.adnetwork.example/ad/p/txt?_loc=1&_lang={0}&_page={1}&_count={2}");
        final String url = oSrc.format(new String[] { AdcUtils.getContext().getResources().getConfiguration().locale.getLanguage(), new Integer(nextPageNumber).toString(),
                new Integer(AdcUtils.getAppListCount()).toString() });
        AdcLog.debug("URL:" + url);

        try {
            // When offline, the method returns early without notifying the request listener or
            // sending conversion data.
            if (AdcUtils.isNextworkConnected() == false) {
                AdcLog.error("nextwork not reachable");
                if (this.object instanceof AdcNetworkNotifyListener) {
                    ((AdcNetworkNotifyListener)object).onAdcRequestNotReachableStatusError();
                }

                return dataList;
            }

            this.dataList.addAll(request.parse(url));
            
            // When ads were skipped the page number stays the same, so the next request fetches
            // that page again and the already-loaded ids are filtered out.
            if (this.request.getXmlSkipCount() == 0) {
                this.nextPageNumber++;
            }
            
            // A response shorter than the page size that did not fill the page ends paging. A full
            // response that still fell short because of filtering triggers a retry.
            if (request.getXmlRecordCount() < AdcUtils.getAppListCount() && request.getXmlLoadCount() < AdcUtils.getAppListCount()) {
                this.isNextData = false;
            } else if (request.getXmlLoadCount() < AdcUtils.getAppListCount()) {
                AdcLog.debug("****** retry next request *****");
                // The inner call's result is returned directly, so the listener and
                // sendConversionData run only in the innermost call.
                return request();
            }
            
            if (object instanceof AdcXMLRequestListener) {
                ((AdcXMLRequestListener) this.object).onAdcXMLRequestSucceful();
            }
            
        } catch (AdcXMLRequestErrorExcepsion exception) {
            if (object instanceof AdcXMLRequestListener) {
                ((AdcXMLRequestListener) this.object).onAdcXMLRequestError(exception);
            }
        } catch (AdcXMLRequestTimeoutExcepsion exception) {
            if (object instanceof AdcXMLRequestListener) {
                ((AdcXMLRequestListener) this.object).onAdcXMLRequestTimeout(exception);
            }
        }

        // Runs after success and after either request exception.
        AdcConversionController.sendConversionData();
        
        return this.dataList;
    }
    
    public void reset() {
        this.nextPageNumber = 1;
        this.isNextData = true;
        this.dataList = new ArrayList<AdcAdData>();
        this.request = new AdcXMLRequest();
    }
	
	public void setXMLRequestListener(final Object object) {
		this.object = object;
	}

}
