/*
 * Connects the game's purchase flow to the Amazon in-app purchasing library. An observer
 * registered with PurchasingManager receives each asynchronous response and hands it to a matching
 * AsyncTask, whose background work updates the inherited price maps, purchase state and analytics.
 * The chain starts with a user-ID request (on SDK availability or resume), then requests item data
 * for the SKUs already keyed in the two price maps, then asks for purchase updates that restore
 * entitled items page by page. Each user's restore position is an offset string kept in
 * SharedPreferences named after the current user ID, so switching users resumes that user's own
 * offset.
 */
package com.privotec.mobile.services.billing.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.privotec.mobile.services.ActionUtilsWrapperJni;
import com.privotec.mobile.services.AnalyticsService;
import com.privotec.mobile.services.billing.InAppPurchaseServiceBase;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AmazonInAppPurchaseService extends InAppPurchaseServiceBase 
{
	/**
	 * Static, so it is shared by every instance and replaced on each registration; activityResumes
	 * treats a non-null value as proof that an observer is registered to receive the user-ID
	 * response.
	 */
	private static AmazonPurchaseObserver mPurchaseObserver = null;
	/**
	 * A non-empty user ID never matches this initial value, so the first ID reported to
	 * setCurrentUser triggers restoreDatabase.
	 */
	private String currentUser = ""; 

	@Override
	protected void registerObservers()
	{
		// Uses the application context rather than the activity, so the observer does not hold the
		// activity itself.
		mPurchaseObserver = new AmazonPurchaseObserver(mMainActivity.getApplicationContext()); 
		PurchasingManager.registerObserver(mPurchaseObserver);
	}
	
	@Override
	public void purchaseImpl() 
	{
		try 
    	{
    		String productId = mSku;	    	
			// Only starts the request; the outcome arrives later through onPurchaseResponse, and
			// any exception thrown here is only printed.
			PurchasingManager.initiatePurchaseRequest(productId);
    	}
    	catch (Exception e) 
    	{
    		System.out.println("in app purchase: purchaseImpl() Exception");
    	}		
	}
	
    /**
     * Does the same registration as registerObservers but with a caller-supplied context,
     * replacing the static observer.
     */
    public void activityStart(Context appContext)
    {
    	mPurchaseObserver = new AmazonPurchaseObserver(appContext);
        PurchasingManager.registerObserver(mPurchaseObserver);        

    }
    
	@Override
	public void activityResumes() {
		// Without a registered observer nobody would receive the response, so the user-ID request
		// that starts the whole restore chain is skipped.
		if (mPurchaseObserver != null) {
			PurchasingManager.initiateGetUserIdRequest();
		}

	}
    
    String getCurrentUser() 
    { 
    	return currentUser;
    }
    
    /**
     * The comparison ignores case, so IDs differing only in letter case keep the current state.
     * The field is updated before restoreDatabase, so anything reading the current user from there
     * sees the new ID.
     */
    void setCurrentUser(String currentUser) 
    { 
    	if (!this.currentUser.equalsIgnoreCase(currentUser)) {
    		this.currentUser = currentUser;
    		restoreDatabase();
    	}
    }
    
    private class AmazonPurchaseObserver extends BasePurchasingObserver 
    {
    	/**
    	 * Key for the purchase-updates offset inside the per-user preferences file; written after
    	 * each updates page and read when a new updates request starts.
    	 */
    	private static final String OFFSET = "offset";
    	
        public AmazonPurchaseObserver(Context appContext) 
        {
        	super(appContext);
        }

    	@Override
    	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
    		if (Cocos2dxActivity.LOG_ENABLE) {
	            System.out.println("onGetUserIdResponse recieved: Response -" + getUserIdResponse);
	            System.out.println("RequestId:" + getUserIdResponse.getRequestId());
	            System.out.println("IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
    		}
    		// Callbacks only log and hand off; the processing runs in doInBackground of the
    		// matching task.
    		new GetUserIdAsyncTask().execute((GetUserIdResponse) getUserIdResponse);
			
		}

        //--------------------------------------------------------------------------------------
        // On ItemDataResponse
        //--------------------------------------------------------------------------------------
        @Override
        public void onItemDataResponse(ItemDataResponse itemDataResponse)
        {
        	if (Cocos2dxActivity.LOG_ENABLE) {
	            System.out.println("onItemDataResponse recieved");
	            System.out.println("ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
	            System.out.println("ItemDataRequestId" + itemDataResponse.getRequestId());
        	}
        	new ItemDataAsyncTask().execute((ItemDataResponse) itemDataResponse);
        }

        /**
         * Sorts each returned item by type: ENTITLED items go to mStorePricesMap and every other
         * type to mConsumablesStorePricesMap, keyed by SKU with the store's price string.
         * mIsBillingSupported is set only for the two successful statuses; FAILED and other
         * statuses leave maps and flag untouched.
         */
        private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void>
        {
        	
			@Override
			protected Void doInBackground(ItemDataResponse... params) {
				ItemDataResponse itemDataResponse = params[0];
                switch (itemDataResponse.getItemDataRequestStatus())
                {
                    case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                        // Skus that you can not purchased will be here.
                        if (Cocos2dxActivity.LOG_ENABLE) {
	                        for (String s : itemDataResponse.getUnavailableSkus())
	                        {
	                            System.out.println("Unavailable SKU:" + s);
	                        }
                        }
                        // falls through to store the available items
                    case SUCCESSFUL:
                        // Only available SKUs appear here, so entries for unavailable SKUs keep
                        // whatever price value the maps already held.
                        Map<String, Item> items = itemDataResponse.getItemData();
                        for (String key : items.keySet())
                        {
                            Item item = items.get(key);
                    		if (Cocos2dxActivity.LOG_ENABLE) {
								System.out.println(String.format("Item: %s, Type: %s, SKU: %s, Price: %s, Description: %s"
                                                                , item.getTitle()
                                                                , item.getItemType()
                                                                , item.getSku()
                                                                , item.getPrice()
                                                                , item.getDescription()
                                                                ));
                    		}
                            
                            // For example an ENTITLED item with SKU "level_pack" updates
                            // mStorePricesMap["level_pack"], while a consumable with SKU
                            // "coins_50" updates the consumables map instead.
                            if (item.getItemType() ==  Item.ItemType.ENTITLED) {
                            	mStorePricesMap.put(item.getSku(), item.getPrice());
                            }
                            else {
                            	mConsumablesStorePricesMap.put(item.getSku(), item.getPrice());
                            }

                        }
                        mIsBillingSupported = true;
                        break;
                    case FAILED:
                    	System.out.println("ItemDataResponse - fail");
                    	break;
                    default:
                        break;
                }
            	return null;
			}
        	
        	
        }
        
        //--------------------------------------------------------------------------------------
        // On PurchaseResponse
        //--------------------------------------------------------------------------------------
        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse)
        {
        	if (Cocos2dxActivity.LOG_ENABLE) {
	            System.out.println("onPurchaseResponse recieved");
	            System.out.println("PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());

        	}
	        new PurchaseAsyncTask().execute((PurchaseResponse) purchaseResponse);
        }

        /**
         * Handles the result of a purchase started in purchaseImpl, dispatching on the request
         * status and the receipt's item type.
         */
        private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean>
        {

			@Override
			protected Boolean doInBackground(PurchaseResponse... params) {
				PurchaseResponse purchaseResponse = params[0];
				String userId = getCurrentUser();
		        // A purchase reported for a different user first switches the current user and
		        // asks for that user's purchase updates; the purchase itself is still handled
		        // below.
		        if (!purchaseResponse.getUserId().equals(userId))
		        {
		            /*
		             * If the userIds do not match we will want to reset the data set because we are
		             * receiving receipts for a different user. We are setting the user and then
		             * calling initiatePurchaseUpdatesRequest.
		             */
		            setCurrentUser(purchaseResponse.getUserId());
		            // Reads the offset after setCurrentUser, so it comes from the new user's
		            // preferences file and defaults to the beginning when that user has none
		            // stored.
		            PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(
		            		getSharedPreferencesForCurrentUser().getString(OFFSET, Offset.BEGINNING.toString())));
		        }
		        Boolean toReturn = true;
		        // sku is part of the receipt not the purchase response
		        Receipt receipt = purchaseResponse.getReceipt();
		        // Stays empty when the response has no receipt.
		        String sku = "";
		        if (receipt != null)
		        {
		        	sku = receipt.getSku();
		        }
		        switch (purchaseResponse.getPurchaseRequestStatus())
		        {
			        case SUCCESSFUL:
			            switch (receipt.getItemType()) 
			            {
				            case CONSUMABLE:
				            	logAnalyticsForPurchase(sku, AnalyticsService.FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE);
				                // The text after the last underscore is passed to the native side,
				                // e.g. SKU "pack_small_5" gives "5"; an SKU without an underscore
				                // is passed whole.
				                String[] splittedStr = sku.split("_");
				            	new ActionUtilsWrapperJni().newPurchase(splittedStr[splittedStr.length-1]);
				            	break;
				            // Entitled items are recorded through onItemPurchased before the
				            // completion event is logged.
				            case ENTITLED:
				            	onItemPurchased(sku);
				            	logAnalyticsForPurchase(sku, AnalyticsService.FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE);
				            	break;
			            }
		            	printReceipt(receipt);
		            	break;
			        case ALREADY_ENTITLED:
			        	// Uses mSku, the SKU of the request started in purchaseImpl, rather than
			        	// the receipt SKU.
			        	onItemPurchased(mSku);
		            	logAnalyticsForPurchase(mSku, AnalyticsService.FLURRY_VALUE_PURCHASE_COMPLETED_ALREADY_ENTITLED);
			            break;
			        case FAILED:
		            	if (Cocos2dxActivity.LOG_ENABLE) {
			        		System.out.println("Failed purchase for request");
		            	}
	                    // A failed purchase calls the native refund hook so the game side can undo
	                    // anything it granted in advance.
	                    new ActionUtilsWrapperJni().inAppPurchaseRefund();
		            	logAnalyticsForPurchase(mSku, AnalyticsService.FLURRY_VALUE_PURCHASE_FAILED);
			            toReturn = false;
			            break;
			        case INVALID_SKU:
			            Cocos2dxActivity.showMessageBox("INVALID Product ID", mSku);
		            	logAnalyticsForPurchase(mSku, AnalyticsService.FLURRY_VALUE_PURCHASE_INVALID_SKU);
			            toReturn = false;
			            break;
			        default:
			            toReturn = false;
			            break;
		        }
				return toReturn;


			}

        }


        //--------------------------------------------------------------------------------------
        // On PurchaseUpdatesResponse
        //--------------------------------------------------------------------------------------
        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
        {
        	if (Cocos2dxActivity.LOG_ENABLE) {
	            System.out.println("onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
	            System.out.println("PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
	            System.out.println("RequestID:" + purchaseUpdatesResponse.getRequestId());
        	}
	        new PurchaseUpdatesAsyncTask().execute((PurchaseUpdatesResponse) purchaseUpdatesResponse);
        }
        
        /**
         * Restores purchases for the current user page by page and persists the offset reached, so
         * the next run continues from there instead of the beginning.
         */
        private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean>
        {

			@Override
			protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
				PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
				Boolean toReturn = true;
		        String userId = AmazonInAppPurchaseService.this.getCurrentUser();
		        // Updates for a user other than the current one are dropped; returning false also
		        // stops onPostExecute from calling updateParams.
		        if (!purchaseUpdatesResponse.getUserId().equals(userId))
		        {
		            /*
		             * If the userIds do not match we will not handle any receipts and we will not set
		             * the currentUser. The onGetUserIdResponse method will handle this information when it
		             * is called for the new user.
		             */
		            toReturn = false;
		        } else {
		        	
					// when there are Revoked Skus have them handled here
			        for (String sku : purchaseUpdatesResponse.getRevokedSkus()) {
		        		if (Cocos2dxActivity.LOG_ENABLE) {
			                System.out.println("Revoked Sku " + sku);
		        		}
			        	// Revoked SKUs are handed to onItemPurchaseRefund before the status is
			        	// checked, so they are processed even when the status is FAILED.
			        	onItemPurchaseRefund(sku);
			        }

			        switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus())
			        {
			            case SUCCESSFUL:
			                for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) 
			                {
			                	String sku = receipt.getSku();
			                    switch (receipt.getItemType())
			                    {
			                        // Only ENTITLED receipts are restored; subscriptions are
			                        // skipped, and other types such as CONSUMABLE match no case
			                        // and are only printed.
			                        case SUBSCRIPTION:
			                            break;
			                        case ENTITLED:
			                    		if (Cocos2dxActivity.LOG_ENABLE) {
			                    			System.out.println("Restore ENTITLED" + sku);
			                    		}
			                            // Purchase ENTITLED Items
			                            onItemPurchased(sku);
			                            break;
			                    }

			                    printReceipt(receipt);
			                }

			                // The offset is saved before asking for more, so an interruption
			                // between pages resumes after the last processed page.
			                Offset newOffset = purchaseUpdatesResponse.getOffset();
			                // Goes through this class's override, which writes into the
			                // preferences file of the current user.
			                AmazonInAppPurchaseService.this.setUserPreferences(OFFSET, newOffset.toString());
			                if (purchaseUpdatesResponse.isMore())
			                {
			        			if (Cocos2dxActivity.LOG_ENABLE) {
			        				System.out.println("Initiating Another Purchase Updates with offset: " + newOffset.toString());
				                } 
			        			// The next page arrives through onPurchaseUpdatesResponse again
			        			// and runs a new task, repeating until isMore is false.
			        			PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
			                }
			                break;
			            case FAILED:
			                // Log failed to restore.
			                System.out.println("Restore Amazon In App Failed");
			                toReturn = false;
			                break;
			            case NOT_SUPPORTED:
			                toReturn = false;
			                break;
			            default:
			                toReturn = false;
			                break;
			        }
		        }   
		        return toReturn;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// onPostExecute runs on the UI thread, so updateParams runs there only after a
				// successful page for the current user.
				if (result) {
					updateParams();
				}

			}
        }


        //--------------------------------------------------------------------------------------
        // On SdkAvailable
        //--------------------------------------------------------------------------------------
        @Override
        public void onSdkAvailable(boolean isSandboxMode)
        {
        	if (Cocos2dxActivity.LOG_ENABLE) {
        		System.out.println("isSandboxMode: " + isSandboxMode);
        	}

            // SDK availability starts the chain: user ID, then item data, then purchase updates.
            PurchasingManager.initiateGetUserIdRequest();
        }


    	/**
    	 * On a successful user ID, sets the current user and requests item data; onPostExecute
    	 * then starts the purchase-updates restore from that user's stored offset.
    	 */
    	private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {

			@Override
			protected Boolean doInBackground(GetUserIdResponse... params) {
				Boolean toReturn = true;
	            GetUserIdResponse getUserIdResponse = params[0];
	            if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
	                String userId = getUserIdResponse.getUserId();

	                // Set user
	                setCurrentUser(userId);
	                // Request item data for every known SKU, entitled and consumable.
	                
	                Set<String> productSet = new HashSet<String>();
	                
	    			// Only SKUs already keyed in the two maps are requested, so the maps must be
	    			// filled before this runs; with both maps empty an empty set is sent. The set
	    			// removes SKUs present in both maps.
	    			Set<String> itemKeys = mStorePricesMap.keySet();
	    			for(String key : itemKeys)
	    			{
	    				productSet.add(key);
	    			}

	    			itemKeys = mConsumablesStorePricesMap.keySet();
	    			for(String key : itemKeys)
	    			{
	    				productSet.add(key);
	    			}

	                PurchasingManager.initiateItemDataRequest(productSet);

	            } else {
	                // Registration for Amazon AppsTore billing failed. Cannot connect to the
	                // Amazon AppsStore.
	            	System.out.println("onGetUserIdResponse: Unable to get user ID.");
	            	// Returning false skips updateParams and the purchase-updates request in
	            	// onPostExecute.
	            	toReturn = false;
	            }
	            
				return toReturn;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (result) {
					updateParams();
					
					// Opens the same preferences file as getSharedPreferencesForCurrentUser, named
					// by the current user ID; with no stored offset the restore starts from the
					// beginning.
					Context context = mMainActivity.getApplicationContext();
					SharedPreferences sharedPreferences = context.getSharedPreferences(getCurrentUser(), Context.MODE_PRIVATE);
					Offset currentOffset = Offset.fromString(sharedPreferences.getString(OFFSET, Offset.BEGINNING.toString()));
					PurchasingManager.initiatePurchaseUpdatesRequest(currentOffset);
				}				
			}
    		
    	}

    }
    
    /**
     * One preferences file per user ID, so after setCurrentUser reads and writes go to the new
     * user's file.
     */
    private SharedPreferences getSharedPreferencesForCurrentUser() 
    {
		SharedPreferences settings = mMainActivity.getSharedPreferences(getCurrentUser(), Context.MODE_PRIVATE);
		return settings;
    }
    
    @Override
    protected void setUserPreferences(String key, String value) {
    	super.setUserPreferences(key, value);
    	// Called from the updates task's background thread; the lock on this service serializes
    	// edits, and commit writes synchronously before returning.
    	synchronized (this) 
    	{
    		SharedPreferences.Editor editor = getSharedPreferencesForCurrentUser().edit();
    		editor.putString(key, value);
    		editor.commit();
		}
    }

    @Override
    protected String getUserPreferences(String key) { 
    	// Returns null when the key has never been stored for the current user.
    	return getSharedPreferencesForCurrentUser().getString(key, null);
    }
    
    @Override
    protected void saveUserPreferences() {
    	super.saveUserPreferences();
    }
    
	/**
	 * Prints only when logging is enabled; subscription period is included for every receipt type.
	 */
	private void printReceipt(Receipt receipt)
	{
		if (Cocos2dxActivity.LOG_ENABLE) {
			System.out.println(String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s"
                                              , receipt.getItemType()
                                              , receipt.getSku()
                                              , receipt.getSubscriptionPeriod()
                                              ));
		}
	}
}
