/*
 * Adapts the Supersonic BrandConnect SDK to AdsProviderBridge. init reads keys from the map,
 * builds optional extra parameters and starts BrandConnect with a SupersonicAdsDelegate that
 * receives the SDK's callbacks. Readiness comes from the delegate's cached state, not from a query
 * to the SDK. Lifecycle calls reach both the agent and the delegate, which reports a pause as the
 * ad about to show and a resume as the ad closed. isAdReady and showAd need a successful init
 * first, because the fields they use stay null when required keys are missing.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.supersonicads.sdk.android.SupersonicAdsPublisherAgent;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;

import java.util.HashMap;
import java.util.Map;

public class SupersonicAdsBridge implements AdsProviderBridge {
	
	private final static String TAG = SupersonicAdsBridge.class.getSimpleName();

	private Activity					mActivity				= null;								// main activity
	private SupersonicAdsDelegate		mSupersonicAdsDelegate	= null;								// Supersonic delegate class
	private SupersonicAdsPublisherAgent	mSupersonicAdsAgent		= null;								// Supersonic publisher agent
	
	public void init(AdsProviderDelegate adsProviderDelegate, Map<String, String> keys, Activity activity) {
		// get the keys and initialize the Supersonic SDK
		String applicationKey			= keys.get("supersonicAdsApplicationKey");		// application key
		String applicationUserId		= keys.get("supersonicAdsUserId");				// user Id
		String servicePass				= keys.get("supersonicAdsServicePass");			// service password
		String country					= keys.get("supersonicAdsCountry");				// country
		// Only the application key and user id are required; missing either returns early and
		// leaves every field null.
		if (TextUtils.isEmpty(applicationKey) || TextUtils.isEmpty(applicationUserId)) {
			Log.d(TAG, "Initialization failed for missing keys: supersonicAdsApplicationKey | supersonicAdsUserId");
			return;
		}
		Map<String, String> additionalParamters = null;
		// The extra map stays null when neither optional key is set; only country "US" gives
		// {country=US}.
		if (!TextUtils.isEmpty(servicePass) || !TextUtils.isEmpty(country)) {
			additionalParamters = new HashMap<String, String>();
			if (!TextUtils.isEmpty(servicePass)) {
				additionalParamters.put("password", servicePass);
			}
			if (!TextUtils.isEmpty(country)) {
				additionalParamters.put("country", country);
			}
		}
		mActivity						= activity;
		mSupersonicAdsDelegate			= new SupersonicAdsDelegate(adsProviderDelegate);
		mSupersonicAdsAgent				= SupersonicAdsPublisherAgent.getInstance(mActivity);	// get agent instance
		mSupersonicAdsAgent.initializeBrandConnect(mActivity, applicationKey,
				applicationUserId, mSupersonicAdsDelegate, additionalParamters);	// initialize BrandConnect with the given delegate and keys
		Log.d(TAG, "Initialized with applicationKey=" + applicationKey + " applicationUserId=" + applicationUserId);
	}

	@Override
	public boolean isAdReady() {
		// True only after onInitSuccess reported more than zero available ads, and false again
		// after an init failure or no more offers.
		boolean retval = mSupersonicAdsDelegate.isAdReady();							// check if ad is ready
		Log.d(TAG, "isAdReady returned " + (retval ? "YES" : "NO"));
		return retval;
	}

	@Override
	public void showAd() {
		mSupersonicAdsAgent.showBrandConnect(mActivity);								// start BrandConnect
		Log.d(TAG, "showAd");
	}

	@Override
	public void onResume(AppLifeCycleResumeState resumeState) {
		Log.d(TAG, "onResume");
		if (mSupersonicAdsAgent != null) {
			// RESTART_APP restarts the agent with the activity; every other resume state takes the
			// plain resume call.
			if (resumeState == AppLifeCycleResumeState.RESTART_APP) {					// if restarting, start from scratch
				mSupersonicAdsAgent.applicationRestarted(mActivity);
			} else {
				mSupersonicAdsAgent.applictionResumed();								// just resume
			}
		}
		// These null checks let lifecycle events arrive before init or after a failed init without
		// throwing.
		if (mSupersonicAdsDelegate != null) {
			mSupersonicAdsDelegate.onResume();											// notify the delegate
		}
	}

	@Override
	public void onPaused() {
		Log.d(TAG, "onPaused");
		if (mSupersonicAdsAgent != null) {
			mSupersonicAdsAgent.applictionPaused();										// tell Supersonic the game has paused
		}
		if (mSupersonicAdsDelegate != null) {
			mSupersonicAdsDelegate.onPaused();											// notify the delegate
		}
	}

}
