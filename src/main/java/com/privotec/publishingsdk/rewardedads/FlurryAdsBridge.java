package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAds;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;

import java.util.Map;

/**
 * Rewarded-ads bridge for Flurry; the ad is fetched once during init into a private fullscreen
 * layout.
 */
public class FlurryAdsBridge implements AdsProviderBridge {

	private final static String TAG = FlurryAdsBridge.class.getSimpleName();

	private Activity					mActivity				= null;								// main activity
	private String						mAdSpace				= "";									// Flurry ad space name
	private FrameLayout					mAdLayout				= null;									// frame layout for fullscreen ad

	public void init(AdsProviderDelegate adsProviderDelegate, Map<String, String> keys, Activity activity) {
		// get the keys and initialize the Flurry SDK
		mAdSpace						= keys.get("flurryVideoSpace");					// ad space name
		// Only the ad space is required; on failure mActivity and mAdLayout stay null and showAd
		// would pass nulls to Flurry.
		if (TextUtils.isEmpty(mAdSpace)) {
			Log.d(TAG, "Initialization failed for missing keys: flurryVideoSpace");
			return;
		}
		FlurryAdsDelegate flurryAdsDelegate	= new FlurryAdsDelegate(adsProviderDelegate);
		mActivity						= activity;
		// The layout is created once and reused for both fetch and display, so both calls target
		// the same container.
		mAdLayout						= new FrameLayout(activity);
		FlurryAds.setAdListener(flurryAdsDelegate);										// set the delegate as the ad listener
		// Fetching starts immediately; readiness is later reported through the delegate's
		// spaceDidReceiveAd.
		FlurryAds.fetchAd(mActivity, mAdSpace, mAdLayout, FlurryAdSize.FULLSCREEN);		// fetch a fullscreen ad for the space
		Log.d(TAG, "Initialized with adSpace=" + mAdSpace);
	}

	@Override
	public boolean isAdReady() {
		boolean retval = FlurryAds.isAdReady(mAdSpace);									// check if ad is ready
		Log.d(TAG, "isAdReady for space=" + mAdSpace + " returned " + (retval ? "YES" : "NO"));
		return retval;
	}

	@Override
	public void showAd() {
		FlurryAds.displayAd(mActivity, mAdSpace, mAdLayout);							// present Flurry video ad
		Log.d(TAG, "showAd for space=" + mAdSpace);
	}

	@Override
	public void onResume(AppLifeCycleResumeState resumeState) {
		Log.d(TAG, "onResume");
		// no need to tell Flurry the game has resumed
	}

	@Override
	public void onPaused() {
		Log.d(TAG, "onPaused");
		// no need to tell Flurry the game has paused
	}
	
}
