/*
 * Stand-in for the Google Mobile Ads request (com.google.android.gms.ads.AdRequest and its Builder):
 * it only holds what the caller put in; nothing is sent anywhere.
 */
package com.google.android.gms.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public final class AdRequest {

	// Reported to onAdFailedToLoad when a request cannot be made from what the ad was given
	public static final int ERROR_CODE_INVALID_REQUEST = 1;

	private final Set<String> testDevices;
	private final boolean childDirected;

	private AdRequest(Builder builder) {
		testDevices = new LinkedHashSet<String>(builder.testDevices);
		childDirected = builder.childDirected;
	}

	@Override
	public String toString() {
		return "AdRequest testDevices=" + testDevices + " childDirected=" + childDirected;
	}

	public static final class Builder {

		private final Set<String> testDevices = new LinkedHashSet<String>();
		private boolean childDirected = false;

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public Builder tagForChildDirectedTreatment(boolean tag) {
			childDirected = tag;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
