/*
 * Serves Millennial Media banners as an AdMob custom banner event. requestBannerAd takes the
 * longer screen side in dp to choose a leaderboard, a medium or a standard banner. It sizes the
 * view and its top-centered layout params to match, forwards Millennial callbacks to the AdMob
 * listener and requests an ad. destroy does nothing, and the canFit helper is not called within
 * this class.
 */
package com.privotec.mobile.services.customadsadaptors.admob;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;

public class MillenialBannerAdaptor implements CustomEventBanner
{
	private static final String TAG = MillenialBannerAdaptor.class.getSimpleName();

	/**
	 * Placement sizes are in dp. The medium banner is 480x60, although the threshold that selects
	 * it compares against 468.
	 */
	private static final int BANNER_AD_WIDTH = 320;
	private static final int BANNER_AD_HEIGHT= 50;
	private static final int IAB_LEADERBOARD_WIDTH = 728;
	private static final int IAB_LEADERBOARD_HEIGHT= 90;
	private static final int MED_BANNER_WIDTH = 480;
	private static final int MED_BANNER_HEIGHT= 60;

	@Override
	public void requestBannerAd(final CustomEventBannerListener listener, Activity activity, String adNetwork, String site, 
			AdSize mediationAdSize, MediationAdRequest adrequest, Object extra)
	{
		Log.d(TAG, "requestBannerAd");
		MMAdView adView = new MMAdView(activity);
		adView.setApid(site);

		MMRequest request = new MMRequest();
		adView.setMMRequest(request);

		// Every view gets the SDK's default ad ID rather than a per-request one.
		adView.setId(MMSDK.getDefaultAdId());

		//default to banner placement
		int placementWidth = BANNER_AD_WIDTH;
		int placementHeight = BANNER_AD_HEIGHT;

		//use DisplayMetrics to calculate device pixel density
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		int size;
		// The longer side is used whatever the orientation, so portrait and landscape give the
		// same placement.
		if(metrics.widthPixels > metrics.heightPixels)
			size = metrics.widthPixels;
		else
			size = metrics.heightPixels;
		//use a percentage to account for some padding if necessary
		if (IAB_LEADERBOARD_WIDTH < ((size/metrics.density)*0.7f))
		{
			placementWidth = IAB_LEADERBOARD_WIDTH;
			placementHeight = IAB_LEADERBOARD_HEIGHT;
		}
		else if (468 < ((size/metrics.density)*0.7f))
		{
			placementWidth = MED_BANNER_WIDTH;
			placementHeight = MED_BANNER_HEIGHT;
		}

		adView.setWidth(placementWidth);
		adView.setHeight(placementHeight);
		Log.d(TAG, "placementWidth: " + placementWidth +  ", placementHeight: " + placementHeight);

		// Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so dp become pixels: a width of 320 at density
		// 2.0 gives 640 px.
		int widthInPixels = (int)TypedValue.applyDimension(1, placementWidth, activity.getResources().getDisplayMetrics());
		int heightInPixels = (int)TypedValue.applyDimension(1, placementHeight, activity.getResources().getDisplayMetrics());

		RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(widthInPixels, heightInPixels);
		//center it aligned to the top of the screen
		bannerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adView.setLayoutParams(bannerParams);

		// Callbacks forward one-to-one to the AdMob listener; on success the adView itself is
		// handed over as the ad.
		adView.setListener(new RequestListener()
		{
			@Override
			public void MMAdOverlayClosed(MMAd ad) 
			{
				Log.d(TAG, "MMAdOverlayClosed");
				listener.onDismissScreen();
			}

			@Override
			public void MMAdOverlayLaunched(MMAd ad) 
			{
				Log.d(TAG, "MMAdOverlayLaunched");
				listener.onPresentScreen();
			}

			@Override
			public void MMAdRequestIsCaching(MMAd mmAd) 
			{
				// The caching event is only logged; AdMob is not notified.
				Log.d(TAG, "MMAdOverlayLaunched");
			}

			@Override
			public void onSingleTap(MMAd ad) 
			{
				Log.d(TAG, "onSingleTap");
				listener.onClick();
			}

			@Override
			public void requestCompleted(MMAd ad) 
			{
				Log.d(TAG, "requestCompleted");
				Log.d(TAG, "requestCompleted ad: " + ad + ", listener is " + (listener == null ? "NULL" : "NOT NULL"));
				Log.d(TAG, "requestCompleted adView: " + String.valueOf(adView));
				listener.onReceivedAd(adView); //method to handle when an ad was successfully fetched
			}

			@Override
			public void requestFailed(MMAd ad, MMException ex) 
			{
				Log.d(TAG, "requestFailed");
				listener.onFailedToReceiveAd(); //method to handle when the ad failed to load
			}
		});

		//request an ad on the ad view
		adView.getAd();
	}

	@Override
	public void destroy()
	{

	}

	/**
	 * Converts a width in dp to pixels and compares it with the current screen width, not the
	 * longer side: 728 at density 2.0 needs widthPixels of at least 1456.
	 */
	protected boolean canFit(int width, Activity activity)
	{
		// Convert the width in pixels
		int scaledWidth = (int) TypedValue.applyDimension(1, width, activity.getResources().getDisplayMetrics());

		//use DisplayMetrics to calculate device pixel density
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		return (metrics.widthPixels >= scaledWidth);
	}
}
