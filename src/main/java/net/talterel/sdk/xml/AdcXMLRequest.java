/*
 * Downloads an ad feed with an HTTP GET and turns each ad element into an AdcAdData, accepting no
 * more than AdcUtils.getAppListCount() new ads across successive calls. parse first reads the
 * whole body into memory, closing the stream and shutting the client down whatever happens, then
 * runs a pull parser over the text decoded as UTF-8. The three counters and the list of loaded
 * article ids are instance state that outlives each parse call, so one instance serves one paging
 * sequence. The caller reads the counters after each parse to decide whether to advance the page
 * or retry.
 */
package net.talterel.sdk.xml;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import net.talterel.sdk.conversion.AdcConversionController;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.exception.AdcXMLRequestErrorExcepsion;
import net.talterel.sdk.exception.AdcXMLRequestTimeoutExcepsion;
import net.talterel.sdk.http.AdcHttpClient;
import net.talterel.sdk.http.AdcHttpGet;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;

final class AdcXMLRequest {

	/**
	 * Element names are matched ignoring case: AD opens and closes one record, and the end of ADS
	 * stops parsing early.
	 */
	private static final String AD = "ad";
	private static final String ADS = "ads";
	
	
	private static final String ARTICLE_ID = "article_id";
	private static final String APP_ID = "app_id";
	private static final String MARKET_ID = "store_app_id";
	private static final String TITLE = "title";
	private static final String DESCRIPTION = "description";
	private static final String DETAIL = "detail";
	private static final String CV_CONDITION = "cv_condition";
	private static final String NO_SEND_CV = "no_send_cv";
	private static final String LINK_URL = "link_url";
	private static final String MARKET_DISPLAY = "display_url";
	private static final String IMAGE_ICON = "image_icon_72";
	private static final String TYPE = "type";
	private static final String APP_SEARCHER = "app_searcher";
	private static final String STORE_APP_SEARCHER = "store_app_searcher";
	private static final String REWARD = "reward";
	private static final String POINT = "point";
	private static final String CATEGORY = "category";
	private static final String CATEGORY_ID = "category_id";
	private static final String IMP_URL = "beacon_url";
	private static final String PRICE = "price";
	private static final String OLD_PRICE = "price_old";
	

	
	
	/**
	 * Ads seen in the last response; parse zeroes this and the skip count on every call.
	 */
	private int xmlRecordCount = 0;
	/**
	 * Ads accepted; unlike the other counters it carries over between parse calls until it reaches
	 * the page size.
	 */
	private int xmlLoadCount = 0;
	/**
	 * New ads dropped in the last response because the accepted count had already reached the page
	 * size.
	 */
	private int xmlSkipCount = 0;
	/**
	 * Article ids already returned by this instance. An ad whose id is listed is ignored without
	 * touching any counter, even when the repeat is in the same response.
	 */
	private ArrayList<String> loadDataList = new ArrayList<String>();
	
	public AdcXMLRequest() {
	
	}
	
	
	private boolean isLoadedAdData(String articleId) {
		return loadDataList.contains(articleId);
	}

	protected int getXmlLoadCount() {
		return xmlLoadCount;
	}

	protected int getXmlRecordCount() {
		return xmlRecordCount;
	}

	protected int getXmlSkipCount() {
		return xmlSkipCount;
	}

	public ArrayList<AdcAdData> parse(final String url) throws  AdcXMLRequestErrorExcepsion, AdcXMLRequestTimeoutExcepsion {

		// Reset only once the previous sequence filled a page. With a page size of 10: the first
		// call accepts 6, so the next call starts at 6 and takes 4 more, and the call after that
		// starts again from 0.
		if (xmlLoadCount == AdcUtils.getAppListCount()) {
			xmlLoadCount = 0;
		}
		xmlRecordCount = 0;
		xmlSkipCount = 0;
		
		final ArrayList<AdcAdData> list = new ArrayList<AdcAdData>();
		AdcAdData adData = null;

		InputStream inputStream = null;
		String string = null;
		
		final XmlPullParser parser = Xml.newPullParser();
		byte[] byteData = null;
		ByteArrayOutputStream buffer = null;
		boolean parseEnd = false;
		boolean canDelivered = true;

		AdcHttpClient client = new AdcHttpClient(); 
		try {
			HttpResponse response = client.execute(new AdcHttpGet(url));
			final int statusCode = response.getStatusLine().getStatusCode();
			AdcLog.debug("HTTP Status code:" + statusCode); 
			if (statusCode == 200) {
				inputStream = response.getEntity().getContent();

				buffer = new ByteArrayOutputStream();
				byte[] tmpbyte = new byte[1024];
				// Copies the body in 1 KB chunks until read reports end of stream.
				for (int i = 0; (i = inputStream.read(tmpbyte)) != -1;) {
					buffer.write(tmpbyte, 0, i);
				}
				byteData = buffer.toByteArray();
				
				// An empty body is turned into an empty result below, with the record and skip
				// counts left at zero.
				if (byteData.length == 0) {
					byteData = null;
				}
			} else {
				AdcLog.error("HTTP Status code:" + statusCode);
				throw new AdcXMLRequestErrorExcepsion("Http Status Error:" + statusCode);
			}
			
		} catch (SocketTimeoutException exception) {
			AdcLog.error("SocketTimeoutException", exception);
			throw new AdcXMLRequestTimeoutExcepsion(exception);
		} catch (Exception exception) {
			AdcLog.error("xmk request error:" + exception);
			throw new AdcXMLRequestErrorExcepsion(exception);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (buffer != null) {
					buffer.close();
				}
			} catch (Exception e) {
				AdcLog.error(e.getMessage());
			}

			// Runs after success or failure, so each call releases its own client.
			client.getConnectionManager().shutdown();
		}
		
