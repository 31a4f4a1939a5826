package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdType;

/**
 * Flurry listener that derives the reward outcome from whether video completion arrived before
 * close.
 */
public class FlurryAdsDelegate implements FlurryAdListener {

	private final static String TAG = FlurryAdsDelegate.class.getSimpleName();
	
	private AdsProviderDelegate mAdsProviderDelegate = null;							// provider delegate class
	/**
	 * Set by onVideoCompleted and cleared on every close, so each ad is judged on its own.
	 */
	private boolean adRewarded = false;
	
	public FlurryAdsDelegate(AdsProviderDelegate adsProviderDelegate) {
		assert(adsProviderDelegate != null);
		mAdsProviderDelegate = adsProviderDelegate;
		mAdsProviderDelegate.registerProvider("FlurryAds");
	}
	
	// The provider delegate is notified when an ad is ready.
	@Override
	public void spaceDidReceiveAd(String adSpace) {
		mAdsProviderDelegate.adIsReady("FlurryAds");
		Log.d(TAG, "Ad is ready for space " + adSpace);
	}
	
	// The provider delegate is notified when an ad is not ready.
	@Override
	public void spaceDidFailToReceiveAd(String adSpace) {
		mAdsProviderDelegate.adIsNotReady("FlurryAds");
		Log.d(TAG, "Ad is not ready for space " + adSpace);
	}

	// The provider delegate is notified when an ad will show.
	@Override
	public boolean shouldDisplayAd(String adSpace, FlurryAdType adType) {
		mAdsProviderDelegate.adWillShow("FlurryAds");
		Log.d(TAG, "Ad will show for space " + adSpace);
		// Returning true always allows Flurry to display the ad.
		return true;
	}
	
	// When the ad closes we notify the provider delegate, and report no reward if the video was not completed.
	@Override
	public void onAdClosed(String adSpace) {
		mAdsProviderDelegate.adDidClose("FlurryAds");
		Log.d(TAG, "Ad did close for space " + adSpace);
		// A reward was already sent by onVideoCompleted, so only the no-reward case is reported
		// here, exactly once per close.
		if (!adRewarded) {
			mAdsProviderDelegate.adShouldNotReward("FlurryAds");
			Log.d(TAG, "Ad should not reward for space " + adSpace);
		}
		adRewarded = false;
	}
	
	// We note that the ad was completed and grant the reward to the user.
	@Override
	public void onVideoCompleted(String adSpace) {
		adRewarded = true;
		mAdsProviderDelegate.adShouldReward("FlurryAds");
		Log.d(TAG, "Ad should reward for space " + adSpace);
	}
	
	@Override
	public void onAdClicked(String adSpace) {
		// NOOP
	}

	@Override
	public void onAdOpened(String adSpace) {
		// NOOP
	}

	@Override
	public void onApplicationExit(String adSpace) {
		// NOOP
	}

	@Override
	public void onRenderFailed(String adSpace) {
		// NOOP
	}

	@Override
	public void onRendered(String adSpace) {
		// NOOP
	}
	
}
