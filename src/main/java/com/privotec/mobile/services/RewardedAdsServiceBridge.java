/*
 * Forwards rewarded-ad readiness checks and show requests to the RewardedAdsService held by the
 * ServiceManager singleton, looking both up on every call. When the manager or the service is
 * absent, isAdReady returns false and showAd does nothing.
 */
package com.privotec.mobile.services;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.RewardedAdsService;

@Singleton
public class RewardedAdsServiceBridge
{
	public boolean isAdReady()
	{
		boolean retval = false;
		ServiceManager sm = ServiceManager.instance();
		if (sm != null)
		{
			RewardedAdsService rewardedAdsService = sm.getRewardedAdsService();
			if (rewardedAdsService != null)
			{
				retval = rewardedAdsService.isAdReady();
			}
		}
		return retval;
	}
	
	public void showAd()
	{
		ServiceManager sm = ServiceManager.instance();
		if (sm != null)
		{
			RewardedAdsService rewardedAdsService = sm.getRewardedAdsService();
			if (rewardedAdsService != null)
			{
				rewardedAdsService.showAd();
			}
		}
	}
}
