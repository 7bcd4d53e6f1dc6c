/*
 * Static helpers that hold one process-wide Context and AdcConfig and use them to read settings
 * from the host app's manifest meta-data, check which packages are installed, build URLs and a
 * user-agent string, and derive a lasting device identifier. setContext must be called before most
 * other methods: most of them throw AdcContextNullPointerException when no context is set, and a
 * few use it without that check. getDeviceId works out the device id on first use and caches it in
 * a static field. getEuid, getReuid and getCvCheckSum all build on that id. A random fallback id
 * is saved to an app-private properties file, so later runs reuse it.
 */
package net.talterel.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import net.talterel.sdk.AdcConstants;
import net.talterel.sdk.config.AdcConfig;
import net.talterel.sdk.exception.AdcContextNullPointerException;
import net.talterel.sdk.exception.AdcSecurityException;

public final class AdcUtils implements AdcConstants {

	/**
	 * Set through setConfig; while it is null, getAppAad and getAppSuID return null.
	 */
	private static AdcConfig config;
	
	/**
	 * Shared by every method here that touches the platform; set through setContext.
	 */
	private static Context context;
	
	/**
	 * Cache for getDeviceId: while it is non-empty, the stored value is returned at once and none
	 * of the id sources are read again.
	 */
	private static String deviceId = "";
	
	/**
	 * Package names that checkSecurity looks up; if any one of them is installed, the security
	 * check fails.
	 */
	private static String[] rootPackageList = {
		"com.noshufou.android.su",
		"android.tether",
		"com.keramidas.TitaniumBackup",
		"com.koushikdutta.rommanager.license",
		"net.szym.barnacle",
		"com.z4mod.z4root"
	};
	
	public static String addUrlParam(String urlString, String key, String value) {
		
		String addedUrl = urlString;
		
		if (value != null) {
			
			final MessageFormat baseUrl = new MessageFormat("{0}://{1}{2}{3}");
			
			URL url;
			try {
				url = new URL(urlString);
			} catch (MalformedURLException e) {
				AdcLog.error("addUrlParam error:", e);
				return addedUrl;
			}
			
			String protocol = url.getProtocol();
			String host = url.getHost();
			// getPort returns -1 when the URL names no port, so ":port" is only added for an
			// explicit one.
			String port = url.getPort() == -1 ? "" : ":" + new Integer(url.getPort()).toString();
			String path = url.getPath();
			
			final String[] base = {protocol, host, port, path};
			
			String tempUrlString = baseUrl.format(base);
			
			StringBuffer temp =new StringBuffer(tempUrlString);
			
			String paramString = url.getQuery();
			if (!StringUtils.isEmpty(paramString)) {
				
				// Each pair is split at '=': a part with no '=' is stored with an empty value, and
				// anything after a second '=' is not kept.
				String[] params = paramString.split("&");
				LinkedHashMap<String, String> newParams = new LinkedHashMap<String, String>();
				for (int i = 0;i < params.length;i++) {
					String[] pair = params[i].split("=");
					
					newParams.put(pair[0], pair.length > 1 ? pair[1] : "");
				}
			
				// Because the map is a LinkedHashMap, an existing key keeps its first position and
				// only its value is replaced. A new key is appended at the end.
				newParams.put(key, URLEncoder.encode(value));
				Iterator<Map.Entry<String, String>> set = newParams.entrySet().iterator();
				MessageFormat query = new MessageFormat("{0}{1}={2}");
				StringBuffer buffer = new StringBuffer();
				
				while (set.hasNext()) {
					Map.Entry<String,String> entry = set.next();
					// The first entry is prefixed with '?' and each later one with '&'.
					if (StringUtils.isEmpty(buffer.toString())) {
						final String[] qargs = {"?", entry.getKey(), entry.getValue()};
						buffer.append(query.format(qargs));
					} else {
						final String[] qargs = {"&", entry.getKey(), entry.getValue()};
						buffer.append(query.format(qargs));
					}
				}
				
				temp.append(buffer.toString());
			} else {
				MessageFormat format = new MessageFormat("?{0}={1}");
				String[] params = {key, URLEncoder.encode(value)};
				temp.append(format.format(params));
			}

			addedUrl = temp.toString();
		}
		
		return addedUrl;
	}

