package com.privotec.mobile.services.billing.google.v3.util;

/*
 * The outcome of an in-app billing operation: a billing response code (IabHelper.BILLING_RESPONSE_*,
 * or one of the helper's own IABHELPER_* codes) and a message
 */
public class IabResult
{
	int mResponse;
	String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		// The code is appended to the message, e.g. "User canceled. (response: -1005)".
		mMessage = message + " (response: " + response + ")";
	}

	public boolean isSuccess()
	{
		// Only response 0 counts as success; every other code, even a positive one, is a failure.
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + mMessage;
	}
}
