package com.privotec.publishingsdk.services;

/**
 * Told by the RewardedAdsService what happens to the rewarded ads, whichever provider shows them.
 */
public interface RewardedAdsDelegate {
	void adIsReady();
	void adIsNotReady();
	void adWillShow();
	void adDidClose();
	/**
	 * Reward events come from any provider, not only the one whose ad shows.
	 */
	void adShouldReward();
	void adShouldNotReward();
}
