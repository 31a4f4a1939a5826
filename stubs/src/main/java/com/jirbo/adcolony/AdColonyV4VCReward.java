/*
 * Stand-in for AdColony's reward report (com.jirbo.adcolony.AdColonyV4VCReward): success when the ad
 * was watched to its end.
 */
package com.jirbo.adcolony;

public class AdColonyV4VCReward {

	private final boolean success;

	AdColonyV4VCReward(boolean success) {
		this.success = success;
	}

	public boolean success() {
		return success;
	}
}