		if (byteData == null) {
			return list;
		}

		try {
			string = new String(byteData, "UTF-8");
			parser.setInput(new StringReader(string));
			
			// Stops at the end of the document or once the closing ADS tag sets parseEnd.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && parseEnd == false; event = parser.next()) {
				switch (event) {
				case XmlPullParser.START_TAG:
					final String startName = parser.getName();
					// Each new ad starts as deliverable; only a store_app_searcher element can
					// change that.
					if (startName.equalsIgnoreCase(AD)) {
						adData = new AdcAdData();
						canDelivered = true;
					} else if (adData != null) { 
					
						// Child elements that come before the first ad are ignored because adData
						// is still null.
						if (startName.equalsIgnoreCase(ARTICLE_ID)) {
							adData.setArticleId(parser.nextText());
						} else if (startName.equalsIgnoreCase(APP_ID)) {
							adData.setAppId(parser.nextText());
						} else if (startName.equalsIgnoreCase(MARKET_ID)) {
							adData.setMarketId(parser.nextText());
						} else if (startName.equalsIgnoreCase(TITLE)) {
							adData.setTitle(parser.nextText());
						} else if (startName.equalsIgnoreCase(DESCRIPTION)) {
							adData.setDescription(parser.nextText());
						} else if (startName.equalsIgnoreCase(DETAIL)) {
							adData.setDetail(parser.nextText());
						} else if (startName.equalsIgnoreCase(CV_CONDITION)) {
							adData.setCvCondition(parser.nextText());
						} else if (startName.equalsIgnoreCase(LINK_URL)) {
							adData.setLinkUrl(parser.nextText());
						} else if (startName.equalsIgnoreCase(MARKET_DISPLAY)) {
							adData.setMarketName(parser.nextText());
						} else if (startName.equalsIgnoreCase(TYPE)) {
							adData.setType(parser.nextText());
						} else if (startName.equalsIgnoreCase(IMAGE_ICON)) {
							adData.setImageIcon(parser.nextText());
						} else if (startName.equalsIgnoreCase(APP_SEARCHER)) {
							adData.setAppSearcher(parser.nextText());
						} else if (startName.equalsIgnoreCase(REWARD)) {
							// Non-numeric text makes the Integer constructor or Float.parseFloat
							// throw, which fails the whole response through the handler below.
							adData.setReward(new Integer(parser.nextText()));
						} else if (startName.equalsIgnoreCase(POINT)) {
							adData.setPoint(Float.parseFloat(parser.nextText()));
						} else if (startName.equalsIgnoreCase(CATEGORY)) {
							adData.setCategory(parser.nextText());
						} else if (startName.equalsIgnoreCase(CATEGORY_ID)) {
							adData.setCategoryId(new Integer(parser.nextText()));
						} else if (startName.equalsIgnoreCase(IMP_URL)) {
							adData.setImpUrl(parser.nextText());
						} else if (startName.equalsIgnoreCase(PRICE)) {
							adData.setPrice(new Integer(parser.nextText()));
						} else if (startName.equalsIgnoreCase(OLD_PRICE)) {
							adData.setOldPrice(new Integer(parser.nextText()));
						} else if (startName.equalsIgnoreCase(STORE_APP_SEARCHER)) {
							// Only decides delivery; the value is not stored on the ad.
							canDelivered = AdcUtils.canDeliveredAdData(parser.nextText());
						} else if (startName.equalsIgnoreCase(NO_SEND_CV)) {
							adData.setConversionActionType(parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					String endName = parser.getName();
					if (endName.equalsIgnoreCase(AD) && adData != null) {
						xmlRecordCount++;
						boolean addLoadList = false;
						// Ads already in loadDataList are not counted as skipped.
						if (!isLoadedAdData(adData.getArticleId())) {
							// Once the limit is reached, every new ad left in the response counts
							// as skipped, which tells the controller not to advance the page.
							if (xmlLoadCount >=  AdcUtils.getAppListCount()) {
								xmlSkipCount++;
							} else {
								if (canDelivered) {
									// The installed flag comes from the package named by
									// app_searcher. The later override from sent conversion data
									// changes only the ad object, not this local value.
									final boolean isInstalled = AdcUtils.isPackageInstalled(adData.getAppSearcher());
									adData.setInstalled(isInstalled);
									addLoadList = true;
	
									if(AdcConversionController.isSendedConversionData(adData)) {
										adData.setInstalled(true);
									}
	
									// Every deliverable new ad gets its conversion data saved
									// once, even if it is filtered out just below.
									if (AdcConversionController.isSavedConversionData(adData) == false) {
										AdcConversionController.saveConversionData(adData);
									}
										
									// The condition reduces to isInstalled &&
									// !useInstalledListItem(), so installed apps are dropped
									// unless that setting allows them.
									if (isInstalled == true && (isInstalled == false || AdcUtils.useInstalledListItem() == false)) {
										addLoadList = false;
									}
	
									if (addLoadList) {
										xmlLoadCount++;
										list.add(adData);
										loadDataList.add(adData.getArticleId());
									}
								} else {
									AdcLog.debug("deivered NG:" + adData.getTitle());
								}
							}
						}
					} else if (endName.equalsIgnoreCase(ADS)) {
						parseEnd = true;
					}
					break;
				}
			}
		} catch (Exception exception) {
			// The ads built from this response are discarded, but ids and accepted counts recorded
			// before the failure stay in the instance.
			AdcLog.error("xml parse exception", exception);
			throw new AdcXMLRequestErrorExcepsion(exception);
		}

		return list;
	}
}
