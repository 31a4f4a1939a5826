package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;

import java.util.Map;

/**
 * Rewarded-ads bridge for AdColony; isAdReady and showAd assume init succeeded.
 */
public class AdColonyBridge implements AdsProviderBridge {

	private final static String TAG = AdColonyBridge.class.getSimpleName();

	private Activity					mActivity				= null;								// main activity
	private AdColonyDelegate			mAdColonyDelegate		= null;								// AdColony delegate class
	private String						mZoneId					= "";									// AdColony zone id

	public void init(AdsProviderDelegate adsProviderDelegate, Map<String, String> keys, Activity activity) {
		// get the keys and initialize the AdColony SDK
		String marketName				= keys.get("store");							// market name
		String version					= keys.get("appVersion");						// app version
		String applicationId			= keys.get("adColonyApplicationId");			// publisher Id. this is provided by AdColony
		mZoneId							= keys.get("adColonyZoneId");					// zone Id - this is provided by AdColony
		// All four keys are required; on any missing key init returns before the delegate and
		// activity are set, leaving mActivity null for onResume.
		if (TextUtils.isEmpty(applicationId) || TextUtils.isEmpty(mZoneId) || TextUtils.isEmpty(marketName) || TextUtils.isEmpty(version)) {
			Log.d(TAG, "Initialization failed for missing keys: adColonyApplicationId | adColonyZoneId | store | appVersion");
			return;
		}
		// For version 1.2 and store google this gives "version:1.2,store:google,skippable".
		String client_options			= "version:" + version + ",store:" + marketName + ",skippable";
		mAdColonyDelegate				= new AdColonyDelegate(adsProviderDelegate);
		mActivity						= activity;
		AdColony.configure(mActivity, client_options, applicationId, mZoneId);			// configure the AdColony SDK
		// The same delegate receives reward and availability events, and showAd attaches it again
		// as the per-ad listener.
		AdColony.addV4VCListener(mAdColonyDelegate);									// register v4v listeners
		AdColony.addAdAvailabilityListener(mAdColonyDelegate);							// register ad availability listeners
		Log.d(TAG, "Initialized with applicationId=" + applicationId + " zoneID=" + mZoneId + " client_options=" + client_options);
	}

	@Override
	public boolean isAdReady() {
		// Only the status "active" counts as ready. If init returned early, mZoneId may be null
		// here.
		boolean retval = AdColony.statusForZone(mZoneId).equals("active");				// check if ad is ready
		Log.d(TAG, "isAdReady for zone=" + mZoneId + " returned " + (retval ? "YES" : "NO"));
		return retval;
	}

	@Override
	public void showAd() {
		Log.d(TAG, "showAd for zone=" + mZoneId);
		AdColonyV4VCAd v4vc_ad = new AdColonyV4VCAd(mZoneId).withListener(mAdColonyDelegate);	// set V4VC listener for reward events
		v4vc_ad.show();																// present AdColony video ad
	}

	@Override
	public void onResume(AppLifeCycleResumeState resumeState) {
		Log.d(TAG, "onResume");
		AdColony.resume(mActivity);														// tell AdColony the game has resumed
	}

	@Override
	public void onPaused() {
		Log.d(TAG, "onPaused");
		AdColony.pause();																// tell AdColony the game has paused
	}
	
}
