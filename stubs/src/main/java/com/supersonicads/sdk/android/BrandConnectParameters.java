/*
 * Stand-in for Supersonic's campaign answer (com.supersonicads.sdk.android.BrandConnectParameters).
 */
package com.supersonicads.sdk.android;

public class BrandConnectParameters {

	private final int availableAds;

	BrandConnectParameters(int availableAds) {
		this.availableAds = availableAds;
	}

	public int getAvailableAds() {
		return availableAds;
	}
}
