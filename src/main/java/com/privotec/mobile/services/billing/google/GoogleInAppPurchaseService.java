/*
 * Connects the base class's purchase bookkeeping to Google Play billing through an IabHelper.
 * registerObservers creates the helper and starts setup asynchronously. Unless a restore request
 * was already sent, a successful setup queries the inventory for every SKU key in both
 * store-to-user-data maps. mGotInventoryListener then fills in prices, replays ownership of
 * non-consumables and marks billing as supported. purchaseImpl launches the purchase flow, whose
 * result comes back through activityResult into the helper and then to mPurchaseFinishedListener.
 * destroy disposes the helper and clears the field.
 */
package com.privotec.mobile.services.billing.google;

import android.content.Intent;
import android.util.Log;

import com.privotec.mobile.services.ActionUtilsWrapperJni;
import com.privotec.mobile.services.AnalyticsService;
import com.privotec.mobile.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.services.billing.google.v3.util.IabHelper;
import com.privotec.mobile.services.billing.google.v3.util.IabResult;
import com.privotec.mobile.services.billing.google.v3.util.Inventory;
import com.privotec.mobile.services.billing.google.v3.util.Purchase;
import com.privotec.mobile.services.billing.google.v3.util.SkuDetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.commons.collections.MapIterator;
import org.cocos2dx.lib.Cocos2dxActivity;

public class GoogleInAppPurchaseService extends InAppPurchaseServiceBase
{
	// The helper object
	IabHelper mHelper;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	@Override
	protected void registerObservers()
	{
		String googleLicensesKey1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiy6zzwqvR";
		String googleLicensesKey2 = "pHQ0IPwKB2qVceJJ2NwPuB50YMT0UYOCJ+DnlLnkxqCMys9D6SIxX6FgPY8dmGUH0kfAswmH9P4VxRcam";
		String googleLicensesKey3 = "f6SQGv4bzRcp2Y1RZADV+seEakjqr79rLmWsrGbxxUGCaU29WrHY/8clXtCnuHAdx9uHsOKVbXlmOdkH7Qx6";
		String googleLicensesKey4 = "S7hiWXCTL2aH+jmDrZN1QGchuX0zyDUVgtSJmxPa4a1LM3Wia1MwcfgK6ypVx33sleWukUhXmDlw3l6TnrW+6DY";
		String googleLicensesKey5 = "qZFMYDjfm2KPHOj3bk1zUmCE2Uu26O3oGhXsCUTE5mqhSDQql/T9MThlcRhLF8adBOHE1zOBpRfFraOwIDAQA";

		// This assembled key is used only while Cocos2dxActivity.mInAppKey is null; a runtime key
		// replaces it whole.
		String googleLicensesKey = googleLicensesKey1 + "9" + googleLicensesKey2 + googleLicensesKey3 + googleLicensesKey4 + googleLicensesKey5 + "B";

		// In case in-app key was set use it
		if (Cocos2dxActivity.mInAppKey != null)
		{
			googleLicensesKey = Cocos2dxActivity.mInAppKey;
		}
		// The helper gets the application context rather than the activity; the activity itself is
		// passed later, to launchPurchaseFlow.
		mHelper = new IabHelper(mMainActivity.getApplicationContext(), googleLicensesKey);

		mHelper.enableDebugLogging(Cocos2dxActivity.LOG_ENABLE);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		logMessage("Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				logMessage("Setup finished.");

				if (!result.isSuccess())
				{
					// there was a problem.
					logMessage("Problem setting up in-app billing: " + result);
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				logMessage("Setup successful. Querying inventory.");

				// With a restore already requested, setup ends without a query, so
				// mGotInventoryListener is not triggered from here and mIsBillingSupported keeps
				// its value.
				if (!mRestoreRequestSent)
				{
					List<String> skuList = new ArrayList<String>();
					// Only the keys, the store SKU IDs, are collected; the user-data values are
					// ignored.
					MapIterator storeToUserDataMapIter = mStoreToUserDataBidiMap.mapIterator();
					while (storeToUserDataMapIter.hasNext())
					{
						storeToUserDataMapIter.next();
						String skuID = (String) storeToUserDataMapIter.getKey();
						skuList.add(skuID);
					}

					// Consumable SKUs join the same query so their prices come back together with
					// the non-consumables'.
					storeToUserDataMapIter = mConsumablesStoreToUserDataBidiMap.mapIterator();
					while (storeToUserDataMapIter.hasNext())
					{
						storeToUserDataMapIter.next();
						String skuID = (String) storeToUserDataMapIter.getKey();
						skuList.add(skuID);
					}

					// The first argument asks for SKU details as well as purchases; the listener
					// reads every price through getSkuDetails.
					mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
				}
			}
		});
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		// A failed query returns early, leaving prices, ownership and mIsBillingSupported
		// untouched.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			logMessage("Query inventory finished.");

			// Is it a failure?
			if (result.isFailure())
			{
				logMessage("Failed to query inventory: " + result);
				return;
			}
			logMessage("Query inventory was successful");

