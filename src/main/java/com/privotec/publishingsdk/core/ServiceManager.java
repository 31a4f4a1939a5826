package com.privotec.publishingsdk.core;

import com.privotec.mobile.services.AnalyticsService;
import com.privotec.publishingsdk.services.RewardedAdsService;

/**
 * The publishing SDK's services, as the application's start sets them up: the rewarded ads service
 * and the program's analytics. instance() is null until setup.
 */
public class ServiceManager {

	/**
	 * Read and replaced only under the class lock, so instance() returns the latest setup.
	 */
	private static ServiceManager sInstance = null;

	private final AnalyticsService mAnalytics;
	private final RewardedAdsService mRewardedAdsService;

	private ServiceManager(AnalyticsService analytics, RewardedAdsService rewardedAdsService) {
		mAnalytics = analytics;
		mRewardedAdsService = rewardedAdsService;
	}

	// A later setup replaces the earlier one (a new start of the application)
	public static synchronized ServiceManager setup(AnalyticsService analytics, RewardedAdsService rewardedAdsService) {
		sInstance = new ServiceManager(analytics, rewardedAdsService);
		return sInstance;
	}

	/**
	 * Returns null before the first setup, so callers must check.
	 */
	public static synchronized ServiceManager instance() {
		return sInstance;
	}

	public RewardedAdsService getRewardedAdsService() {
		return mRewardedAdsService;
	}

	public AnalyticsService getAnalytics() {
		return mAnalytics;
	}
}
