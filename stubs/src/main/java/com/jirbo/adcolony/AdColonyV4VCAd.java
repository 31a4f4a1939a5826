/*
 * Stand-in for AdColony's rewarded ("video for virtual currency") ad (com.jirbo.adcolony.AdColonyV4VCAd):
 * show() plays the zone's ad when it has one (see AdColony).
 */
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd {

	public AdColonyV4VCAd(String zoneId) {
		super(zoneId);
	}

	public AdColonyV4VCAd withListener(AdColonyAdListener adListener) {
		listener = adListener;
		return this;
	}

	public void show() {
		AdColony.show(this);
	}
}
