/*
 * Serves InMobi banners as an AdMob custom banner event. requestBannerAd initializes the InMobi
 * SDK once per process, then rejects requests on old Android versions or SDKs whose version does
 * not start with "4". It maps the mediation size to an InMobi unit constant and builds an IMBanner
 * with refresh and animation turned off. It then forwards InMobi callbacks to the AdMob listener
 * and loads the banner. destroy releases the most recently created banner.
 */
package com.privotec.mobile.services.customadsadaptors.admob;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.inmobi.commons.AnimationType;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;

import java.util.HashMap;
import java.util.Map;

public class InMobiBannerAdaptor implements CustomEventBanner {

	private static final String TAG = InMobiBannerAdaptor.class.getSimpleName();
	private IMBanner bannerAdView;
	/**
	 * Static, so initialization runs once for all instances and the site ID of the first request
	 * is the one passed to InMobi.initialize.
	 */
	private static Boolean isAppInitialize = false;

    /**
     * These exact instances are passed to findBestSize and its result is compared by reference, so
     * the comparisons below only match these objects.
     */
    private static final AdSize ADSIZE_INMOBI_AD_UNIT_320X48 = new AdSize(320,48);
    private static final AdSize ADSIZE_INMOBI_AD_UNIT_320X50 = new AdSize(320,50);
    private static final AdSize ADSIZE_INMOBI_AD_UNIT_468X60 = new AdSize(468,60);
    private static final AdSize ADSIZE_INMOBI_AD_UNIT_728X90 = new AdSize(728,90);
    private static final AdSize ADSIZE_INMOBI_AD_UNIT_300X250 = new AdSize(300,250);
    private static final AdSize ADSIZE_INMOBI_AD_UNIT_120X600 = new AdSize(120,600);

	@Override
	public void destroy()
	{
		if (bannerAdView != null)
		{
			bannerAdView.destroy();
		}

	}

	@Override
	public void requestBannerAd(final CustomEventBannerListener listener,
			Activity activity, String label, String site, AdSize mediationAdSize,
			MediationAdRequest adrequest, Object extra)
	{
		Log.d(TAG, "requestBannerAd site: " + site);

		// Initialization happens before the compatibility checks, so even a request rejected below
		// has already initialized the SDK.
		if (!isAppInitialize)
		{
			InMobi.initialize(activity, site);
			isAppInitialize = true;
		}

		// safe guard to check if the code is compatible with the
		// jar used for integration.(java projects)
		if(Build.VERSION.SDK_INT < 7)
		{
			Log.e(TAG, "Please Integrate with the SDK version greater than 7");
			listener.onFailedToReceiveAd();
			return;
		}

		// safe guard to check if the sdk versions are not compatible.
		if(!InMobi.getVersion().substring(0, 1).equals("4"))
		{
			Log.e(TAG, "Please integrate with new sdk" + InMobi.getVersion());
			listener.onFailedToReceiveAd();
			return;
		}

		int adSize;
		//banner sizes : 320x48, 320x50, 300x250, 468x60, 728x90,120x600
		// Check adsize and pass appropriate one
		AdSize bestSize = mediationAdSize.findBestSize(ADSIZE_INMOBI_AD_UNIT_320X48,
				ADSIZE_INMOBI_AD_UNIT_320X50, ADSIZE_INMOBI_AD_UNIT_468X60,
				ADSIZE_INMOBI_AD_UNIT_728X90,
				ADSIZE_INMOBI_AD_UNIT_300X250, ADSIZE_INMOBI_AD_UNIT_120X600);

		if (bestSize == ADSIZE_INMOBI_AD_UNIT_320X48)
		{

			adSize = IMBanner.INMOBI_AD_UNIT_320X48;

		}
		else if (bestSize == ADSIZE_INMOBI_AD_UNIT_320X50)
		{

			adSize = IMBanner.INMOBI_AD_UNIT_320X50;

		}

		else if (bestSize == ADSIZE_INMOBI_AD_UNIT_468X60)
		{

			adSize = IMBanner.INMOBI_AD_UNIT_468X60;

		}
		else if (bestSize == ADSIZE_INMOBI_AD_UNIT_728X90)
		{

			adSize = IMBanner.INMOBI_AD_UNIT_728X90;

		}
		else if (bestSize == ADSIZE_INMOBI_AD_UNIT_300X250)
		{

			adSize = IMBanner.INMOBI_AD_UNIT_300X250;

		}
		else if (bestSize == ADSIZE_INMOBI_AD_UNIT_120X600)
		{

			adSize = IMBanner.INMOBI_AD_UNIT_120X600;

		}
		else
		{

			Log.e("AD_UNIT_INVALID", "adSize is invalid");
			listener.onFailedToReceiveAd();
			return;
		}

		bannerAdView = new IMBanner(activity, site, adSize);

		//Disable auto refresh
		bannerAdView.setRefreshInterval(IMBanner.REFRESH_INTERVAL_OFF);
		bannerAdView.setAnimationType(AnimationType.ANIMATION_OFF);

		// The same fixed pair of parameters is attached to every banner request.
		Map<String, String> rmap = new HashMap<String, String>();
		rmap.put("tp", "c_admob_ce");
		rmap.put("tp-ver", "0.0.0");
		bannerAdView.setRequestParams(rmap);

		// Each InMobi event maps to exactly one AdMob listener call; on success the banner itself
		// is handed over as the ad view.
		bannerAdView.setIMBannerListener(new IMBannerListener() {

			@Override
			public void onShowBannerScreen(IMBanner banner) {
				Log.d(TAG, "onShowBannerScreen");
				listener.onPresentScreen();
			}

			@Override
			public void onLeaveApplication(IMBanner banner) {
				Log.d(TAG, "onLeaveApplication");
				listener.onLeaveApplication();
			}

			@Override
			public void onDismissBannerScreen(IMBanner banner) {
				Log.d(TAG, "onDismissBannerScreen");
				listener.onDismissScreen();
			}


			@Override
			public void onBannerRequestSucceeded(IMBanner banner) {
				Log.d(TAG, "onBannerRequestSucceeded");
				listener.onReceivedAd(banner);
			}

			@Override
			public void onBannerRequestFailed(IMBanner banner,
					IMErrorCode errorcode) {
				Log.d(TAG, "onBannerRequestFailed");
				listener.onFailedToReceiveAd();
			}

			@Override
			public void onBannerInteraction(IMBanner banner,
					Map<String, String> map) {
				Log.d(TAG, "onBannerInteraction");
				listener.onClick();
			}
		});
		Log.d(TAG, "requestBannerAd loadBanner");
		// Loading starts only after the listener is attached, so no callback can arrive
		// unobserved.
		bannerAdView.loadBanner();
	}
}
