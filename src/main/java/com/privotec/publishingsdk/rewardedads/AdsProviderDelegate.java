package com.privotec.publishingsdk.rewardedads;

/**
 * Receives the providers' events, each under the provider's name; a provider registers while its
 * bridge initializes.
 */
public interface AdsProviderDelegate {
	/**
	 * Later events must carry the same name the provider gave to registerProvider.
	 */
	void registerProvider(String providerName);
	void adIsReady(String providerName);
	void adIsNotReady(String providerName);
	void adWillShow(String providerName);
	void adDidClose(String providerName);
	void adShouldReward(String providerName);
	void adShouldNotReward(String providerName);
}