	/**
	 * Returns true when no store package is named. Otherwise it returns true only if that package
	 * is installed on the device.
	 */
	public static boolean canDeliveredAdData(String storePackageName) {
		
		boolean ret = true;
		
		if (StringUtils.isEmpty(storePackageName)) {
			ret = true;
		} else {
			AdcLog.debug("check deliverred:" + storePackageName);
			
			// Only at verbose log level: logs the label and package of every ACTION_MAIN activity,
			// sorted by display name, to help diagnose the lookup.
			if (ADC_LOG_LEVEL == AdcLog.LOG_LEVEL.VERBOSE.level()) {
			
				PackageManager pm = context.getPackageManager();
				Intent intent = new Intent(Intent.ACTION_MAIN);
				List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
				Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm)); 
				for (ResolveInfo info: apps) {
					String name = info.loadLabel(pm).toString();
					String pkg = info.activityInfo.packageName;
					
					AdcLog.debug("appName:" + name + ":package:" + pkg + ":storePackageName:" + storePackageName);
				}
			}
			
			if (!isPackageInstalled(storePackageName)) {
				ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * Throws AdcSecurityException as soon as any package in rootPackageList is found installed.
	 * The loop is skipped when the telephony device id equals the fixed all-zero value.
	 */
	public static void checkSecurity() throws AdcSecurityException {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		if (manager != null && "000000000000000".equals(manager.getDeviceId())) {
			// emulator: root package check is skipped
		} else {
		
			for (int i = 0;i < rootPackageList.length;i++) {
				String checkPackageName = rootPackageList[i];
				
				AdcLog.debug("check root package:" + checkPackageName);
				
				if (isPackageInstalled(checkPackageName)) {
					throw new AdcSecurityException("talterel security error.");
				}
			}
			
		}
	}
	
	/**
	 * Returns null until setConfig has supplied a config; otherwise returns the config's getSad
	 * value.
	 */
	public static String getAppAad() {
		if (config == null) {
			return null;
		} else {
			return config.getSad();
		}
	}

	/**
	 * Reads the integer meta-data entry ADC_LIST_COUNT from the host app's manifest. The default
	 * of 5 is kept only when the app's own package info can't be found. A value that isn't a
	 * decimal integer throws NumberFormatException, which is not caught here.
	 */
	public static int getAppListCount() {
		int count = 5;	
		
		if (context == null) {
			throw new AdcContextNullPointerException();
		}
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			count = new Integer(appInfo.metaData.get("ADC_LIST_COUNT").toString());
		} catch (PackageManager.NameNotFoundException e) {
			AdcLog.error("getAppListCount faild. ", e);
		}
		
		return count;
	}
	
