/*
 * Stand-in for Flurry's ads SDK (com.flurry.android.FlurryAds). No ad network here: a fetched ad space
 * receives its ad when a test's own call says so (adLoaded), and a displayed ad closes when a test's own
 * call says whether its video was completed (adEnded). It reports to the one listener the app set.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

public final class FlurryAds {

	private static final String TAG = "FlurryAds";

	private static FlurryAdListener listener = null;
	private static final Set<String> fetching = new HashSet<String>();
	private static final Set<String> ready = new HashSet<String>();
	private static String shownSpace = null;

	public static synchronized void setAdListener(FlurryAdListener adListener) {
		listener = adListener;
	}

	// Starts loading an ad for the space; an ad it had is dropped
	public static synchronized void fetchAd(Context context, String adSpace, ViewGroup viewGroup, FlurryAdSize size) {
		Log.d(TAG, "fetchAd " + adSpace + " " + size);
		ready.remove(adSpace);
		fetching.add(adSpace);
	}

	public static synchronized boolean isAdReady(String adSpace) {
		return ready.contains(adSpace);
	}

	public static void displayAd(Context context, String adSpace, ViewGroup viewGroup) {
		FlurryAdListener adListener;
		boolean hasAd;
		synchronized (FlurryAds.class) {
			adListener = listener;
			hasAd = ready.contains(adSpace) && shownSpace == null;
		}
		if (adListener == null) {
			return;
		}
		if (!hasAd) {
			adListener.onRenderFailed(adSpace);
			return;
		}
		if (!adListener.shouldDisplayAd(adSpace, FlurryAdType.VIDEO)) {
			return;
		}
		synchronized (FlurryAds.class) {
			// the space's ad is used up, and the space is fetched again
			ready.remove(adSpace);
			fetching.add(adSpace);
			shownSpace = adSpace;
		}
		Log.d(TAG, "playing the ad of space " + adSpace);
		adListener.onAdOpened(adSpace);
	}

	// The test's call: the network delivered an ad for a space being fetched
	public static void adLoaded(String adSpace) {
		FlurryAdListener adListener;
		synchronized (FlurryAds.class) {
			if (!fetching.remove(adSpace)) {
				return;
			}
			ready.add(adSpace);
			adListener = listener;
		}
		if (adListener != null) {
			adListener.spaceDidReceiveAd(adSpace);
		}
	}

	// The test's call: the displayed ad closed, its video completed or not
	public static void adEnded(boolean videoCompleted) {
		FlurryAdListener adListener;
		String adSpace;
		synchronized (FlurryAds.class) {
			adListener = listener;
			adSpace = shownSpace;
			shownSpace = null;
		}
		if (adSpace == null || adListener == null) {
			return;
		}
		if (videoCompleted) {
			adListener.onVideoCompleted(adSpace);
		}
		adListener.onAdClosed(adSpace);
	}
}
