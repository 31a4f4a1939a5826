package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;

import java.util.Map;

/**
 * One rewarded-ads provider's SDK. init reads the provider's keys; a provider whose keys are missing
 * never registers with its AdsProviderDelegate.
 */
public interface AdsProviderBridge {
	/**
	 * The delegate's registerProvider must be called within init; a call after it is ignored.
	 */
	void init(AdsProviderDelegate adsProviderDelegate, Map<String, String> keys, Activity activity);
	boolean isAdReady();
	void showAd();
	void onResume(AppLifeCycleResumeState resumeState);
	void onPaused();
}
