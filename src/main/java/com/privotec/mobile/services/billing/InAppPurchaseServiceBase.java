/*
 * Tracks which in-app products are bought and mirrors that state into local user data, native game
 * variables and ad display. init wires the activity and services and builds the store-key to
 * user-data-key maps from the store config plist. start then restores saved flags, registers a
 * one-shot connectivity receiver and applies ads; the stub hooks are left for subclasses to fill
 * in. Purchase results flow through onItemPurchased or onItemPurchaseRefund into setItemsState,
 * which updates mPurchasedProducts, user data and native vars together, and all product maps and
 * flags are static, so instances share them. A second group of methods builds bucketed timing and
 * counter strings for purchase analytics events.
 */
package com.privotec.mobile.services.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.google.inject.Inject;
import com.privotec.mobile.services.ActionUtilsWrapperJni;
import com.privotec.mobile.services.AnalyticsService;
import com.privotec.mobile.services.ApplicationService;
import com.privotec.mobile.services.ConfigurationService;
import com.privotec.mobile.services.GameDataManagerWrapperJni;
import com.privotec.mobile.services.RepositoryService;
import com.privotec.mobile.services.S3Service;
import com.privotec.mobile.services.UserDataService;
import com.privotec.mobile.services.XmlService;
import com.privotec.mobile.services.di.DI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.MapIterator;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * mPurchasedProducts is keyed by user-data key, while the price maps and bidi maps are keyed by
 * store key (package name, underscore, lowercased product name).
 */
public class InAppPurchaseServiceBase {

    protected static final String TAG = "InAppBilling";
    /**
     * Store key of the product being bought; purchase and markInAppAsPurchased set it, and
     * setItemsState falls back to it for status-style item ids.
     */
    protected static String mSku = "_full_version";
    protected static String mInGameLocation = " ";

    protected static String mInAppAdsOnlyProductId;
    /**
     * Maps store key to user-data key; getKey gives the reverse lookup, which purchase and
     * markInAppAsPurchased use to turn a user-data key into a store key.
     */
    protected static BidiMap mStoreToUserDataBidiMap = new DualHashBidiMap();
    protected static BidiMap mConsumablesStoreToUserDataBidiMap = new DualHashBidiMap();
    /**
     * LinkedHashMap, so updateParams walks products in the order prepareProductKeys added them;
     * values start as empty strings.
     */
    protected static Map<String, String> mStorePricesMap = new LinkedHashMap<String, String>();
    protected static Map<String, String> mConsumablesStorePricesMap = new HashMap<String, String>();

    protected static Map<String, Vector<String>> mSubProducts = new HashMap<String, Vector<String>>(); // key product: value is a vector of its sub products names.
    protected static Map<String, String> mParentProducts = new HashMap<String, String>();             // key is a sub product: value is the parent key product.
    protected static Map<String, Boolean> mPurchasedProducts = new HashMap<String, Boolean>();
    
    @Inject
    protected UserDataService userDataService = null;
    @Inject
    private ConfigurationService configurationService;
    @Inject
    protected AnalyticsService analyticsService;

	/**
	 * Ads stay on unless purchases are short-circuited or the remove-ads entry is true; a missing
	 * entry counts as not bought.
	 */
	public boolean isAdsActive() {

		if( !isShortCircuitPurchases() ) {
			Boolean val = mPurchasedProducts.get( IN_APP_PRODUCT_REMOVE_ADS );
			if( val == null || val == Boolean.FALSE ) {
				return true;
			}
		}
		return false;
	}

	public static Cocos2dxActivity mMainActivity = null;
	/**
	 * Must run before start, since start and the purchase handlers rely on mMainActivity, the
	 * services and the key maps that prepareProductKeys fills.
	 */
	public void init(Cocos2dxActivity ac) {
	    //// init
        mMainActivity = ac;
		initUserData();
		initConfigurationService();
		prepareProductKeys();
	}

	protected static boolean mIsBillingSupported = false;

	private static boolean mStarted = false;
	protected static boolean mRestoreRequestSent = false;

