/*
 * Bridges an Android in-app billing helper to Unity by turning every setup, query, purchase and
 * consume outcome into a JSON-like string sent with UnityPlayer.UnitySendMessage to the
 * "IABEventListener" object. The intended order is init, then one of the inventory queries, then
 * the buy, subscribe or consume methods, and each step checks the flags the previous one sets.
 * State is shared through a single lazily created instance: mHelper, isSetupOK, isCalledQueryInv,
 * currentSku, the purchased list and the allItem cache. Buy and subscribe calls start
 * IABActivityProxy with an intent that carries the sku, a payload and a typeinapp tag. The
 * listener fields below update the shared lists and report billing results back to Unity.
 */
package jp.welvivo.iabgoogle;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import jp.welvivo.iabgoogle.utils.IabHelper;
import jp.welvivo.iabgoogle.utils.IabResult;
import jp.welvivo.iabgoogle.utils.Inventory;
import jp.welvivo.iabgoogle.utils.Purchase;
import jp.welvivo.iabgoogle.utils.SkuDetails;

/**
 * Every public method can be called again at any time, so each one re-checks the shared flags
 * instead of assuming an earlier step succeeded.
 */
public class IABManager {
	public static final String TAG = "IABManager";
	/**
	 * Created on the first getInstance call and then reused, so all callers share the same helper,
	 * flags and caches.
	 */
	private static IABManager _instance;
	/**
	 * Stays null until init runs and is set back to null by finishedApp; most public entry points
	 * test it first and stop with a "call init()" log.
	 */
	public IabHelper mHelper;
	/**
	 * Replaced as a whole by each successful inventory query, added to by purchase listeners and
	 * shrunk by a successful consume. It stays null until the first successful query, which is
	 * also the moment isCalledQueryInv becomes true.
	 */
	public List<Purchase> _purchasedList;
	/**
	 * Overwritten by every buy, subscribe and consume call and read later in failure messages, so
	 * a newer call made before a callback arrives changes the sku that callback reports.
	 */
	public String currentSku = null;
	/**
	 * Changes only when the asynchronous setup callback in init runs, so it is still false right
	 * after init returns.
	 */
	public boolean isSetupOK = false;
	/**
	 * Set to true by either inventory listener on success and never reset to false by this class.
	 */
	public boolean isCalledQueryInv = false;
	
	/**
	 * Created by init and keyed by sku; the containsKey checks keep the first Purchase stored for
	 * a sku, while detail lookups add entries only for skus that are not cached yet.
	 */
	public Hashtable<String, Purchase> allItem; // contain both purchased item and unpurchased item
	
	public static IABManager getInstance(){
		if (_instance == null){
			Logger.log(TAG, "Create New Instance IABManager");
			_instance = new IABManager();
		}
		return _instance;
	}
	
	/**
	 * After this, every guarded method reports that init must be called, because mHelper is
	 * checked before any other flag.
	 */
	public void finishedApp(){
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	/**
	 * The Unity activity is used as the billing helper's context and also as the target of every
	 * runOnUiThread and startActivity call.
	 */
	public Activity getCurrentActivity(){
		return UnityPlayer.currentActivity;
	}
	
	// listener for query inventory that consumes every owned item
	
	IabHelper.QueryInventoryFinishedListener mGotFinishedListenerAndConsume = new IabHelper.QueryInventoryFinishedListener() {
		// Caches every owned purchase, asks for each one to be consumed, and then reports the
		// owned skus as a comma-joined list.
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			// On failure ListSkus is an empty string and the helper's message goes into error; the
			// lists and flags keep their previous values.
			if (result.isFailure()) {
            	Logger.log(TAG, "---------->Query Inventory Failure!");
            	UnityPlayer.UnitySendMessage("IABEventListener", "QueryInventoryAndConsumeFailed", 
            			"{\"ListSkus\":\"\",\"error\":\"" + result.getMessage() + "\"}");
            } else {
            	Logger.log(TAG, "---------->Query Inventory Success!");
            	// Must be set before the loop below, because comsumeProduct rejects any call while
            	// isCalledQueryInv is false.
            	isCalledQueryInv = true;
                _purchasedList =  inv.getAllPurchases();
                
                for(Purchase p : _purchasedList){
                	// put p to dictonary
                	if (!allItem.containsKey(p.getSku()))
                		allItem.put(p.getSku(), p);
                	// Each call looks the sku up in the _purchasedList just assigned, posts its
                	// own consume, sends its own ConsumeSucceeded or ConsumeFailed, and overwrites
                	// currentSku with this sku.
                	comsumeProduct(p.getSku());
                }
                
                // Owned skus are joined with commas and the trailing separator is removed, e.g.
                // ["gem","coin"] gives "gem,coin,", which becomes "gem,coin". An empty inventory
                // leaves "", and the length check skips the deletion.
                List<String> listSkus = inv.getAllOwnedSkus();
                StringBuilder id = new StringBuilder();
                String[] array = new String[listSkus.size()];
                listSkus.toArray(array);
                for (String itemSku : array) {
                    id.append(itemSku).append(",");
                }
                
                if (id.length() > 0) {
                    id.deleteCharAt(id.length() - 1);
                }
               
                // This message separates skus with commas, while the non-consuming query separates
                // them with "#".
                UnityPlayer.UnitySendMessage("IABEventListener", "QueryInventoryAndConsumeSucceeded",
                			"{\"ListSkus\":\"" + id.toString() + "\", \"error\":\"\"}");
            }
        }
	};
    
