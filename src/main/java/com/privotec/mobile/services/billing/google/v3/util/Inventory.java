package com.privotec.mobile.services.billing.google.v3.util;

import java.util.HashMap;
import java.util.Map;

/*
 * What an inventory query found: the store listings of the products asked for, and the owned items
 * whose purchase data passed the signature check
 */
public class Inventory
{
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku)
	{
		// Returns null for a sku that wasn't queried or that Play didn't list.
		return mSkuMap.get(sku);
	}

	public boolean hasPurchase(String sku)
	{
		return mPurchaseMap.containsKey(sku);
	}

	Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	void addSkuDetails(SkuDetails details)
	{
		// Entries are keyed by sku, so a later entry for the same sku replaces the earlier one.
		mSkuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase)
	{
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
