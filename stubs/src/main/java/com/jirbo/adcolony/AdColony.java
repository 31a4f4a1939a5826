/*
 * Stand-in for the AdColony video ads SDK (com.jirbo.adcolony.AdColony). No ad network here: a zone's
 * ad becomes available when a test's own call says it was loaded (adLoaded), and a shown ad ends when
 * a test's own call says how it ended (adEnded). It reports availability, start, reward and the end of
 * the attempt to the listeners the app added.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdColony {

	private static final String TAG = "AdColony";

	private static final Map<String, String> zoneStatus = new HashMap<String, String>();
	private static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<AdColonyV4VCListener>();
	private static final List<AdColonyAdAvailabilityListener> availabilityListeners = new ArrayList<AdColonyAdAvailabilityListener>();
	private static AdColonyV4VCAd shownAd = null;
	private static Activity activity = null;
	private static boolean paused = false;

	// A new configuration starts afresh: the zones load their ads, no listeners yet
	public static synchronized void configure(Activity activityIn, String clientOptions, String appId, String... zoneIds) {
		Log.d(TAG, "configure " + appId + " " + clientOptions);
		activity = activityIn;
		zoneStatus.clear();
		v4vcListeners.clear();
		availabilityListeners.clear();
		shownAd = null;
		for (String zone : zoneIds) {
			zoneStatus.put(zone, "loading");
		}
	}

	public static synchronized void addV4VCListener(AdColonyV4VCListener listener) {
		v4vcListeners.add(listener);
	}

	public static synchronized void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
		availabilityListeners.add(listener);
	}

	// "active" when the zone has an ad to show, "loading" while it has none, "invalid" for an unknown zone
	public static synchronized String statusForZone(String zone) {
		String status = zoneStatus.get(zone);
		return status == null ? "invalid" : status;
	}

	public static synchronized void resume(Activity activityIn) {
		activity = activityIn;
		paused = false;
	}

	public static synchronized void pause() {
		paused = true;
	}

	// The test's call: the network delivered an ad for a configured zone
	public static void adLoaded(String zone) {
		setAvailable(zone, true);
	}

	// The test's call: the shown ad ended, watched to its end or skipped
	public static void adEnded(boolean watchedToEnd) {
		AdColonyV4VCAd ad;
		synchronized (AdColony.class) {
			ad = shownAd;
			shownAd = null;
		}
		if (ad == null) {
			return;
		}
		for (AdColonyV4VCListener listener : copy(v4vcListeners)) {
			listener.onAdColonyV4VCReward(new AdColonyV4VCReward(watchedToEnd));
		}
		if (ad.listener != null) {
			ad.listener.onAdColonyAdAttemptFinished(ad);
		}
	}

	static void show(AdColonyV4VCAd ad) {
		boolean ready;
		synchronized (AdColony.class) {
			ready = "active".equals(zoneStatus.get(ad.zoneId)) && shownAd == null && activity != null && !paused;
			if (ready) {
				shownAd = ad;
			}
		}
		if (!ready) {
			// nothing to show: the attempt ends at once
			if (ad.listener != null) {
				ad.listener.onAdColonyAdAttemptFinished(ad);
			}
			return;
		}
		Log.d(TAG, "playing the ad of zone " + ad.zoneId);
		if (ad.listener != null) {
			ad.listener.onAdColonyAdStarted(ad);
		}
		// the zone's ad is used up
		setAvailable(ad.zoneId, false);
	}

	private static void setAvailable(String zone, boolean available) {
		synchronized (AdColony.class) {
			if (!zoneStatus.containsKey(zone)) {
				return;
			}
			zoneStatus.put(zone, available ? "active" : "loading");
		}
		for (AdColonyAdAvailabilityListener listener : copy(availabilityListeners)) {
			listener.onAdColonyAdAvailabilityChange(available, zone);
		}
	}

	private static synchronized <T> List<T> copy(List<T> listeners) {
		return new ArrayList<T>(listeners);
	}
}
