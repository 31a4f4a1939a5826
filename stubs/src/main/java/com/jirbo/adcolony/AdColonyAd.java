/*
 * Stand-in for AdColony's ad (com.jirbo.adcolony.AdColonyAd): the ad a listener is told about.
 */
package com.jirbo.adcolony;

public class AdColonyAd {

	final String zoneId;
	AdColonyAdListener listener = null;

	AdColonyAd(String zoneId) {
		this.zoneId = zoneId;
	}
}