	/**
	 * The body runs only on the first call in the process, since mStarted is static and never
	 * reset. With hardSale every product in the store map is set true in mPurchasedProducts, user
	 * data is saved and updateParams pushes vars to the native layer.
	 */
	public void start( boolean hardSale ) {

		if (mStarted == false) {
			mStarted = true;
			
			// Restore comes before updateParams, which checks mIsDatabaseRestored in debug mode.
			restoreDatabase();

			initRemoveAdsOnlyProductName();

	        /// No internet connection event... /////
	        mMainActivity.registerReceiver(mConnReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	        
        	if (hardSale) {
        		MapIterator it = mStoreToUserDataBidiMap.mapIterator();
        		while(it.hasNext()) {
        			it.next();
        			String currUserDataKey = (String) it.getValue();
        			mPurchasedProducts.put( currUserDataKey, true);
        		}
        		saveUserPreferences();
        		updateParams();
        	}
		
			// init ads
			initAds();
		}
	}

	public void initAds() {

		if (isAdsActive()) {
			mMainActivity.applyAds(true);
		}
	}
	
	public boolean isStarted() {
		return mStarted;
	}

	protected void setUserPreferences( String key, String value ) {

		userDataService.put(key, value);
	}

	protected String getUserPreferences( String key ) {

		return userDataService.get(key);
	}

	protected void saveUserPreferences() {

		userDataService.save();
	}

	/**
	 * Loads flags only on a first run, detected by the full-version key being absent from user
	 * data: products missing from user data are stored as "0", others load as true only when
	 * exactly "1". If the full-version key exists nothing is loaded here. Short-circuit mode then
	 * sets each flag true in memory only.
	 */
	protected void restoreDatabase() {

		String key = IN_APP_PRODUCT_FULL_VERSION;
		String val = getUserPreferences( key );

		if (val == null) {
			MapIterator it = mStoreToUserDataBidiMap.mapIterator();
			while(it.hasNext()) {
				it.next();
				String currUserDataKey = (String)it.getValue(); 
				String currValue = getUserPreferences( currUserDataKey );
				if (currValue == null) {
					// Init purchased map in case element not exists...
					setUserPreferences( currUserDataKey, PURCHASED_ITEM_NO_STR );
					mPurchasedProducts.put( currUserDataKey, false );
				}
				else {
					// update purch state
					mPurchasedProducts.put( currUserDataKey, (currValue.compareTo( PURCHASED_ITEM_YES_STR ) == 0) );
				}
				if( isShortCircuitPurchases() ) {
					mPurchasedProducts.put( currUserDataKey, true );
				}
			}
			saveUserPreferences();
		}

		mIsDatabaseRestored = true;
	}

	/**
	 * With base true and pValue false, setItemsState turns ads off once remove-ads ends up true.
	 */
	protected void onItemPurchased( String itemId ) {

		// save locally
		setItemsState( itemId, PURCHASED_ITEM_YES_STR, PURCHASED_ITEM_YES_FLOAT, Boolean.TRUE, false );
		
	}



	/**
	 * With base false and pValue true, ads come back on when remove-ads ends up false.
	 */
	protected void onItemPurchaseRefund( String itemId ) {
		setItemsState( itemId, PURCHASED_ITEM_NO_STR, PURCHASED_ITEM_NO_FLOAT, Boolean.FALSE, true );
	}

	/**
	 * True only when every user-data key except the full version is true in mPurchasedProducts,
	 * and also true when no other key exists. Example: full version, remove-ads true and
	 * inAppProduct_Levels missing gives false.
	 */
	private boolean allProductsPurchased(){
		boolean result = false;

		MapIterator it = mStoreToUserDataBidiMap.mapIterator();
		while(it.hasNext()) {
			it.next();
			String currUserDataKey = (String) it.getValue();

			if (currUserDataKey.equals(IN_APP_PRODUCT_FULL_VERSION)) continue;
			Boolean currentProductPurchased = mPurchasedProducts.get(currUserDataKey);
			if (currentProductPurchased == null || currentProductPurchased == Boolean.FALSE)
				return result;
		}
		result = true;
		return result;
	}

    /**
     * strVal and floatVal are the stored and native forms of one flag ("1"/1.0f or "0"/0.0f); base
     * is the remove-ads value that triggers the ad update and pValue is what applyAds receives.
     * Item ids not in the store map are ignored.
     */
    protected void setItemsState( String itemId, String strVal, float  floatVal, boolean base, boolean pValue ) {

        // purchase state notifications refer to the current sku
        String validatedItemId = itemId;
        // Any id containing one of these words is treated as a status notification rather than a
        // product id.
        if (itemId.contains("purchased") || itemId.contains("refunded") || itemId.contains("canceled"))
            validatedItemId = mSku;
        
        // get user data key
        String userDataKey = (String) mStoreToUserDataBidiMap.get(validatedItemId);
        if (userDataKey == null )
            return;

        // Short-circuit mode makes the ad update path always switch ads off.
        boolean sc = isShortCircuitPurchases();
        if( sc ) {
        	base = true;
        	pValue = false;
        }
        // Read before any change so the ad logic at the end and the remove-ads propagation can
        // tell whether the remove-ads flag changed.
        Boolean origRemoveAdsValue = mPurchasedProducts.get( IN_APP_PRODUCT_REMOVE_ADS );
        // var wrapper
        ActionUtilsWrapperJni actionUtilsWrapper = new ActionUtilsWrapperJni();
        // A single product is handled here unless it is the full version or the ads-only product
        // being bought; those cases go to the else branch and write the same value to every
        // product. Single-product changes are skipped while the full version is owned.
        if ( !userDataKey.contains(IN_APP_PRODUCT_FULL_VERSION) && !((userDataKey.compareTo(mInAppAdsOnlyProductId) == 0) && (strVal.compareTo(PURCHASED_ITEM_YES_STR) == 0))) {
	        
        	Boolean tPurchasedProductIsPurchased = mPurchasedProducts.get( IN_APP_PRODUCT_FULL_VERSION );
        	if (tPurchasedProductIsPurchased == null || tPurchasedProductIsPurchased == Boolean.FALSE) {
        	
		        //// storing product...
		        setUserPreferences( userDataKey, strVal );
		        // override IS purchased....
		        mPurchasedProducts.put( userDataKey,  ( (sc)?true : (strVal.compareTo( PURCHASED_ITEM_YES_STR ) == 0) ));
		
		        // set var
		        setVar( actionUtilsWrapper, userDataKey, floatVal );

		        ////category management///
		        HandleAllProductsRemoveAdsFlag(userDataKey, strVal, floatVal, origRemoveAdsValue,
		                actionUtilsWrapper);
		        
		        // Keeps the native full-version var in step: 1.0f only when every other product is
		        // owned, and setVar updates its in-memory entry the same way.
		        if ( allProductsPurchased() ){
		        	// all products bought: mark the full version as purchased
		        	setVar( actionUtilsWrapper, IN_APP_PRODUCT_FULL_VERSION, PURCHASED_ITEM_YES_FLOAT );
		        
		        } else {
		        	setVar( actionUtilsWrapper, IN_APP_PRODUCT_FULL_VERSION, PURCHASED_ITEM_NO_FLOAT );
				}
        	}
        }
        else {
        	//// IN_APP_PRODUCT_FULL_VERSION or AdsOnly
        	// update all
            MapIterator it = mStoreToUserDataBidiMap.mapIterator();
            while(it.hasNext()) {
                it.next();
                String currUserDataKey = (String)it.getValue(); 
                // local data
                setUserPreferences( currUserDataKey, strVal );
                // As above, setVar on the next line leaves this entry equal to floatVal == 1.
                mPurchasedProducts.put( currUserDataKey, ((sc)?true : (strVal.compareTo( PURCHASED_ITEM_YES_STR ) == 0) ));

                // apply var
                setVar( actionUtilsWrapper, currUserDataKey, floatVal );
            }
        }
       
        // One save covers every user-data write above, including those made by
        // HandleAllProductsRemoveAdsFlag.
        saveUserPreferences();


        // action
        if( strVal.contains(PURCHASED_ITEM_YES_STR) )
            actionUtilsWrapper.inAppPurchaseComplete();
        else 
        	actionUtilsWrapper.inAppPurchaseRefund();

        Boolean tRemoveAdsValue = mPurchasedProducts.get( IN_APP_PRODUCT_REMOVE_ADS );
        // && binds tighter than ||, so ads are updated when the remove-ads entry is missing, or
        // when it equals base and it either had a prior value or changed. Example: a purchase that
        // moves remove-ads from false to true calls applyAds(false).
        if( tRemoveAdsValue == null || tRemoveAdsValue.booleanValue() == base && (origRemoveAdsValue != null || tRemoveAdsValue != origRemoveAdsValue) ){
    		mMainActivity.applyAds( pValue );

            // hide the blocking view
            Message msg = new Message();
            msg.what = 18;
            Cocos2dxActivity.mHandler.sendMessage(msg);


        }
    }

	/**
	 * Pushes a flag to the native layer and mirrors it into mPurchasedProducts; only exactly 1.0f
	 * counts as bought.
	 */
	private void setVar(ActionUtilsWrapperJni actionUtilsWrapper,
			String userDataKey, float floatVal) {
		actionUtilsWrapper.setVar( userDataKey, floatVal );
		mPurchasedProducts.put(userDataKey, ( (floatVal == 1.0f)? true : false) );
	}

	/**
	 * Acts only when config "allProductsRemoveAds" is "yes", the product is not remove-ads itself
	 * and remove-ads is not already at the target value. Buying any product then also grants
	 * remove-ads; a refund clears it only when no key in the store map is still true, remove-ads
	 * included.
	 */
	private void HandleAllProductsRemoveAdsFlag(String userDataKey,
			String strVal, float floatVal, Boolean origRemoveAdsValue,
			ActionUtilsWrapperJni actionUtilsWrapper) {
		String tAllProductsRemoveAds = configurationService.get("allProductsRemoveAds");

		if(tAllProductsRemoveAds != null && tAllProductsRemoveAds.equals("yes") && !userDataKey.equals(IN_APP_PRODUCT_REMOVE_ADS) && 
				!(strVal.equals(PURCHASED_ITEM_YES_STR) && origRemoveAdsValue == Boolean.TRUE) &&
				!(strVal.equals(PURCHASED_ITEM_NO_STR) && origRemoveAdsValue == Boolean.FALSE)){
		
			if (strVal.equals(PURCHASED_ITEM_YES_STR)) {
				setUserPreferences( IN_APP_PRODUCT_REMOVE_ADS, PURCHASED_ITEM_YES_STR );
				mPurchasedProducts.put(IN_APP_PRODUCT_REMOVE_ADS, true);
				setVar( actionUtilsWrapper, IN_APP_PRODUCT_REMOVE_ADS, floatVal );
			}else{
				// The caller has already stored this product's new value, so the refunded product
				// counts as not bought in this scan.
				boolean allOthrepurchaseRemoved = true;
				MapIterator it = mStoreToUserDataBidiMap.mapIterator();
				while(it.hasNext()) {
					it.next();
					String currUserDataKey = (String)it.getValue();
					Boolean value = mPurchasedProducts.get(currUserDataKey);
					if(value != null && value == Boolean.TRUE){
						allOthrepurchaseRemoved = false;
						break;
					}
				}
				if(allOthrepurchaseRemoved){
					setUserPreferences( IN_APP_PRODUCT_REMOVE_ADS, PURCHASED_ITEM_NO_STR );
					mPurchasedProducts.put(IN_APP_PRODUCT_REMOVE_ADS, false);
					setVar( actionUtilsWrapper, IN_APP_PRODUCT_REMOVE_ADS, floatVal );
				}
			}
		}
	}

	/**
	 * Fallback for when field injection did not run; the instance comes from the root injector.
	 */
	protected void initUserData() {

		if (userDataService == null)
			userDataService = DI.getRootInjector().getInstance(UserDataService.class);
	}

	protected void initConfigurationService() {
		if (configurationService == null)
			configurationService = DI.getRootInjector().getInstance(ConfigurationService.class);
	}

	/**
	 * Runs only while the store map is empty, so repeated init calls keep the first mapping. The
	 * plist yields product names mapped to their sub-product names, plus a list of consumable ids.
	 */
	protected void prepareProductKeys() {
	    
	    if( mStoreToUserDataBidiMap.isEmpty() ) {
	    
		    //------------------ Prepare store to user data conversion map
		    Map<String, Vector<String>> subCategoryMap = null;
		    Vector<String> consumableVec = null;
		    RepositoryService repoService = DI.getRootInjector().getInstance(RepositoryService.class);
		    if (repoService != null) {
		    	String path = repoService.resolveFilename("MKStoreKitConfigs.plist");
		    	if (path != null) {
		    		Pair<Map<String, Vector<String>>, Vector<String>> pair = XmlService.getInAppItemsIDsUsingParser( path );
		    		if (pair != null) {
		    			subCategoryMap = pair.first;
		    			consumableVec = pair.second;
		    		}
		    	}
		    }
		    if (subCategoryMap == null ) {
		    	System.out.println( "in app purchase: error parsing MKStoreKitConfigs.plist" );
		    } else {
		        
		        // Adds a second entry so that a product exists for the remove-ads slot.
		        if (1 == subCategoryMap.size()) {
		            subCategoryMap.put("removeads", null);
		        }
		    	
		        ApplicationService appSer = DI.getRootInjector().getInstance(ApplicationService.class);
		        String bundleId = appSer.getContext().getPackageName();
		    	int i = 0;
		    	Iterator<?> entries = subCategoryMap.entrySet().iterator();
		    	while (entries.hasNext()) {
		    	    Map.Entry<String, Vector<String>> pairs = (Map.Entry<String, Vector<String>>)entries.next();
		    	    String key = pairs.getKey();
		    	    // update store map
		    	    String userDataKey;
		            // Example: package "a.b" and key "Levels" give store key "a.b_levels" and,
		            // past the second entry, user-data key "inAppProduct_Levels" with the case
		            // kept.
		            String prodKey = bundleId + "_" + key.toLowerCase( Locale.getDefault() );
		    	    
		    	    // Role is set by iteration position, not by name: the first entry becomes the
		    	    // full version, the second remove-ads, and the rest get the prefix.
		    	    if( i == 0 ) {
		    	    	// 1st product is the full version
		    	    	userDataKey = IN_APP_PRODUCT_FULL_VERSION; 
		    	    }
		    	    else {
                        if ( i == 1){ // 2nd product is "remove ads"
                            userDataKey = IN_APP_PRODUCT_REMOVE_ADS;
                        }
                        else{
                            userDataKey = IN_APP_PRODUCT_PREFIX + "_" +key;
                        }
		    	    }
		    	    i++;
		    	    mStoreToUserDataBidiMap.put( prodKey, userDataKey);
		    	    
		    	    mStorePricesMap.put( prodKey, "");
		    	    
		    	    // sub products
		    	    buildSubProducts( userDataKey,  pairs.getValue() );
		    	}
		    	
		    	// consumables
		        if( consumableVec != null ) {
			        Iterator<String> itVec = consumableVec.iterator();
			        while (itVec.hasNext()) {
			        	String productName = itVec.next();

		            	// Only the text after the last dot of a consumable id is used, e.g.
		            	// "x.y.Coins" gives store key suffix "coins" and user-data key
		            	// "inAppProduct_Coins"; prices start as the literal "Buy".
		            	String[] arr = productName.split("\\.");
	                    String prodKey = bundleId + "_" + arr[arr.length-1].toLowerCase( Locale.getDefault() );
		            	mConsumablesStorePricesMap.put( prodKey, "Buy" );
		            	mConsumablesStoreToUserDataBidiMap.put( prodKey, IN_APP_PRODUCT_PREFIX + "_" + arr[arr.length-1]);
			        }
		        }
		        
		        // Runs only when the plist parsed, pushing the new mapping to native vars.
		        updateParams();
		    }
	    }
	}
	
	
	/**
	 * Each sub product is stored as prefix plus name and pointed back at its parent; a product
	 * with no sub products maps to null rather than an empty vector. A sub product listed under
	 * two parents keeps only the last parent.
	 */
	private void buildSubProducts( String userDataKey, Vector<String> subCategories ) {
		Vector<String> subCategoriesVec = null;
    	if( subCategories != null && !subCategories.isEmpty() ) {
	        subCategoriesVec = new Vector<String>();
	        Iterator<String> itVec = subCategories.iterator();
	        while (itVec.hasNext()) {
	        	String subCategoryStr = itVec.next();
	        	String category = IN_APP_PRODUCT_PREFIX + "_" + subCategoryStr;
	        	
	        	// update key: parent
	        	subCategoriesVec.add( category );
	        	
	        	// update key: sub category
	        	mParentProducts.put( category, userDataKey );
	        }
    	}

    	mSubProducts.put(userDataKey, subCategoriesVec);

	}
	
	/**
	 * Marks every descendant of a product as bought, depth first, through mSubProducts.
	 */
	private void setVarForSubProducts( String category, ActionUtilsWrapperJni actionUtilsWrapper ) {
		Vector<String> subCategories = mSubProducts.get( category );
		if( subCategories != null ) {
	        Iterator<String> itVec = subCategories.iterator();
	        while (itVec.hasNext()) {
	        	String subCategoryStr = itVec.next();
	        	setVar( actionUtilsWrapper, subCategoryStr, PURCHASED_ITEM_YES_FLOAT );
	        	setVarForSubProducts( subCategoryStr, actionUtilsWrapper );
	        } 
		}
	}
	
	/**
	 * Walks upward: the parent is marked bought only when its native var is not already 1.0f and
	 * no sub product reads exactly 0.0f, then the same check repeats one level higher.
	 */
	private void setVarForParentProducts( String category, ActionUtilsWrapperJni actionUtilsWrapper ) {
		String parent = mParentProducts.get(category);
		if( (parent == null) || (actionUtilsWrapper.getVar(parent) == PURCHASED_ITEM_YES_FLOAT) )
			return;
		Vector<String> subCategories = mSubProducts.get( parent );
		if( subCategories != null ) {
	        Iterator<String> itVec = subCategories.iterator();
	        while (itVec.hasNext()) {
	        	String subCategoryStr = itVec.next();
	        	if( actionUtilsWrapper.getVar(subCategoryStr) == PURCHASED_ITEM_NO_FLOAT )
	        		return;
	        } 
		}
		// no sub product of the parent is unpurchased, so the parent is marked as purchased
		setVar( actionUtilsWrapper, parent, PURCHASED_ITEM_YES_FLOAT );
		
		// recurse up from the parent
		setVarForParentProducts( parent, actionUtilsWrapper );
	}
	
	/**
	 * Sends two events: one named from the prefix and product name with action, session count and
	 * session duration, then the purchase event with a longer key/value list. The counter update
	 * runs before updateTimeBetweenPurchases, which relies on the incremented count. Session
	 * counts above 30 are reported as "30+", and a non-numeric stored count throws
	 * NumberFormatException.
	 */
	protected void logAnalyticsForPurchase( String productName, String analyticsAction) {
		if (productName == null) productName="";
		String tEventName = AnalyticsService.FLURRY_EVENT_INAPP_PURCHASE_PREFIX + ": " + productName;

		String numberOfSessions = userDataService.get(NUMBER_OF_SESSIONS);
        if (numberOfSessions == null) {
        	numberOfSessions = "Not available";
        }else if(Integer.parseInt(numberOfSessions)>30) {
        	numberOfSessions = "30+";
        }
		String sceneName = userDataService.get(SCENE_NAME);
		String installedApps =  userDataService.get(INSTALLED_APPS);
		// Replaces the injected field on every call with the root injector's instance.
		analyticsService = DI.getRootInjector().getInstance(AnalyticsService.class);
		analyticsService.logEventWithParam3(tEventName, AnalyticsService.FLURRY_PARAM_INAPP_ACTION, analyticsAction, AnalyticsService.FLURRY_PARAM_NUM_SESSION_ACTIVATION, numberOfSessions, AnalyticsService.FLURRY_PARAM_SESSION_DURATION,getSessionDuration(), false);

		String numOfPurchase 						= updateUserPurchasesCounter();// num of purchases
		
		List<String> keysList = new ArrayList<String>();
		List<String> valuesList = new ArrayList<String>();

		keysList.add(AnalyticsService.FLURRY_PARAM_INAPP_ACTION);
		valuesList.add(analyticsAction);

		keysList.add( AnalyticsService.FLURRY_PARAM_NUM_SESSION_ACTIVATION );
		valuesList.add( numberOfSessions );

		keysList.add(AnalyticsService.FLURRY_PARAM_SESSION_DURATION);
		valuesList.add(getSessionDuration());

		keysList.add(AnalyticsService.FLURRY_PARAM_GAME_DURATION);
		valuesList.add(getGameDuration());

		keysList.add(AnalyticsService.FLURRY_PARAM_LOCAL_TIME);
		valuesList.add(getLocalTime());
    
        keysList.add(AnalyticsService.FLURRY_EVENT_MULTIPLE_PURCHASE);
        valuesList.add(numOfPurchase);

        keysList.add(AnalyticsService.FLURRY_EVENT_SCENE_NAME_PREFIX);
        valuesList.add(sceneName);

        keysList.add(AnalyticsService.FLURRY_EVENT_SCENE_DURATION);
        valuesList.add(getSceneDuration());

        keysList.add(AnalyticsService.FLURRY_EVENT_INSTALLED_APPS_NUM);
        valuesList.add(installedApps);

        String timeBetweenPurchases = updateTimeBetweenPurchases();
        // The time-between-purchases entry is added only when a real bucket came back.
        if(!timeBetweenPurchases.equals("Not available")){
            keysList.add(AnalyticsService.FLURRY_PARAM_TIME_DIFF_PURCHASES);
            valuesList.add(timeBetweenPurchases);
        }
		analyticsService.logEventWithParamsDict(AnalyticsService.FLURRY_EVENT_ON_PURCHASE, keysList, valuesList, false);
	}
	
	/**
	 * The stored start time is in seconds, matching currentTimeMillis()/1000. Under a minute gives
	 * fixed ranges, then whole minutes in one-minute buckets up to 10. Example: 185 s gives 3, so
	 * "3-4MIN"; 700 s gives "10+ MIN".
	 */
	public String getSessionDuration(){
		String output;
		String tAppStartTime = userDataService.get(APP_START_TIME);
		if (tAppStartTime == null) {
        	output = "Not available";
        }else{
    		long startTime =  Long.valueOf(tAppStartTime);
    		long endTime = System.currentTimeMillis()/1000;
    		int time = (int)endTime - (int)startTime;
    		if(time < 30){
    			output = "0-30 SEC";
    		}else if(time < 60){
    			output = " 30-60 SEC";
    		}else {
    			time/=60;
    			if(time < 10){
    				output = String.valueOf(time) + "-" + String.valueOf(time + 1) + "MIN";
    			}else{
    				output = "10+ MIN";
    			}
    		}
        }
		return output;
	}
	
	/**
	 * Adds the current session's seconds to the stored total, converts to whole minutes, then
	 * buckets: one-minute ranges below 5, five-minute ranges below 40, else "40+ MIN". Example:
	 * 1380 s is 23 minutes, rounded down to 20, giving "20-25 MIN". Either stored value missing
	 * gives "Not available".
	 */
	public String getGameDuration(){
		String gameTime;
		String tGameDurationString = userDataService.get(GAME_DURATION_TIME);		
		if (tGameDurationString == null) {
			gameTime = "Not available";
		}
		else{
			long tGameDuration = Long.valueOf(tGameDurationString);
			// get current sessionDuration
		
			String tAppStartTime = userDataService.get(APP_START_TIME);
			if (tAppStartTime == null) {
	        	gameTime = "Not available";
	        }else{
	        	long startTime =  Long.valueOf(tAppStartTime);
	    		long endTime = System.currentTimeMillis()/1000;
	    		long currentSessionDuration = endTime-startTime;
	    		tGameDuration = tGameDuration + currentSessionDuration ;
	    		tGameDuration/=60;
	    		if(tGameDuration < 5){
	    			gameTime = String.valueOf(tGameDuration) + "-" + String.valueOf(tGameDuration + 1) + " MIN";
	    		}else if(tGameDuration < 40){
	    			int temp = (int)tGameDuration - ((int)tGameDuration%5);
	    			gameTime = String.valueOf(temp) + "-" + String.valueOf(temp + 5)+ " MIN";
	    		}else {
	    			gameTime = "40+ MIN";
	    		}
	        }
		} // else
		return gameTime;
	}

	/**
	 * The pattern gives the full weekday name in the default locale and the hour 0 to 23, e.g.
	 * "Monday_14".
	 */
	public String getLocalTime(){
		
		Calendar cal = Calendar.getInstance();
		TimeZone tz = TimeZone.getDefault();
		cal.setTimeZone(tz);
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE_H");
	    return sdf.format(cal.getTime());
	}
	
	/**
	 * Increments and stores the count only when one is already stored, so a missing count stays
	 * missing. The returned text reads "3+" from the third purchase on, while the stored number
	 * keeps counting.
	 */
	public String updateUserPurchasesCounter(){
		String result;
		String num_OfPurchasesString = userDataService.get(NUM_OF_PURCHASES);
		if(num_OfPurchasesString == null){
			result = "Not available";
		}else{
			int num_OfPurchases = Integer.valueOf(num_OfPurchasesString);
			num_OfPurchases++;
			result = String.valueOf(num_OfPurchases);
    		userDataService.put(NUM_OF_PURCHASES, result);
    		if(num_OfPurchases >= 3) result = "3+";
		}
		return result;
	}

	/**
	 * Expects the counter already incremented for this purchase. The first purchase only stores
	 * the current time; later ones report minutes since the stored mark in five-minute buckets
	 * below 40, then move the mark to now. Example: 17 minutes gives "15-20 MIN".
	 */
	public String updateTimeBetweenPurchases(){
		String result;
		String num_OfPurchasesString = userDataService.get(NUM_OF_PURCHASES);
		if(num_OfPurchasesString == null) {
			result = "Not available";
		}
		else {
			int num_OfPurchases = Integer.valueOf(num_OfPurchasesString);
			long endTime = System.currentTimeMillis()/1000;
    		if(num_OfPurchases == 0){
    			Log.d("InAppPurchasesServiceBase", "InAppPurchasesServiceBase::updateTimeBetweenPurchases call to updateUserPurchasesCounter before updateTimeBetweenPurchases !");
    			result = "Not available";
    		}else if(num_OfPurchases == 1){
    			// first purchase , only save mark	
    			userDataService.put(TIME_DIFF_BETWEEN_PURCHASES, String.valueOf(endTime));
    			result = "Not available";
    		}else{
    			//get last mark
    			String timeOfPreviousPurchaseStr = userDataService.get(TIME_DIFF_BETWEEN_PURCHASES);
    			if(timeOfPreviousPurchaseStr == null){
    				result = "Not available";
    			}
    			else{
    	    		long timeOfPreviousPurchase =  Long.valueOf(timeOfPreviousPurchaseStr);
    			
    	    		//calculate time
    	    		long timeDiffBetweenPurchases = (int)endTime - (int)timeOfPreviousPurchase;
    	    		timeDiffBetweenPurchases = timeDiffBetweenPurchases/60;
    	    		//replace mark
    	    		userDataService.put(TIME_DIFF_BETWEEN_PURCHASES, String.valueOf(endTime));
    	    		//return value
    	    		if(timeDiffBetweenPurchases<40){
    	    			int temp = (int)timeDiffBetweenPurchases - ((int)timeDiffBetweenPurchases%5);
    	    			result = String.valueOf(temp) + "-"  + String.valueOf(temp + 5)+ " MIN"; 
    	    		}else {
    	    			result = "40+ MIN";
    	    		}
    			}
    		}
		}
		return result;
	}
	
	/**
	 * Below 300 s the bucket is whole minutes, e.g. 130 s gives "2-3 MIN".
	 */
	public String getSceneDuration(){
		String sceneTime;
		long endTime = System.currentTimeMillis()/1000;
		String tSceneStartTimeString = userDataService.get(SCENE_START_TIME);
		if(tSceneStartTimeString == null){
			sceneTime = "Not available";
		}else{
			long sceneStartTime =  Long.valueOf(tSceneStartTimeString);
    		long timeDiffInSeconds = endTime - sceneStartTime;

			if(timeDiffInSeconds < 300){ // one minute ranges below 5 minutes
				long temp = timeDiffInSeconds / 60;
    			sceneTime = String.valueOf(temp) + "-"  + String.valueOf(temp + 1)+ " MIN"; 
			}
			else{ // if more than 5 minutes
    			sceneTime = "5+ MIN";
			}
		}
		return sceneTime;
	}


	/**
	 * inAppName is a user-data key; its store key comes from the regular map, then the consumables
	 * map, and is kept in mSku before the purchase is recorded.
	 */
	public void markInAppAsPurchased(String inAppName) {
		mSku = (String) mStoreToUserDataBidiMap.getKey(inAppName);

		if( mSku == null )
			mSku = (String) mConsumablesStoreToUserDataBidiMap.getKey(inAppName);
		
		onItemPurchased(mSku);
	}

	/**
	 * Debug config skips the store and records the purchase at once. Otherwise a missing network
	 * or unsupported billing fires the native refund callback, shows a message and returns; only
	 * when both checks pass is mSku set and the activity asked to run the store flow.
	 */
	public void purchase( String ingameLocation, String productId ) {

		mInGameLocation = ingameLocation;

		if( configurationService.isInAppPurchaseDebug() ) {

			markInAppAsPurchased(productId);
		}
		else {
			/// No internet connection  ---> Go to error msg
			S3Service s3Service = DI.getRootInjector().getInstance(S3Service.class);
		    if ((s3Service.hasNetwork() == false))
		    {
				// restore fire!
				new ActionUtilsWrapperJni().inAppPurchaseRefund();
				Cocos2dxActivity.showMessageBox( no_internet_title, no_internet_message );
		    	String tProductKey = (String) mStoreToUserDataBidiMap.getKey(productId);
				if(tProductKey == null){
					tProductKey = (String)mConsumablesStoreToUserDataBidiMap.getKey(productId);
				}
		        return;
		    }
		    else if (!mIsBillingSupported)
		    {
				// restore fire!
				new ActionUtilsWrapperJni().inAppPurchaseRefund();
				Cocos2dxActivity.showInfoMessage( billing_not_supported_title, billing_not_supported_message, help_url );
		    	String tProductKey = (String) mStoreToUserDataBidiMap.getKey(productId);
				if (tProductKey == null) {
					tProductKey = (String) mConsumablesStoreToUserDataBidiMap.getKey(productId);
				}
	            return;
		    }

			else {
		    	mSku = (String) mStoreToUserDataBidiMap.getKey(productId);

		    	if (mSku == null)
		    		mSku = (String) mConsumablesStoreToUserDataBidiMap.getKey(productId);

	    		// regular Sku...
	        	mMainActivity.purchase();
			}
		}
	}

	public void purchaseImpl() {
		// stub
	}

	/**
	 * Owning every product but the full version counts as owning any product; otherwise the
	 * activity's isPurchasedImpl decides, and the answer is false with no activity.
	 */
	public boolean isPurchased( String product ) {
		if(allProductsPurchased())
			return true;
		
		if ( mMainActivity != null )  {
			return mMainActivity.isPurchasedImpl( product );
		}
		
		return false;
	}

	/**
	 * Short-circuit mode reports every product as bought.
	 */
	public boolean isPurchasedImpl( String product ) {
		boolean result = true;
		if( !isShortCircuitPurchases() ) {
			Boolean val = mPurchasedProducts.get( product );
			if( (val == null) || (val != Boolean.TRUE) ) {
				result = false;
			}
		}
		return result;
	}

    protected void registerObservers() {
    	// stub
    }
   
	public void stop() {
		// stub
	}
	
	public void destroy() {
		// stub
	}
	
	public boolean activityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void activityResumes() {
	}
	
	/**
	 * Clears in-memory flags, sets every user-data key containing "inAppProduct" to "0", then
	 * fires the native purchase-complete callback.
	 */
	public void clearData() {
		mPurchasedProducts.clear();
		Map<String, Object> ud = userDataService.getAll();
		Set<String> ks = ud.keySet();
		Iterator<String> it = ks.iterator();
		while( it.hasNext() ) {
			String key = it.next();
			if( key.contains("inAppProduct") ) {
				userDataService.put(key, PURCHASED_ITEM_NO_STR);
			}
		}
		
		ActionUtilsWrapperJni actionUtilsWrapper = new ActionUtilsWrapperJni();
		actionUtilsWrapper.inAppPurchaseComplete();
	}

	// strings
    String billing_not_supported_title = "Can't make purchases";
    String billing_not_supported_message = "The billing service is not available at this time. You can continue to use this app but you won't be able to make purchases.";
    String no_internet_title = "Internet Connection Not Found";
    String no_internet_message = "Please connect to the internet to complete your purchase";

    String restoring_transactions = "Restoring Transactions";
    String help_url = "http://support.google.com/googleplay/bin/answer.py?hl=lang&answer=1050566&dl=region";
    
    /**
     * On the first broadcast reporting a connection it calls registerObservers and unregisters
     * itself, so it must be registered again to fire again.
     */
    private BroadcastReceiver mConnReceiver =
  	      new BroadcastReceiver() {
  	    @Override
		public void onReceive(Context context, Intent intent) {	 
  	      boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
  	      // is there connection? 
  	      if (!noConnectivity)
  	      {
  	  		// start store service
  	  		registerObservers();

  	  		// clear receiver
  	  		mMainActivity.unregisterReceiver(this);
  	      }
  	    }
  	};
  	
    
    public static String IN_APP_PRODUCT_FULL_VERSION = "inAppProductFullVersion";
    public static String IN_APP_PRODUCT_REMOVE_ADS = "inAppProductRemoveAds";
	public static String IN_APP_PRODUCT_PREFIX = "inAppProduct";
	public static String mTestInAppFlag = null;
	public static String IN_APP_INFO_TYPE_PRICE = "price";
	public static String IN_APP_INFO_TYPE_DESCRIPTION = "description";

	public static String APP_START_TIME = "AppStartTime";
	public static String SCENE_NAME = "sceneName";
    public static String INSTALLED_APPS = "installedApps";
	public static String SCENE_START_TIME = "sceneStartTime";
	public static String GAME_DURATION_TIME = "gameDuration";
	public static String NUMBER_OF_SESSIONS = "numOfSessions";
	public static String NUM_OF_PURCHASES = "numOfPurchases";
    public static String TIME_DIFF_BETWEEN_PURCHASES = "timeDiffBetweenCurrentAndPreviousPurchase";
	
	
	/**
	 * Stored flags use these strings; checks against them use both contains and compareTo.
	 */
	public static String PURCHASED_ITEM_NO_STR = "0";
	public static String PURCHASED_ITEM_YES_STR = "1";

	public static float PURCHASED_ITEM_NO_FLOAT = 0f;
	public static float PURCHASED_ITEM_YES_FLOAT = 1f;
	
	/**
	 * Set by restoreDatabase; only after this does updateParams use in-memory flags in debug mode.
	 */
	public boolean mIsDatabaseRestored = false;

	/**
	 * Recomputes each product's native var in two passes. force is true under short circuit or
	 * when the ads-only product is stored as "1", and then every product is marked bought. In the
	 * first pass the stored flag is replaced by the in-memory flag in debug mode after restore,
	 * and by a native game score of 1 for products other than full version and remove-ads. The
	 * second pass propagates bought state down to sub products and up to parents, so it needs the
	 * first pass's vars in place.
	 */
	public void updateParams() {
		ActionUtilsWrapperJni actionUtilsWrapper = new ActionUtilsWrapperJni();
		
		boolean force = isShortCircuitPurchases();
		
		if( !force ) {
			String appPurchased = getUserPreferences( mInAppAdsOnlyProductId );
			if (appPurchased != null && (appPurchased.compareTo( PURCHASED_ITEM_YES_STR ) == 0)) {
				force = true;
			}
		}
		
		GameDataManagerWrapperJni gameData = new GameDataManagerWrapperJni();
		
		Iterator<Map.Entry<String,String>> mapEntries = mStorePricesMap.entrySet().iterator();
		while (mapEntries.hasNext()) {
			Map.Entry<String,String> pairs = mapEntries.next();
			String userDataKey = (String) mStoreToUserDataBidiMap.get( pairs.getKey() );
		
			String appPurchased = getUserPreferences( userDataKey );
			if (configurationService.isInAppPurchaseDebug() && mIsDatabaseRestored) {
				String tProductKey = (String) mStoreToUserDataBidiMap.get( pairs.getKey() );
				Boolean tIsPurchased = mPurchasedProducts.get(tProductKey);
				if (tIsPurchased != null) {
					if (tIsPurchased) {
						appPurchased = PURCHASED_ITEM_YES_STR;
					}
					else {
						appPurchased = PURCHASED_ITEM_NO_STR;
					}
				}
			}

			if( !userDataKey.equalsIgnoreCase(IN_APP_PRODUCT_FULL_VERSION) && !userDataKey.equalsIgnoreCase(IN_APP_PRODUCT_REMOVE_ADS)) {
				if (gameData.scoreExists(userDataKey)) {
					int tScore = gameData.getScore(userDataKey);
					if (tScore == 1) {
						appPurchased = PURCHASED_ITEM_YES_STR;
					}
				}
			}
			// Any stored value that is non-null and lacks "0" counts as bought, as does any
			// product freed by the sale model.
			if( force || saleModelInAppAdsOnly( userDataKey) || (appPurchased != null && !appPurchased.contains(PURCHASED_ITEM_NO_STR)) ) {
				setVar( actionUtilsWrapper, userDataKey, PURCHASED_ITEM_YES_FLOAT );
			}
			else {
				setVar( actionUtilsWrapper, userDataKey, PURCHASED_ITEM_NO_FLOAT );
			}
		}
		
		// second pass sets the sub and parent products, which rely on the vars set above
		mapEntries = mStorePricesMap.entrySet().iterator();
		while (mapEntries.hasNext()) {
			Map.Entry<String,String> pairs = mapEntries.next();
			String userDataKey = (String) mStoreToUserDataBidiMap.get( pairs.getKey() );
		
			String appPurchased = getUserPreferences( userDataKey );

			// Unlike the first pass, this checks only the stored "1", ignoring game scores, debug
			// overrides and the sale model.
			if( force || (appPurchased != null && appPurchased.contains(PURCHASED_ITEM_YES_STR)) ) {
				setVarForSubProducts( userDataKey, actionUtilsWrapper );
				setVarForParentProducts( userDataKey,  actionUtilsWrapper );
			}
		}
	}	
	
	/**
	 * "nonInApp" frees every product. "inAppAdsOnly" frees products other than remove-ads, the
	 * full version and the ads-only product, but only when the ads-only key is in the store map
	 * and has a non-empty price; otherwise it logs the reason. Any other or missing value frees
	 * nothing.
	 */
	private boolean saleModelInAppAdsOnly(String productID) {
		boolean result = true;
		if(mInAppAdsOnlyProductId == null || mInAppAdsOnlyProductId.isEmpty()){
			initRemoveAdsOnlyProductName();
		}

		String saleModelValue = configurationService.get("saleModel");

		if(saleModelValue != null){
			if(saleModelValue.compareToIgnoreCase("nonInApp") == 0) return result;
			else if(saleModelValue.compareToIgnoreCase("inAppAdsOnly") == 0){
				Object adPorductKey = mStoreToUserDataBidiMap.getKey(mInAppAdsOnlyProductId);
				if( adPorductKey != null ){
					String productPrice = getProductPriceAndCurrencyString(mInAppAdsOnlyProductId);
					if(productPrice != null && !productPrice.isEmpty()){
						if(productID.compareTo(IN_APP_PRODUCT_REMOVE_ADS) != 0 &&
								productID.compareTo(IN_APP_PRODUCT_FULL_VERSION) != 0 &&
								productID.compareTo(mInAppAdsOnlyProductId) != 0) return result;
					}
					else{
						logMessage("saleModel is configured to: 'inAppAdsOnly' but the product '" + mInAppAdsOnlyProductId + "' is not configure at the store.");
					}
				}
				else{
					logMessage("the product id: " + mInAppAdsOnlyProductId +", is not configured at the file MKStoreKitConfigs.plist");
				}
			}
		}
		return false;
	}

	/**
	 * Takes a user-data key, finds its store key in the regular map and then the consumables map,
	 * and returns the price stored under that store key. For the ads-only product a fixed price
	 * string is returned when started, no price is known and billing is unsupported.
	 */
	public String getProductPriceAndCurrencyString( String productKey ) {
		String keyUserDataKey = (String) mStoreToUserDataBidiMap.getKey(productKey);
		String result;
		if(keyUserDataKey != null ){
			result = mStorePricesMap.get(keyUserDataKey);
		}else{
			keyUserDataKey = (String) mConsumablesStoreToUserDataBidiMap.getKey(productKey);
			result = mConsumablesStorePricesMap.get(keyUserDataKey);
		}

		if(mStarted == true && (result == null || result.isEmpty())  && mIsBillingSupported == false && productKey.compareTo(mInAppAdsOnlyProductId) == 0){
			result = "3.99$";
		}

		return result;
	}

    protected void logMessage(String logMessage) {
		System.out.println(logMessage);
	}

	/**
	 * Builds the ads-only user-data key from config "inAppAdsOnlyProductId", with the "adsonly"
	 * suffix when it is missing or empty.
	 */
	public void initRemoveAdsOnlyProductName() {
		String inAppAdsOnlyProductId = configurationService.get("inAppAdsOnlyProductId");

		if(inAppAdsOnlyProductId != null && !inAppAdsOnlyProductId.isEmpty()){
			mInAppAdsOnlyProductId = IN_APP_PRODUCT_PREFIX + "_" + inAppAdsOnlyProductId;
		}else{
			mInAppAdsOnlyProductId = IN_APP_PRODUCT_PREFIX + "_" + "adsonly";
		}
	}

	/**
	 * True when "shortCircuitPurchases" is "yes" in any case. Otherwise true unless "store"
	 * matches one of the two store names (ignoring case) and "saleModel" is not exactly
	 * "nonInApp"; a missing store setting also short-circuits.
	 */
	private boolean isShortCircuitPurchases() {
		boolean force = true;
		String shortCircuitPurchases = configurationService.get("shortCircuitPurchases");
		if(shortCircuitPurchases !=  null && shortCircuitPurchases.compareToIgnoreCase("yes") == 0)
			return true;
		
        String storeVal = configurationService.get("store");
        
		if(storeVal != null && ((storeVal.compareToIgnoreCase( "amazon" )==0) || (storeVal.compareToIgnoreCase( "google" )==0))) {
			String saleModelValue = configurationService.get("saleModel");
			if( saleModelValue == null || (saleModelValue.compareTo("nonInApp") != 0) )
				force = false;
		}
		return force;
	}

}
