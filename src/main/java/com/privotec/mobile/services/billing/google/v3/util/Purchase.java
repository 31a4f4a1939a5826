package com.privotec.mobile.services.billing.google.v3.util;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * A purchase as Play reports it: its purchase data (JSON) and the signature Play made over it
 */
public class Purchase
{
	String mOriginalJson;
	String mSignature;
	String mSku;
	String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		// The JSON is kept verbatim because the signature covers this exact text.
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// Malformed JSON throws, and a missing productId or purchaseToken becomes an empty string,
		// which consume refuses.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getSku()
	{
		return mSku;
	}

	String getToken()
	{
		return mToken;
	}

	@Override
	public String toString()
	{
		return "Purchase: " + mOriginalJson;
	}
}
