package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

/**
 * Translates AdColony callbacks into provider-delegate events, always under the provider name
 * "AdColony".
 */
public class AdColonyDelegate implements AdColonyAdListener, AdColonyAdAvailabilityListener, AdColonyV4VCListener {
	
	private final static String TAG = AdColonyDelegate.class.getSimpleName();
	
	private AdsProviderDelegate mAdsProviderDelegate = null;							// provider delegate class

	public AdColonyDelegate(AdsProviderDelegate adsProviderDelegate) {
		assert(adsProviderDelegate != null);
		mAdsProviderDelegate = adsProviderDelegate;
		// Registration happens at construction, so a bridge init that fails before creating this
		// delegate never registers the provider.
		mAdsProviderDelegate.registerProvider("AdColony");
	}
	
	// When the ad starts we notify the provider delegate.
	@Override
	public void onAdColonyAdStarted(AdColonyAd ad) {
		mAdsProviderDelegate.adWillShow("AdColony");
		Log.d(TAG, "Ad will show");
	}

	// When the ad finishes we notify the provider delegate.
	@Override
	public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
		mAdsProviderDelegate.adDidClose("AdColony");
		Log.d(TAG, "Ad did close");
	}

	// AdColony returns available for each zone and we assume it's our zone...
	// We notify the provider delegate according to availability.
	@Override
	public void onAdColonyAdAvailabilityChange(boolean available, String zone) {
		// The zone argument is not checked, so availability for any zone is reported as this
		// provider's state.
		if (available) {
			mAdsProviderDelegate.adIsReady("AdColony");
		} else {
			mAdsProviderDelegate.adIsNotReady("AdColony");
		}
		Log.d(TAG, "Ad is " + (available ? "" : "not ") + "ready for zone " + zone);
	}
	
	// We notify the provider delegate of the reward status as it returns from AdColony at the end of the ad.
	@Override
	public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
		// A failed reward is reported explicitly so the delegate can settle the ad either way.
		if (reward.success()) {
			mAdsProviderDelegate.adShouldReward("AdColony");
		} else {
			mAdsProviderDelegate.adShouldNotReward("AdColony");
		}
		Log.d(TAG, "Ad should " + (reward.success() ? "" : "not ") + "reward");
	}

}