	// listener for query inventory without consuming
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs the same caching as the consuming listener but leaves every owned purchase in
        // place, so buy methods will later refuse those skus as already purchased.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (result.isFailure()) {
            	Logger.log(TAG, "---------->Query Inventory Failure!");
            	UnityPlayer.UnitySendMessage("IABEventListener", "QueryInventoryFailed", 
            			"{\"ListSkus\":\"\",\"error\":\"" + result.getMessage() + "\"}");
            } else {
            	Logger.log(TAG, "---------->Query Inventory Success!");
            	
            	isCalledQueryInv = true;
                _purchasedList =  inv.getAllPurchases();
                // For a sku that is already cached, the existing entry is kept, even if it was
                // built only from product details.
                for (int i = 0; i < _purchasedList.size(); i++){
                	Purchase p = _purchasedList.get(i);
                	if (!allItem.containsKey(p.getSku()))
                		allItem.put(p.getSku(), p);
                }
                List<String> listSkus = inv.getAllOwnedSkus();
                StringBuilder id = new StringBuilder();
                String[] array = new String[listSkus.size()];
                listSkus.toArray(array);
                for (String itemSku : array) {
                    // "#" is the separator that getAllProductsDetail splits on, e.g.
                    // ["gem","coin"] becomes "gem#coin".
                    id.append(itemSku).append("#");
                }
                // This log still shows the trailing "#", because the separator is removed after
                // logging.
                Logger.log(TAG, ">>>>>>>>>>" + id);
                if (id.length() > 0) {
                    id.deleteCharAt(id.length() - 1);
                }
               
                UnityPlayer.UnitySendMessage("IABEventListener", "QueryInventorySucceeded", 
            			"{\"ListSkus\":\"" + id.toString() + "\", \"error\":\"\"}");
            	
            }
        }
    };

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListenerUnmanagedProduct = new IabHelper.OnIabPurchaseFinishedListener() {
		// Reports an unmanaged purchase without changing _purchasedList or allItem. On failure the
		// sku comes from currentSku, the value stored by the last buy call.
		@Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {          
			if (result.isFailure()) {
				Logger.log(TAG, "---------->Purchase failure!");
				UnityPlayer.UnitySendMessage("IABEventListener", "PurchaseUnmanagedFailed",
						"{\"sku\":\"" + currentSku + "\", \"error\":\"" + result.getMessage() + "\"}");
			} 
			else {
				Logger.log(TAG, "---------->Purchase success!");
                
                // If purchase informations of item success send to Unity
                UnityPlayer.UnitySendMessage("IABEventListener", "PurchaseUnmanagedSucceeded", 
            			"{\"sku\":\"" + purchase.getSku() + 
            			"\",\"skuDetail\":" + purchase.getOriginalJson() + 
            			", \"signature\":\"" + purchase.getSignature() + 
            			"\", \"developerPayload\":\"" + purchase.getDeveloperPayload() + "\",\"error\":\"\"}");
                
			}
		}
	};

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListenerBuyProductAndNotConsume = new IabHelper.OnIabPurchaseFinishedListener() {
        // On success the purchase joins _purchasedList, so a repeated buy of the same sku is
        // refused and comsumeProduct can find it. skuDetail is the raw original JSON inserted
        // without quotes, so it arrives as a nested object.
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {          
            if (result.isFailure()) {
            	
            	UnityPlayer.UnitySendMessage("IABEventListener", "PurchaseFailed",
            			"{\"sku\":\"" + currentSku + "\", \"error\":\"" + result.getMessage() + "\"}");
            	Logger.log(TAG, "Purchase failed");
                return;
            } 
            else {
             
                // if straightly successful then add purchase item to _purchasedList (local successful informations)
                _purchasedList.add(purchase);
                
                // add to all item (both purchased and unpurchased)
                if (!allItem.containsKey(purchase.getSku()))
                	allItem.put(purchase.getSku(), purchase);
                
                // If purchase informations of item success send to Unity
                UnityPlayer.UnitySendMessage("IABEventListener", "PurchaseSucceeded", 
            			"{\"sku\":\"" + purchase.getSku() + 
            			"\",\"skuDetail\":" + purchase.getOriginalJson() + 
            			",\"signature\":\"" + purchase.getSignature() + 
            			"\", \"developerPayload\":\"" + purchase.getDeveloperPayload() + "\",\"error\":\"\"}");
                Logger.log(TAG, "Purchase Succeeded");
            }
        }
    };
    
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListenerBuyProductAndComsume = new IabHelper.OnIabPurchaseFinishedListener() {
		// Two asynchronous steps: the purchase result comes first, then a consume of that
		// purchase. Only a failed consume leaves the item in the local lists, where a later
		// comsumeProduct can retry it.
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase){
			
			if (result.isFailure()){
				UnityPlayer.UnitySendMessage("IABEventListener", "PurchaseAndComsumeFailed",
            			"{\"sku\":\"" + currentSku + "\", \"error\":\"" + result.getMessage() + "\"}");
				Logger.log(TAG, "Purchased and comsume Failed ! error: " + result.getMessage());
			}
			else{
				// so after buy product perform comsume item
				mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
					@Override
					public void onConsumeFinished(Purchase p, IabResult result) {
						if (result.isFailure()){
							
							// still cannot comsume item so put it to _puchasedList and allItem
							_purchasedList.add(p);
				            
				            // add to all item (both purchased and unpurchased)
				            if (!allItem.containsKey(p.getSku()))
				            	allItem.put(p.getSku(), p);
				            
							UnityPlayer.UnitySendMessage("IABEventListener", "PurchaseAndComsumeFailed",
			            			"{\"sku\":\"" + currentSku + "\", \"error\":\"" + result.getMessage() + "\"}");
							Logger.log(TAG, "Purchase and comsume failed! error: " + result.getMessage());
						}
						else {
			                // If purchase informations of item success send to Unity
			                UnityPlayer.UnitySendMessage("IABEventListener", "PurchaseAndComsumeSucceeded", 
			            			"{\"sku\":\"" + p.getSku() + 
			            			"\",\"skuDetail\":" + p.getOriginalJson() + 
			            			",\"signature\":\"" + p.getSignature() + 
			            			"\",\"developerPayload\":\"" + p.getDeveloperPayload() + 
			            			"\", \"error\":\"\"}");
			                Logger.log(TAG, "Purchase and comsume succeed!");
						}
					}
				});
			}
			
		}
	};
	
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListenerSubscribe = new IabHelper.OnIabPurchaseFinishedListener() {
        // Success adds the subscription to both local lists in the same way as a non-consumed
        // purchase; failure reports currentSku.
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {          
            if (result.isFailure()) {
            	UnityPlayer.UnitySendMessage("IABEventListener", "SubscribeFailed",
            			"{\"sku\":\"" + currentSku + "\", \"error\":\"" + result.getMessage() + "\"}");
            	Logger.log(TAG, "Subscribe Failed! error: " + result.getMessage());
                return;
            } 
            else {
	            // if straightly successful then add purchase item to _purchasedList (local successful informations)
	            _purchasedList.add(purchase);
	            
	            // add to all item (both purchased and unpurchased)
	            if (!allItem.containsKey(purchase.getSku()))
	            	allItem.put(purchase.getSku(), purchase);
	            
	            // If purchase informations of item success send to Unity
	            UnityPlayer.UnitySendMessage("IABEventListener", "SubscribeSucceeded", 
	        			"{\"sku\":\"" + purchase.getSku() +  
	        			"\",\"skuDetail\":" + purchase.getOriginalJson() + 
	        			",\"signature\":\"" + purchase.getSignature() + 
	        			"\",\"developerPayload\":\"" + purchase.getDeveloperPayload() +  "\", \"error\":\"\"}");
	            Logger.log(TAG, "Subscribe Succeed!");
                
            }
        }
    };

	/**
	 * Replaces allItem with an empty table each time it runs, which drops all cached details and
	 * purchases. Setup finishes asynchronously, so isSetupOK and the BillingSupported message
	 * arrive after this method returns.
	 */
	public void init(String base64EncodedPublicKey) {
		allItem = new Hashtable<String, Purchase>();
		try {
			// Any exception from creating the helper or starting setup leads to the catch block,
			// which reports the literal "false".
			mHelper = new IabHelper(getCurrentActivity(), base64EncodedPublicKey);
			if (Logger.isDebug())
	            mHelper.enableDebugLogging(true);
	        
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            public void onIabSetupFinished(IabResult result) 
	            {
	                // Unity receives "true" on success, the helper's error text on setup failure,
	                // or "false" from the exception path.
	                if (!result.isFailure()) {
	                	isSetupOK = true;
	                	UnityPlayer.UnitySendMessage("IABEventListener", "BillingSupported", "true");
	                }
	                else {
	                	Logger.log(TAG, "Problem setting up IABHelper");
	                	UnityPlayer.UnitySendMessage("IABEventListener", "BillingSupported", result.getMessage());
	                	isSetupOK = false;
	                }
	            }
	        });
		} catch (Exception e) {
			Logger.log(TAG, e.getStackTrace());
			UnityPlayer.UnitySendMessage("IABEventListener", "BillingSupported", "false");
			isSetupOK = false;
		}
	}
	
	/**
	 * Answers from allItem when it can; otherwise it queries details on the UI thread, first as an
	 * "inapp" product and then as a "subs" product.
	 */
	public void getProductDetail(final String sku){
		if(mHelper == null){
			Logger.log(TAG, "You must call init() before call other method");
			UnityPlayer.UnitySendMessage("IABEventListener", "GetProductDetailFailed",
			  			"{\"sku\":\"" + sku + "\", \"error\":\"You must call init() before call other method.\"}");
			return;
		}

		// A non-null mHelper means init ran, and init assigns allItem before creating the helper,
		// so allItem is present here.
		Purchase p = allItem.get(sku);
		if (p != null){
			 UnityPlayer.UnitySendMessage("IABEventListener", "GetProductDetailSucceeded", 
		    			"{\"sku\":\"" + sku + 
		    			"\", \"skuDetail\":" + p.getOriginalJson() + 
		    			",\"signature\":\"" + p.getSignature() + 
		    			"\", \"developerPayload\":\"" + p.getDeveloperPayload() + "\",\"error\":\"\"}");
		}
		else {
			// The lookup runs inside runOnUiThread, and its outcome is read from the returned
			// response code.
			getCurrentActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					List<String> s = new ArrayList<String>();
					s.add(sku);
					Inventory inv = new Inventory();
					try {
						// This code treats a response of 0 as success and any other value as a
						// reason to retry as a subscription.
						int response = mHelper.querySkuDetails("inapp", inv, s);
						
						if (response == 0){
							SkuDetails d = inv.getSkuDetails(sku);
							// The cached Purchase wraps the product-detail JSON with an empty
							// signature, so later cache hits return product details, not a
							// purchase record.
							Purchase a = new Purchase(d.getType(), d.getJson(), "");
							allItem.put(sku, a);
							UnityPlayer.UnitySendMessage("IABEventListener", "GetProductDetailSucceeded", 
											"{\"sku\":\"" + sku + 
											"\", \"skuDetail\":" + a.getOriginalJson() + 
											", \"error\":\"\"}");
						}
						else{
							// The same Inventory and sku list are reused for the subscription
							// query.
							response = mHelper.querySkuDetails("subs", inv, s);
							if (response == 0){
								// The item type is set to "subs" here, while the in-app branch
								// takes the type from the returned details.
								Purchase a = new Purchase("subs", inv.getSkuDetails(sku).getJson(), "");
								allItem.put(sku, a);
								UnityPlayer.UnitySendMessage("IABEventListener", 
										"GetProductDetailSucceeded", 
										"{\"sku\":\"" + sku + 
										"\", \"skuDetail\":" + a.getOriginalJson() + 
										",\"signature\":\"" + a.getSignature()  + 
										"\",\"developerPayload\":\"" + a.getDeveloperPayload() + 
										"\", \"error\":\"\"}");
							}
							else
								UnityPlayer.UnitySendMessage("IABEventListener", "GetProductDetailFailed",
										"{\"sku\":\"" + sku + 
										"\", \"skuDetail\":\"" + 
										"\", \"error\":\"Unknown Error\"}");
						}
						
					} catch (Exception e) {
						// Any exception, including one thrown by the helper call, is reported with
						// its message and an empty skuDetail.
						UnityPlayer.UnitySendMessage("IABEventListener", "GetProductDetailFailed",
								"{\"sku\":\"" + sku + 
								"\", \"skuDetail\":\"" + 
								"\", \"error\":\"" + e.getMessage() + "\"}");
					}
				}
			});
		}
	}

	/**
	 * Takes "#"-separated skus, e.g. "gem#coin", and queries only the skus that allItem does not
	 * hold yet. It reads allItem before any check, so init must have run first.
	 */
	public void getAllProductsDetail(final String listSku){
		String[] array = listSku.split("#");
		final List<String> listSkus = new ArrayList<String>();
		for (String sku : array){
			if (!allItem.containsKey(sku))
				listSkus.add(sku);
		}
		// When everything is cached the reply is built at once, e.g. {"gem":{...},"coin":{...}},
		// with no billing call.
		if (listSkus.size() == 0){
			// everything is in hashtable
			StringBuilder exportAllData = new StringBuilder();
			exportAllData.append("{");
			for (String sku : array){
				if (allItem.containsKey(sku)){
					Purchase p = allItem.get(sku);
					exportAllData.append("\"" + sku + "\"" + ":").append(p.getOriginalJson()).append(",");
				}
			}
			// In this branch every requested sku is cached, so at least one entry and a trailing
			// comma exist, and deleting the last character removes that comma.
			if (exportAllData.length()>0){
				exportAllData.deleteCharAt(exportAllData.length() - 1);
			}
			// The sku field echoes the input string unchanged, separators included.
			UnityPlayer.UnitySendMessage("IABEventListener", "GetAllProductsDetailSucceeded", 
					"{\"sku\":\"" + listSku + 
					"\", \"skuDetail\":" + exportAllData.append("}") + 
					", \"error\":\"\"}");
			return;
		}
		getCurrentActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Inventory inv = new Inventory();
				try {
					List<SkuDetails> listDetails = new ArrayList<SkuDetails>();
					// Only the "inapp" type is queried for the missing skus, and any details found
					// are returned in listDetails.
					int response = mHelper.querySkuInfor("inapp", inv, listSkus, listDetails);
					if (response == 0){
						Logger.log(TAG, "size of list: " + listDetails.size());
						
						// Fetched details are cached as Purchase objects with empty signatures,
						// just like getProductDetail does.
						for (SkuDetails d : listDetails){
							Purchase a = new Purchase(d.getType(), d.getJson(), "");
							allItem.put(d.getSku(), a);
						}
						StringBuilder exportAllData = new StringBuilder();
						exportAllData.append("{");
						// The reply covers every requested sku now present in allItem, whether it
						// was cached earlier or just fetched; skus found in neither are left out.
						for (String sku : listSku.split("#")){
							if (allItem.containsKey(sku)){
								Purchase p = allItem.get(sku);
								exportAllData.append("\"" + sku + "\"" + ":").append(p.getOriginalJson()).append(",");
							}
						}
						if (exportAllData.length()>0){
							exportAllData.deleteCharAt(exportAllData.length() - 1);
						}
						UnityPlayer.UnitySendMessage("IABEventListener", "GetAllProductsDetailSucceeded", 
								"{\"sku\":\"" + listSku + 
								"\", \"skuDetail\":" + exportAllData.append("}") + 
								", \"error\":\"\"}");
					}
					else{
						// A nonzero response sends one failure for the whole request, even if some
						// of the skus were cached.
						UnityPlayer.UnitySendMessage("IABEventListener", "GetAllProductsDetailFailed",
								"{\"sku\":\"" + listSku + 
								"\", \"skuDetail\":\"\", \"error\":\"Unknown Error\"}");
					}
				} catch (Exception e) {
					e.printStackTrace();
					UnityPlayer.UnitySendMessage("IABEventListener", "GetAllProductsDetailFailed", 
			            	"{\"sku\":\"" + listSku + 
			            	"\", \"skuDetail\":\"" + 
			            	"\", \"error\":\"" + e.getMessage() + "\"}");
				}
			}
		});
		
	}

	/**
	 * Matches skus case-insensitively. An empty sku, a null list or no match returns null; a null
	 * sku also returns null, because each equalsIgnoreCase(null) call is false.
	 */
	Purchase getPurchaseByProductId(String sku){
        if ("".equalsIgnoreCase(sku))
            return null;

        if (_purchasedList != null) {
            for (Purchase p : _purchasedList) {
            	if (p.getSku().equalsIgnoreCase(sku)) {
                   return p;
                }
            }
        }

        return null;
    }
	
	/**
	 * Guard failures here only log and send nothing to Unity. The query is posted to the UI
	 * thread, and its result arrives through mGotInventoryListener.
	 */
	public void queryInventoryAsync(){
		if (mHelper == null){
			Logger.log(TAG, "You must call init() before call other method");
			return;
		}
		if (!isSetupOK){
			Logger.log(TAG, "You must set up billing");
			return;
		}
		getCurrentActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mHelper.queryInventoryAsync(mGotInventoryListener);
	        }
		});
	}
	
	/**
	 * Uses the consuming listener, which also sends one consume result per owned sku.
	 */
	public void queryInventoryAsyncAndConsume(){
		
		if (mHelper == null){
			Logger.log(TAG, "You must call init() before call other method");
			return;
		}
		if (!isSetupOK){
			Logger.log(TAG, "You must set up billing");
			return;
		}
		getCurrentActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mHelper.queryInventoryAsync(mGotFinishedListenerAndConsume);
	        }
		});
	}
	
	/**
	 * currentSku is set before the guards, so a rejected call still replaces it. Guard failures
	 * only log, and there is no duplicate check before starting the proxy with an empty payload.
	 */
	public void buyUnmanagedProduct(final String sku){
		currentSku = sku;
		
		Logger.log(TAG, "Buy product and not consume!");
		
		if (mHelper == null){
			Logger.log(TAG, "You must call init() before call other method");
			return;
		}
		if (!isSetupOK){
			Logger.log(TAG, "You must set up billing");
			return;
		}
		if (!isCalledQueryInv){
			Logger.log(TAG, "You must call queryInventoryAsyncAndConsume() or queryInventoryAsync before buy/subscribe method");
			return;
		}
		
		getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(getCurrentActivity(), IABActivityProxy.class);
				i.putExtra("sku", sku);
				i.putExtra("developerPayload", "");
				i.putExtra("typeinapp", "BuyUnmanagedProduct");
				getCurrentActivity().startActivity(i);
			}
		});
	}
	
	/**
	 * Each guard failure is both logged and sent to Unity as PurchaseFailed, carrying the sku
	 * passed in.
	 */
	public void buyProductAndNotComsume(final String sku, final String devPayload){
		currentSku = sku;
		
		Logger.log(TAG, "Buy product and not consume!");
		
		if (mHelper == null){
			Logger.log(TAG, "You must call init() before call other method");
			UnityPlayer.UnitySendMessage("IABEventListener", "PurchaseFailed",
	            		"{\"sku\":\"" + sku + "\", \"error\":\"You must call init() before call other method.\"}");
			return;
		}
		if (!isSetupOK){
			Logger.log(TAG, "You must set up billing");
			UnityPlayer.UnitySendMessage("IABEventListener", "PurchaseFailed",
            		"{\"sku\":\"" + sku + "\", \"error\":\"You must set up billing.\"}");
			return;
		}
		if (!isCalledQueryInv){
			Logger.log(TAG, "You must call queryInventoryAsyncAndConsume() or queryInventoryAsync before buy/subscribe method");
			UnityPlayer.UnitySendMessage("IABEventListener", "PurchaseFailed",
            		"{\"sku\":\"" + sku + "\", \"error\":\"You must call queryInventoryAsyncAndConsume() or queryInventoryAsync before buy/subscribe method.\"}");
			return;
		}
		
		// refuse to buy an item that is already in the local purchased list
		
		for(Purchase p: _purchasedList){
			// This check uses case-sensitive equals, while getPurchaseByProductId matches
			// case-insensitively.
			if (p.getSku().equals(sku)) {
				UnityPlayer.UnitySendMessage("IABEventListener", "PurchaseFailed",
	            		"{\"sku\":\"" + sku + "\", \"error\":\"Attempting to purchase an item that has already been purchased. Aborting to avoid exception.\"}");
	            Logger.log(TAG, "Attempting to purchase an item that has already been purchased. Aborting to avoid exception. sku: " + sku);
	            return;
			}
		}
		
		getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(getCurrentActivity(), IABActivityProxy.class);
				i.putExtra("sku", sku);
				i.putExtra("developerPayload", devPayload);
				// The typeinapp extra tags the intent with the purchase mode for IABActivityProxy.
				i.putExtra("typeinapp", "BuyNotComsume");
				getCurrentActivity().startActivity(i);
			}
		});
		
	}
	
	/**
	 * Same guards and duplicate check as buyProductAndNotComsume, but the failures are reported
	 * under a different Unity method name.
	 */
	public void buyProductAndComsume(final String sku, final String devPayload){
		
		currentSku = sku;
		
		Logger.log(TAG, "Buy product: " + sku);
		
		if (mHelper == null){
			Logger.log(TAG, "You must call init() before call other method");
			// Guard failures here use the name PurchaseAndConsumeFailed, while the purchase
			// listener sends PurchaseAndComsumeFailed, so Unity receives whichever spelling is
			// sent.
			UnityPlayer.UnitySendMessage("IABEventListener", "PurchaseAndConsumeFailed",
	            		"{\"sku\":\"" + sku + "\", \"error\":\"You must call init() before call other method.\"}");
			return;
		}
		if (!isSetupOK){
			Logger.log(TAG, "You must set up billing");
			UnityPlayer.UnitySendMessage("IABEventListener", "PurchaseAndConsumeFailed",
            		"{\"sku\":\"" + sku + "\", \"error\":\"You must set up billing.\"}");
			return;
		}
		if (!isCalledQueryInv){
			Logger.log(TAG, "You must call queryInventoryAsyncAndConsume() or queryInventoryAsync before buy/subscribe method");
			UnityPlayer.UnitySendMessage("IABEventListener", "PurchaseAndConsumeFailed",
            		"{\"sku\":\"" + sku + "\", \"error\":\"You must call queryInventoryAsyncAndConsume() or queryInventoryAsync before buy/subscribe method.\"}");
			return;
		}
		
		
		// refuse to buy an item that is already in the local purchased list
		
		for(Purchase p: _purchasedList){
			// A purchase kept after a failed consume stays in _purchasedList, so it blocks this
			// buy until comsumeProduct succeeds.
			if (p.getSku().equals(sku)) {
				UnityPlayer.UnitySendMessage("IABEventListener", "PurchaseAndConsumeFailed",
	            		"{\"sku\":\"" + sku + "\", \"error\":\"Attempting to purchase an item that has already been purchased. Aborting to avoid exception.\"}");
	            Logger.log(TAG, "Attempting to purchase an item that has already been purchased. Aborting to avoid exception. sku: " + sku);
	            return;
			}
		}
		getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(getCurrentActivity(), IABActivityProxy.class);
				i.putExtra("sku", sku);
				i.putExtra("developerPayload", devPayload);
				i.putExtra("typeinapp", "BuyAndComsume");
				getCurrentActivity().startActivity(i);
			}
		});
	}
	
	/**
	 * Uses the same guards as the buy methods but checks nothing in _purchasedList before starting
	 * the proxy.
	 */
	public void subscribeProduct(final String sku, final String devPayload){
		currentSku = sku;
		
		Logger.log(TAG, "Subscribe product: " + sku);
		
		if (mHelper == null){
			Logger.log(TAG, "You must call init() before call other method");
			UnityPlayer.UnitySendMessage("IABEventListener", "SubscribeFailed",
            		"{\"sku\":\"" + sku + "\", \"error\":\"You must call init() before call other method.\"}");
			return;
		}
		if (!isSetupOK){
			Logger.log(TAG, "You must set up billing");
			UnityPlayer.UnitySendMessage("IABEventListener", "SubscribeFailed",
            		"{\"sku\":\"" + sku + "\", \"error\":\"You must set up billing.\"}");
			return;
		}
		if (!isCalledQueryInv){
			Logger.log(TAG, "You must call queryInventoryAsyncAndConsume() or queryInventoryAsync before buy/subscribe method");
			UnityPlayer.UnitySendMessage("IABEventListener", "SubscribeFailed",
            		"{\"sku\":\"" + sku + "\", \"error\":\"You must call queryInventoryAsyncAndConsume() or queryInventoryAsync before buy/subscribe method.\"}");
			return;
		}
		
		getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(getCurrentActivity(), IABActivityProxy.class);
				i.putExtra("sku", sku);
				i.putExtra("developerPayload", devPayload);
				i.putExtra("typeinapp", "Subscribe");
				getCurrentActivity().startActivity(i);
			}
		});
	}
	
	/**
	 * Needs the sku to be in _purchasedList; the consume is posted to the UI thread, and the
	 * result is reported as ConsumeSucceeded or ConsumeFailed.
	 */
	public void comsumeProduct (String sku){
		
		currentSku = sku;
		
		if (mHelper == null){
			Logger.log(TAG, "You must call init() before call other method");
			UnityPlayer.UnitySendMessage("IABEventListener", "ConsumeFailed",
            		"{\"sku\":\"" + currentSku + "\", \"error\":\"You must call init() before call other method.\"}");
			return;
		}
		if (!isSetupOK){
			Logger.log(TAG, "You must set up billing");
			UnityPlayer.UnitySendMessage("IABEventListener", "ConsumeFailed",
            		"{\"sku\":\"" + currentSku + "\", \"error\":\"You must set up billing.\"}");
			return;
		}
		if (!isCalledQueryInv){
			Logger.log(TAG, "You must call queryInventoryAsyncAndConsume() or queryInventoryAsync before buy/subscribe method");
			UnityPlayer.UnitySendMessage("IABEventListener", "ConsumeFailed",
            		"{\"sku\":\"" + currentSku + "\", \"error\":\"You must call queryInventoryAsyncAndConsume() or queryInventoryAsync before buy/subscribe method.\"}");
			return;
		}
		
		
		// The lookup is case-insensitive, so "GEM" finds a stored "gem" purchase.
		final Purchase info = getPurchaseByProductId(currentSku);
        if (info  == null) {
            Logger.log(TAG, "Attempting to consume an item that has not been purchased. Aborting to avoid exception. sku: " + sku);
            UnityPlayer.UnitySendMessage("IABEventListener", "ConsumeFailed",
            		"{\"sku\":\"" + currentSku + "\", \"error\":\"Attempting to consume an item that has not been purchased. Aborting to avoid exception.\"}");
            return;
        }
		
		getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				 mHelper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {
		            public void onConsumeFinished(Purchase purchase, IabResult result) 
		            {
		            	if (result.isFailure()) {
			                Logger.log(TAG, "Consume Failed! error: " + result.getMessage());
			                // currentSku is read when the callback runs, so it shows the latest
			                // call's sku, which may not be this one.
			                UnityPlayer.UnitySendMessage("IABEventListener", "ConsumeFailed",
		            				"{\"sku\":\"" + currentSku + "\", \"error\":\"" + result.getMessage() + "\"}");
			                
		            	} 
		            	else {
			            	// Removes the Purchase the helper passes back. allItem keeps its
			            	// entry, so getProductDetail still answers this sku from the cache.
			            	_purchasedList.remove(purchase);
			            	
				            // The developer payload comes from info, the locally stored Purchase,
				            // while the other fields come from the callback's Purchase.
				            UnityPlayer.UnitySendMessage("IABEventListener", "ConsumeSucceeded", 
			            			"{\"sku\":\"" + purchase.getSku() + 
			            			"\",\"skuDetail\":" + purchase.getOriginalJson() + 
			            			",\"signature\":\"" + purchase.getSignature() + 
			            			"\",\"developerPayload\":\"" + info.getDeveloperPayload() + 
			            			"\", \"error\":\"\"}");
		            	}
		            }
				});
			}
		});
	   
	}
}
