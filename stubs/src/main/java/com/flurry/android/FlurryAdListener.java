/*
 * Stand-in for Flurry's ads listener (com.flurry.android.FlurryAdListener).
 */
package com.flurry.android;

public interface FlurryAdListener {
	void spaceDidReceiveAd(String adSpace);
	void spaceDidFailToReceiveAd(String adSpace);
	boolean shouldDisplayAd(String adSpace, FlurryAdType adType);
	void onAdClosed(String adSpace);
	void onVideoCompleted(String adSpace);
	void onAdClicked(String adSpace);
	void onAdOpened(String adSpace);
	void onApplicationExit(String adSpace);
	void onRenderFailed(String adSpace);
	void onRendered(String adSpace);
}