			// Retrieve price for in app items from the inventory
			Iterator storePricesIter = mStorePricesMap.entrySet().iterator();

			// Iterates the price map rather than the bidi map and writes each price string back
			// into its own entry through setValue.
			while (storePricesIter.hasNext())
			{
				Map.Entry pairs = (Map.Entry)storePricesIter.next();
				String skuID = (String)pairs.getKey();
				SkuDetails item = inventory.getSkuDetails(skuID);
				if (item != null)
				{

					String skuPrice = item.getPrice();
					pairs.setValue(skuPrice);

					// Was the item purchased?
					if(inventory.hasPurchase(skuID))
					{
						logMessage("skuID " + skuID + " purchased resored. Price: " + skuPrice);
						onItemPurchased(skuID);
					}
					else
					{
						logMessage("skuID " + skuID + " refund resored. Price: " + skuPrice);
						onItemPurchaseRefund(skuID);
					}
				}
				else
				{
					System.out.println("Item " + skuID + " does not exist");
					break;
				}
			}

			// Called once, after all ownership updates, just as the purchase listener calls it
			// after onItemPurchased.
			updateParams();

			// Consumables only get their prices refreshed; their ownership is not replayed.
			storePricesIter = mConsumablesStorePricesMap.entrySet().iterator();

			while (storePricesIter.hasNext())
			{
				Map.Entry pairs = (Map.Entry)storePricesIter.next();
				String skuID = (String)pairs.getKey();
				SkuDetails item = inventory.getSkuDetails(skuID);
				if (item != null)
				{

					String skuPrice = item.getPrice();
					pairs.setValue(skuPrice);
				}
				else
				{
					System.out.println("Item " + skuID + " does not exist");
					continue;
				}
			}
			mIsBillingSupported = true;

			return;

		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d("InAppBilling", "Purchase finished: " + result + ", purchase: " + purchase);

			// On failure the analytics event uses mSku, the requested item, and native code is
			// told of a refund so it can undo the pending purchase.
			if (result.isFailure())
			{
				logMessage("Error purchasing: " + result);
				logAnalyticsForPurchase(mSku, AnalyticsService.FLURRY_VALUE_PURCHASE_FAILED);
				new ActionUtilsWrapperJni().inAppPurchaseRefund();
				return;
			}

			String productId = purchase.getSku();
			logMessage("Purchase successful: " + productId);
			logAnalyticsForPurchase(productId, AnalyticsService.FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE);

			String skuID = productId;
			// While a test flag is set, the store reports the test SKU, so the originally
			// requested mSku is used to find the real item.
			if(mTestInAppFlag != null)
			{
				skuID = mSku;
			}

			// Membership in the non-consumable bidi map decides the branch; consumables are looked
			// up only when that check fails.
			if (mStoreToUserDataBidiMap.get(skuID) != null)
			{
				//purchasing a none consumable item
				onItemPurchased(skuID);
				updateParams();
			}
			else if (mConsumablesStoreToUserDataBidiMap.get(skuID) != null)
			{
				//purchasing a Consumable item
				mHelper.consumeAsync(purchase, null);

				// The last underscore-separated part is the amount: "coins_pack_500" splits into
				// ["coins", "pack", "500"] and "500" is sent. A SKU without an underscore is sent
				// whole.
				String[] sliptProductString = skuID.split("_");

				// The last value is the value to set for the game
				new ActionUtilsWrapperJni().newPurchase(sliptProductString[sliptProductString.length - 1]);
			}
			else
			{
				Assert.assertTrue(false);
			}
		}
	};

	@Override
	public boolean activityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("InAppBilling", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		    // Pass on the activity result to the helper for handling
		    if (!mHelper.handleActivityResult(requestCode, resultCode, data))
		    {
		        // not handled by the billing helper
		        return false;
		    }
		    else
		    {
		        Log.d("InAppBilling", "onActivityResult handled by IABUtil.");
		        return true;
		    }
	}

	@Override
	public void purchaseImpl()
	{
		try
		{
			String skuID = mSku;

			// Only the SKU sent to the store changes; mSku stays the same, so the purchase
			// listener can map the result back to the real item.
			if(mTestInAppFlag != null)
			{
				skuID = mTestInAppFlag;
				// consume the test item before launching the purchase flow
				mHelper.consumeTestItem(skuID);
			}

			logMessage("Launching purchase for " + mSku);
			mHelper.launchPurchaseFlow(mMainActivity, skuID, RC_REQUEST, mPurchaseFinishedListener);
		}
		catch(Exception e)
		{
			System.out.println("in app purchase: purchaseImpl() Exception");
			if(e != null && e.getMessage() != null)
			{
				System.out.println("purchaseImpl() Exception: " + e.getMessage());
			}
		}
	}

	@Override
	public void stop()
	{

	}

	@Override
	public void destroy()
	{
		// destroy IABUtil
	    if (mHelper != null) mHelper.dispose();
	    // Nulling after dispose means a second destroy skips dispose.
	    mHelper = null;
	}
}
