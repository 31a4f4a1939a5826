package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.supersonicads.sdk.android.BrandConnectParameters;
import com.supersonicads.sdk.android.listeners.OnBrandConnectStateChangedListener;

/**
 * BrandConnect listener; open and close are inferred from app pause and resume rather than from ad
 * callbacks.
 */
public class SupersonicAdsDelegate implements OnBrandConnectStateChangedListener {

	private final static String TAG = SupersonicAdsDelegate.class.getSimpleName();
	
	private AdsProviderDelegate mAdsProviderDelegate = null;							// provider delegate class
	/**
	 * True only while the last init reported at least one available ad; cleared on init failure or
	 * when offers run out.
	 */
	private boolean bcInitSuccess = false;
	
	public SupersonicAdsDelegate(AdsProviderDelegate adsProviderDelegate) {
		mAdsProviderDelegate = adsProviderDelegate;
		mAdsProviderDelegate.registerProvider("SupersonicAds");
	}
	
	public boolean isAdReady() {
		// Check if Supersonic returned that offers are available. 
		return bcInitSuccess;
	}
	
	// When Supersonic is ready we store that state and notify the provider delegate.
	@Override
	public void onInitSuccess(BrandConnectParameters campaigns) {
		// Zero available ads counts as not ready even though init succeeded.
		bcInitSuccess = campaigns.getAvailableAds() > 0;
		if (bcInitSuccess) {
			mAdsProviderDelegate.adIsReady("SupersonicAds");
		} else {
			mAdsProviderDelegate.adIsNotReady("SupersonicAds");
		}
		Log.d(TAG, "Ad is " + (bcInitSuccess ? "" : "not ") + "ready");
	}
	
	// When Supersonic failed to initialize we store that state and notify the provider delegate.
	@Override
	public void onInitFail(String error) {
		bcInitSuccess = false;
		mAdsProviderDelegate.adIsNotReady("SupersonicAds");
		Log.d(TAG, "Ad is not ready - init failed");
	}
	
	// When Supersonic notifies about no more offers we store that state and notify the provider delegate.
	@Override
	public void noMoreOffers() {
		bcInitSuccess = false;
		mAdsProviderDelegate.adIsNotReady("SupersonicAds");
		Log.d(TAG, "Ad is not ready - no more offers");
	}
	
	// The ad close is reported from the resume callback, here only the reward.
	@Override
	public void onAdFinished(String message, int credits) {
		// Always rewards; message and credits are not checked.
		mAdsProviderDelegate.adShouldReward("SupersonicAds");
		Log.d(TAG, "Ad should reward");
	}
	
	// Resuming after the ad is treated as the ad being closed.
	public void onResume() {
		// Fires on every app resume, including ones unrelated to an ad.
		mAdsProviderDelegate.adDidClose("SupersonicAds");
		Log.d(TAG, "Ad did close");
	}
	
	// Pausing is treated as the ad about to show.
	public void onPaused() {
		mAdsProviderDelegate.adWillShow("SupersonicAds");
		Log.d(TAG, "Ad will show");
	}
	
}
