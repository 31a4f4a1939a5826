/*
 * Stand-in for AdColony's per-ad listener (com.jirbo.adcolony.AdColonyAdListener).
 */
package com.jirbo.adcolony;

public interface AdColonyAdListener {
	void onAdColonyAdStarted(AdColonyAd ad);
	void onAdColonyAdAttemptFinished(AdColonyAd ad);
}
