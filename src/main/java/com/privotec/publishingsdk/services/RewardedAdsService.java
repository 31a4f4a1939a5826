package com.privotec.publishingsdk.services;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.rewardedads.AdColonyBridge;
import com.privotec.publishingsdk.rewardedads.AdsProviderBridge;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.rewardedads.FlurryAdsBridge;
import com.privotec.publishingsdk.rewardedads.SupersonicAdsBridge;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Rewarded video ads from AdColony, Flurry and Supersonic. Only the providers that registered during
 * init (their keys were there) are used; the first ready one, in that order, shows the ad. The
 * RewardedAdsDelegate is told what happens.
 */
public class RewardedAdsService implements AdsProviderDelegate {

	private final static String TAG = RewardedAdsService.class.getSimpleName();

	private final Map<String, AdsProviderBridge>	mProviders		= new LinkedHashMap<String, AdsProviderBridge>();	// registered providers by name
	private AdsProviderBridge						mInitializing	= null;		// the bridge whose init runs: its provider registers during it
	private RewardedAdsDelegate						mDelegate		= null;
	// The provider whose ad was asked to show, until it closes. Will-show and close events of the
	// other providers are not about that ad (Supersonic reports every app pause and resume as such).
	private String									mShowing		= null;

	public RewardedAdsService(Activity activity, Map<String, String> keys, RewardedAdsDelegate delegate) {
		mDelegate = delegate;
		// This order is the preference order: bridges register in it, and readyProvider takes the
		// first ready one.
		AdsProviderBridge[] bridges = { new AdColonyBridge(), new FlurryAdsBridge(), new SupersonicAdsBridge() };
		for (AdsProviderBridge bridge : bridges) {
			// Set before init because a provider registers from inside its own init, and
			// registerProvider files it under this bridge.
			mInitializing = bridge;
			bridge.init(this, keys, activity);
		}
		// Cleared so that a registerProvider call after construction is ignored.
		mInitializing = null;
		Log.d(TAG, "Providers: " + mProviders.keySet());
	}

	public boolean isAdReady() {
		return readyProvider() != null;
	}

	public void showAd() {
		String provider = readyProvider();
		if (provider == null) {
			Log.d(TAG, "showAd: no provider has an ad ready");
			mDelegate.adIsNotReady();
			return;
		}
		// Set before the provider's showAd, so a will-show reported from within that call already
		// matches.
		mShowing = provider;
		mProviders.get(provider).showAd();
	}

	public void onResume(AppLifeCycleResumeState resumeState) {
		for (AdsProviderBridge bridge : mProviders.values()) {
			bridge.onResume(resumeState);
		}
	}

	public void onPause() {
		for (AdsProviderBridge bridge : mProviders.values()) {
			bridge.onPaused();
		}
	}

	private String readyProvider() {
		for (Map.Entry<String, AdsProviderBridge> provider : mProviders.entrySet()) {
			if (provider.getValue().isAdReady()) {
				return provider.getKey();
			}
		}
		return null;
	}

	@Override
	public void registerProvider(String providerName) {
		if (mInitializing != null) {
			// A name registered twice keeps its first position in the map, and the later bridge
			// replaces the earlier one.
			mProviders.put(providerName, mInitializing);
		}
	}

	@Override
	public void adIsReady(String providerName) {
		mDelegate.adIsReady();
	}

	// Not ready only when no other provider has an ad either
	@Override
	public void adIsNotReady(String providerName) {
		// Asks every provider, including the one reporting, so one provider running out does not
		// hide another's ad.
		if (!isAdReady()) {
			mDelegate.adIsNotReady();
		}
	}

	@Override
	public void adWillShow(String providerName) {
		if (providerName.equals(mShowing)) {
			mDelegate.adWillShow();
		}
	}

	@Override
	public void adDidClose(String providerName) {
		if (providerName.equals(mShowing)) {
			mShowing = null;
			mDelegate.adDidClose();
		}
	}

	@Override
	public void adShouldReward(String providerName) {
		// Passed on from any provider; only will-show and close are filtered by mShowing.
		mDelegate.adShouldReward();
	}

	@Override
	public void adShouldNotReward(String providerName) {
		mDelegate.adShouldNotReward();
	}
}
