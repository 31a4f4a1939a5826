/*
 * Stand-in for Supersonic's BrandConnect listener
 * (com.supersonicads.sdk.android.listeners.OnBrandConnectStateChangedListener).
 */
package com.supersonicads.sdk.android.listeners;

import com.supersonicads.sdk.android.BrandConnectParameters;

public interface OnBrandConnectStateChangedListener {
	void onInitSuccess(BrandConnectParameters campaigns);
	void onInitFail(String error);
	void noMoreOffers();
	void onAdFinished(String message, int credits);
}
