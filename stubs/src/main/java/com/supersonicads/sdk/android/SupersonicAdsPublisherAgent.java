/*
 * Stand-in for Supersonic's publisher agent (com.supersonicads.sdk.android.SupersonicAdsPublisherAgent),
 * its BrandConnect rewarded videos. No ad network here: the campaigns' answer to initializeBrandConnect
 * comes from a test's own call (campaignsLoaded), and a shown ad ends when a test's
 * own call says whether it was watched (adEnded). The real BrandConnect plays its ad in its own screen,
 * which pauses the app; here the test's host pauses and resumes the app's activity.
 */
package com.supersonicads.sdk.android;

import android.app.Activity;
import android.util.Log;

import com.supersonicads.sdk.android.listeners.OnBrandConnectStateChangedListener;

import java.util.Map;

public final class SupersonicAdsPublisherAgent {

	private static final String TAG = "SupersonicAds";
	private static SupersonicAdsPublisherAgent instance = null;

	private Activity activity;
	private OnBrandConnectStateChangedListener listener = null;
	private int availableAds = 0;
	private boolean showing = false;
	private boolean paused = false;

	private SupersonicAdsPublisherAgent(Activity activity) {
		this.activity = activity;
	}

	public static synchronized SupersonicAdsPublisherAgent getInstance(Activity activity) {
		if (instance == null) {
			instance = new SupersonicAdsPublisherAgent(activity);
		}
		return instance;
	}

	// Starts loading the campaigns anew for this listener
	public synchronized void initializeBrandConnect(Activity activityIn, String applicationKey, String applicationUserId,
			OnBrandConnectStateChangedListener stateListener, Map<String, String> extraParameters) {
		Log.d(TAG, "initializeBrandConnect " + applicationKey + " " + applicationUserId + " " + extraParameters);
		activity = activityIn;
		listener = stateListener;
		availableAds = 0;
		showing = false;
	}

	public void showBrandConnect(Activity activityIn) {
		synchronized (this) {
			if (availableAds == 0 || showing || paused) {
				return;
			}
			activity = activityIn;
			availableAds--;
			showing = true;
		}
		Log.d(TAG, "playing a BrandConnect ad");
	}

	public synchronized void applicationRestarted(Activity activityIn) {
		activity = activityIn;
		paused = false;
	}

	public synchronized void applictionResumed() {
		paused = false;
	}

	public synchronized void applictionPaused() {
		paused = true;
	}

	// The test's call: the campaigns loaded with this many ads to show
	public void campaignsLoaded(int ads) {
		OnBrandConnectStateChangedListener stateListener;
		synchronized (this) {
			availableAds = ads;
			stateListener = listener;
		}
		if (stateListener != null) {
			stateListener.onInitSuccess(new BrandConnectParameters(ads));
		}
	}

	// The test's call: the shown ad ended, watched to its end or not; a watched ad earns its credits
	public void adEnded(boolean watched) {
		OnBrandConnectStateChangedListener stateListener;
		boolean noMore;
		synchronized (this) {
			if (!showing) {
				return;
			}
			showing = false;
			stateListener = listener;
			noMore = availableAds == 0;
		}
		if (stateListener == null) {
			return;
		}
		if (watched) {
			stateListener.onAdFinished("ad watched", 1);
		}
		if (noMore) {
			stateListener.noMoreOffers();
		}
	}
}