	/**
	 * Returns the ADC_MEDIA_SITE_ID meta-data entry as a string, or null if the app's package info
	 * can't be found. getAppMediaKey and getInstalledListItemUrl follow the same pattern for their
	 * own keys.
	 */
	public static String getAppMediaId() {		
		
		if (context == null) {
			throw new AdcContextNullPointerException();
		}
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			
			return appInfo.metaData.get("ADC_MEDIA_SITE_ID").toString();
		} catch (PackageManager.NameNotFoundException e) {
			AdcLog.error("getAppMediaId faild. ", e);
			return null;
		}
	}
	
	public static String getAppMediaKey() {

		if (context == null) {
			throw new AdcContextNullPointerException();
		}
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);

			return appInfo.metaData.get("ADC_MEDIA_SITE_KEY").toString();
		} catch (PackageManager.NameNotFoundException e) {
			AdcLog.error("getAppMediaKey faild. ", e);
			return null;
		}
	}
	
	public static String getAppSuID() {
		if (config == null) {
			return null;
		} else {
			return config.getSuid();
		}
	}
	
	public static Context getContext() {
		return context;
	}

	/**
	 * Same pattern as getAppListCount, for the ADC_CONVERSION_TIMER_INTERVAL entry, with a default
	 * of 60.
	 */
	public static int getConversionTimterInterval() {
		int timerInterval = 60;	
		
		if (context == null) {
			throw new AdcContextNullPointerException();
		}
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			timerInterval = new Integer(appInfo.metaData.get("ADC_CONVERSION_TIMER_INTERVAL").toString());
		} catch (PackageManager.NameNotFoundException e) {
			AdcLog.error("getConversionTimterInterval faild. ", e);
		}
		return timerInterval;
	}
	
	/**
	 * Joins a fixed prefix, media id, point, euid, reuid, media key and a fixed suffix, then
	 * MD5-hashes the result. Changing any part or its order changes the checksum. A null part is
	 * appended as the text "null".
	 */
	public static String getCvCheckSum(String point) throws NoSuchAlgorithmException {
		
		StringBuilder builder = new StringBuilder();
		builder.append("e56");
		builder.append(getAppMediaId());
		builder.append(point);
		builder.append(getEuid());
		builder.append(getReuid());
		builder.append(getAppMediaKey());
		builder.append("8ac");
		
		return AdcEncryptor.md5(builder.toString());
	}
	
    /**
     * Works out the device id in this order: the cached field, then the saved random id. If the
     * manifest does not enable the app-unique id, it next tries the hashed telephony id, then the
     * hashed Wi-Fi MAC address. As a last step it creates a new random UUID. Synchronized so that
     * concurrent first calls can't create and save two different UUIDs.
     */
    private synchronized static String getDeviceId() {
    	
    	if (deviceId != null && deviceId.length() > 0) {
    		AdcLog.debug("deviceID: " + deviceId);
        	
        	return deviceId;
    	} else {
    	
	    	String id = "";
	    	String uid = "";
	    	Boolean emurator = false;
	    	
	    	// loadRandomDeviceId already returns the MD5 of the saved UUID, so this matches the
	    	// value produced below when the UUID was first created.
	    	String loaded = loadRandomDeviceId();
	    	
	    	if (StringUtils.isEmpty(loaded)) {
	    		
	    		// When ADC_USE_APP_UNIQUE_ID is true, the telephony and MAC sources are skipped
	    		// and the id always comes from the saved or new random UUID.
	    		if (!useAppUniqueId()) {
	        	
		        	TelephonyManager telePhonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		        	if (telePhonyManager != null) {
			        	uid = telePhonyManager.getDeviceId();
			        	// A null id, "0" or the emulator value all count as no telephony id, which
			        	// sends the code to the MAC address fallback.
			        	if (uid != null && !uid.equals("0")) {

			        		if (uid.equals("000000000000000")) {
			        			AdcLog.debug("Device id is emulator.");
			        			uid = "";
			        			emurator = true;
			        		}
			        	} else {
			        		AdcLog.debug("Device id is empty.");
			        		uid = "";
			        	}
		        	}
		        	if (StringUtils.isEmpty(uid)) {
		        		id = getMacAddressId();
	        			AdcLog.debug("UID is MACADDRESS:" + uid);
		        	} else {
	        			AdcLog.debug("UID is IMEI[original]:" + uid);
	    				try {
	    					id = AdcEncryptor.md5(uid);
						} catch (NoSuchAlgorithmException e) {
							AdcLog.debug("IMEI md5 error.");
						}
	    				AdcLog.debug("UID is IMEI md5:" + id);
		        	}
		        	
    				if (emurator) {
    					String load = "";
    					if (!StringUtils.isEmpty(load)) {
    						id = load;
    						AdcLog.debug("set load random deviceID: " + load);
    					}
    				} else {
    					String load = "";
    					if (!StringUtils.isEmpty(load)) {
    						id = load;
    						AdcLog.debug("set load random deviceID: " + load);
    					}
    				}
	    		}
	            
	        	// Reached when every hardware source gave nothing, or when the app-unique id is
	        	// enabled.
	        	if (id == null || id.length() == 0) {
					
					id = UUID.randomUUID().toString();
					AdcLog.debug("UID is UUID[CREATE]: " + id);
					
	        		// The raw UUID is saved and only the returned copy is hashed. A later run
	        		// hashes it on load, so both runs produce the same id.
	        		saveRondomDeviceId(id);
	        		try {
						id = AdcEncryptor.md5(id);
					} catch (NoSuchAlgorithmException e) {
	        			AdcLog.debug("UUID md5 error.");
					}
	        	}
	        } else {
	        	AdcLog.debug("UID is UUID[GET]: " + loaded);
	        	id = loaded;
	        }
	        
	        deviceId = id;
	        
	    	AdcLog.debug("deviceID: " + deviceId);
	    	
	    	return deviceId;
    	}
    }
    
    /**
     * Returns the device id encoded with Adc64, using its bytes in the platform's default charset.
     */
    public synchronized static String getEuid() {
    	
    	String euid = null;
    	String deviceId = getDeviceId();

    	AdcLog.debug("after:" + Adc64.encode(deviceId.getBytes()));
    	euid = Adc64.encode(deviceId.getBytes());
    	
    	return euid;
    }

	public static String getInstalledListItemUrl() {

		if (context == null) {
			throw new AdcContextNullPointerException();
		}
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);

			return appInfo.metaData.get("ADC_INSTALLED_LIST_ITEM_URL").toString();
		} catch (PackageManager.NameNotFoundException e) {
			AdcLog.error("getInstalledListItemUrl faild. ", e);
			return null;
		}
	}
	
	/**
	 * Returns the MD5 of the current Wi-Fi MAC address, or null when no address is reported or
	 * hashing fails.
	 */
	private static String getMacAddressId() {
		
		String macAddressId = null;
		
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		String macAddress = info.getMacAddress();
		if (StringUtils.isEmpty(macAddress)) {
			macAddressId = null;
		} else {
			AdcLog.debug("mac address:" + macAddress);
			try {
				macAddressId = AdcEncryptor.md5(macAddress);
			} catch (NoSuchAlgorithmException e) {
				
				AdcLog.error("getMacAddressId failed. " + e.getMessage());
				
			}
			AdcLog.debug("macAddressId:" + macAddressId);
		}
		
		return macAddressId;
	}

    /**
     * Returns "" for an empty device id. Otherwise it DES-encrypts the Adc64 form of the id, and
     * returns null if encryption throws.
     */
    public synchronized static String getReuid() {
    	
    	String reuid = null;
    	String deviceId = getDeviceId();
    	if (deviceId.length() <= 0) {
    		reuid = "";
    	} else {
			try {
				reuid = AdcEncryptor.desEncrypt(Adc64.encode(deviceId.getBytes()));
			} catch (GeneralSecurityException e) {
    			
				AdcLog.error("getDeviceId failed. " + e.getMessage());
				
			}
    	}
    	
    	return reuid;
    }

    public static String getUserAgent() {
    	
    	if (context == null) {
    		throw new AdcContextNullPointerException();
    	}
    	
    	String language = context.getResources().getConfiguration().locale.getLanguage();

    	// The result is a fixed prefix followed by OS release, model, device and language, each
    	// ending with '/'. Example: release 4.4, model X1, device x1, language ja give
    	// ".../4.4/X1/x1/ja/".
    	MessageFormat format = new MessageFormat("8CHK.A/Android/2.1.0/{0}/{1}/{2}/{3}/");
    	String[] params = new String[]{
    			Build.VERSION.RELEASE,
    			Build.MODEL,
    			Build.DEVICE,
    			language
    			};
    	
    	return format.format(params);
    }
    
	/**
	 * Returns true only when the system reports an active network that is connected. It returns
	 * false when there is no connectivity service or no active network.
	 */
	public static boolean isNextworkConnected() {
		
		boolean connected = false;
		
		ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo info = manager.getActiveNetworkInfo();
			
			if (info != null) {
				connected = info.isConnected();
			}
		}
		return connected;
	}
	
	/**
	 * Looks the package up through PackageManager; NameNotFoundException means it is not
	 * installed.
	 */
	public static boolean isPackageInstalled(String target) {
		
		if (context == null) {
			throw new AdcContextNullPointerException();
		}
		
		PackageManager pm = context.getPackageManager();

		try {
			pm.getApplicationInfo(target, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
    
    /**
     * Reads random_device_id from the app-private properties file. It returns "" when the file or
     * key is missing or reading fails, and otherwise returns the MD5 of the stored value. If MD5
     * is unavailable, the raw stored value is returned instead.
     */
    private synchronized static String loadRandomDeviceId() {
    	String deviceId = "";
    	FileInputStream is = null;
    	
    	try {

			Properties configs = new Properties();
    		is = context.openFileInput("__TALTEREL_RANDOM_DEVICE_ID__");
    		configs.load(is);
    		deviceId = configs.getProperty("random_device_id", "");
		} catch (FileNotFoundException e) {
			AdcLog.debug("loadRandomDeviceId failed. file '__TALTEREL_RANDOM_DEVICE_ID__' not found.");
		} catch (IOException e) {
			AdcLog.error("loadRandomDeviceId failed. " + e.getMessage());
		} finally {
		    try {
		        if (is != null) {
		            is.close();
		        }
		    } catch (IOException e) {
		    	
		    }
		}
		
		if (deviceId == null) {
			deviceId = "";
		}
		
		AdcLog.debug("load1: random_device_id:" + deviceId);
		
		if (!StringUtils.isEmpty(deviceId)) {
			try {
				deviceId = AdcEncryptor.md5(deviceId);
			} catch (NoSuchAlgorithmException e) {
				AdcLog.debug("md5 error");
			}
			
			AdcLog.debug("load2 after: random_device_id:" + deviceId);
		}
    	
    	return deviceId;
    }
    
    /**
     * Writes the raw id to the app-private properties file, replacing any earlier content. Null or
     * empty ids are ignored, and write failures are only logged.
     */
    private synchronized static void saveRondomDeviceId(String deviceId) {
    	
    	if ((deviceId != null) && (deviceId.length() > 0)) {

	    	FileOutputStream os = null;
	    	
	    	try {

				Properties configs = new Properties();
				configs.setProperty("random_device_id", deviceId);
				os = context.openFileOutput("__TALTEREL_RANDOM_DEVICE_ID__", Context.MODE_PRIVATE);
				configs.store(os, "Random Device ID");
			} catch (FileNotFoundException e) {
				AdcLog.warn("saveRandomDeviceId failed. file '__TALTEREL_RANDOM_DEVICE_ID__' not found.");
			} catch (IOException e) {
				AdcLog.error("saveRandomDeviceId failed. " + e.getMessage());
			} finally {
			    try {
			        if (os != null) {
			        	os.close();
			        }
			    } catch (IOException e) {
			    	
			    }
			}
			
			AdcLog.debug("save: random_device_id:" + deviceId);
    	}
    }
    
	public static void setConfig(AdcConfig config) {
		AdcUtils.config = config;
	}

	public static void setContext(Context context) {

		AdcUtils.context = context;
	}
	
	/**
	 * True only when ADC_USE_APP_UNIQUE_ID parses as "true", in any letter case. Unlike the other
	 * meta-data readers, it catches every exception, so a missing entry also yields false.
	 */
	private static boolean useAppUniqueId() {
		
		Boolean use = false;
		
		if (context == null) {
			throw new AdcContextNullPointerException();
		}
		
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			
			String useIdString = appInfo.metaData.get("ADC_USE_APP_UNIQUE_ID").toString();
			
			use = new Boolean(useIdString);
		} catch (Exception e) {
			AdcLog.error("useAppUniqueId faild. ", e);
			return use;
		}

		AdcLog.debug("useAppUniqueId:" + use);
		
		return use;
		
	}

	/**
	 * Parses ADC_USE_INSTALLED_LIST_ITEM with Boolean rules, where only "true" in any letter case
	 * is true. It is false if the package info can't be found. usePointDisplayItem does the same
	 * for ADC_USE_POINT_DISPLAY_ITEM.
	 */
	public static boolean useInstalledListItem() {
		boolean use = false;
		
		if (context == null) {
			throw new AdcContextNullPointerException();
		}
		
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			
			use = new Boolean(appInfo.metaData.get("ADC_USE_INSTALLED_LIST_ITEM").toString());
		} catch (PackageManager.NameNotFoundException e) {
			AdcLog.error("useInstalledListItem faild. ", e);
		}
		
		return use;
	}

	public static boolean usePointDisplayItem() {
		boolean use = false;
		
		if (context == null) {
			throw new AdcContextNullPointerException();
		}
		
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			
			use = new Boolean(appInfo.metaData.get("ADC_USE_POINT_DISPLAY_ITEM").toString());
		} catch (PackageManager.NameNotFoundException e) {
			AdcLog.error("usePointDisplayItem faild. ", e);
		}

		return use;
	}
	
	/**
	 * Title bar styles, each paired with the integer code returned by value(): NONE is 0, STRING
	 * is 1 and STRING_WITH_ICON is 2.
	 */
	public enum ADC_TITLEBAR_TYPE {
		NONE(0),
		STRING(1),
		STRING_WITH_ICON(2);
		
		private final int value;
		
		private ADC_TITLEBAR_TYPE(int value) {
			this.value = value;
		}
		
		public int value() {
			return value;
		}
	}
}
