/*
 * Stand-in for the Google Mobile Ads listener (com.google.android.gms.ads.AdListener): the events a
 * banner or an interstitial reports; each does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
