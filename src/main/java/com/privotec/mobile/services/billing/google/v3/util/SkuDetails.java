package com.privotec.mobile.services.billing.google.v3.util;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * A product's store listing as Play reports it (one DETAILS_LIST entry)
 */
public class SkuDetails
{
	String mSku;
	String mPrice;

	public SkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		// This is Play's formatted price text, or an empty string when it is absent.
		mPrice = o.optString("price");
	}

	String getSku()
	{
		return mSku;
	}

	public String getPrice()
	{
		return mPrice;
	}
}
