/*
 * Replaces the house-ad rotation with a Google Mobile Ads banner while reusing the base layout
 * helpers. The constructor picks the banner size once and attaches a listener that reports load
 * success or failure to Cocos2dxActivity through its handler. requestBannerAds loads and attaches
 * the banner only while the view is disabled, and removeBannerAds disables it again, so the
 * enabled flag marks whether a banner is currently requested. createButton and removeButton do
 * nothing, and no refresh thread is started.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.graphics.Color;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.privotec.mobile.services.di.DI;

import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AdMobAdGeneratorService extends AdGeneratorService {

	private AdView mAdView = null;
	private Button mBackgroundButton = null;
	/**
	 * Hides the base class's static mActivity; base methods such as getAdHeight still read the
	 * static one, which this constructor does not set.
	 */
	private Activity mActivity = null;
	private AdSize mAdSize = null;
	
	/**
	 * Implicitly runs the empty base constructor, so neither the static layout fields nor the
	 * refresh thread are set up here.
	 */
	public AdMobAdGeneratorService(ConfigurationService configurationService, Activity ac, String adKey) {
		mActivity = ac;
		mConfigurationService = configurationService;
		initAds(ac, adKey);
	}
	
	private void initAds(final Activity ac, String adKey) {
		DisplayMetrics dm = new DisplayMetrics();
		ac.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int toUse = dm.widthPixels;
		if (dm.widthPixels > dm.heightPixels) {
			toUse = dm.widthPixels;
		} else {
			toUse = dm.heightPixels;
		}
		
		mAdView = new AdView(ac);

		mAdView.setAdUnitId(adKey);

		// Same thresholds as the base getAdWidth and getAdHeight, so those report the size chosen
		// here.
		if(728 < (toUse / dm.density) * 0.7f) {
			mAdSize = AdSize.LEADERBOARD;
		}		
		else if(468 < (toUse / dm.density) * 0.7f) {
			mAdSize = AdSize.FULL_BANNER;
		}
		else {
			mAdSize = AdSize.BANNER;
		}
		
		mAdView.setAdSize(mAdSize);
		// Disabled means no request made yet; requestBannerAds checks this flag.
		mAdView.setEnabled(false);
		
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int error) {
				mGotResponce = true;
				if ( Cocos2dxActivity.LOG_ENABLE ) {
					System.out.println("ADS(AdMobAdGeneratorService::onAdFailedToLoad: " + error + ")");				
				}
				// mFailedToGetAd is set before message 13 is posted, so the handler can read the
				// outcome; the black backing button is then detached.
				Cocos2dxActivity.mFailedToGetAd = true;
				Message message = new Message();
				message.what = 13;
				Cocos2dxActivity.mHandler.sendMessage(message);				
				
				if (mBackgroundButton != null && mBackgroundButton.getParent() != null) {
					((ViewGroup)mBackgroundButton.getParent()).removeView(mBackgroundButton);						
				}
			}
			
			@Override
			public void onAdLoaded() {
				mGotResponce = true;
				if ( Cocos2dxActivity.LOG_ENABLE ) {
					System.out.println("ADS(AdMobAdGeneratorService::onAdLoaded)");
				}
				
				// Success posts message 18, then message 13 with mFailedToGetAd cleared.
				Message blockingViewMessage = new Message();
				blockingViewMessage.what = 18;
				Cocos2dxActivity.mHandler.sendMessage(blockingViewMessage);
				
				Cocos2dxActivity.mFailedToGetAd = false;
				Message message = new Message();
				message.what = 13;
				Cocos2dxActivity.mHandler.sendMessage(message);
			}
		});
	}
	
	@Override
	public void createButton(DisplayMetrics dm) {
	}

	@Override
	public void removeBannerAds() {
		if (mAdView != null && mAdView.isEnabled()) {
			mAdView.setEnabled(false);			
		}
		if (mBackgroundButton != null && mBackgroundButton.getParent() != null) {
			((ViewGroup)mBackgroundButton.getParent()).removeView(mBackgroundButton);						
		}
	}

	@Override
	public void removeButton() {
	}

	@Override
	public ViewGroup requestBannerAds(RelativeLayout adContainerLayout) {
		
		if (!mAdView.isEnabled()) {
			mAdView.setEnabled(true);
	
			AdRequest adRequest = createAdRequest();
			mAdView.loadAd(adRequest);
			
			// Converts the banner's dp size to pixels, e.g. FULL_BANNER (468x60 dp) at density 2
			// becomes 936x120 px.
			int adHeight = (int)TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 
								mAdSize.getHeight(), mActivity.getResources().getDisplayMetrics());
			
			int adWidth = (int)TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 
								mAdSize.getWidth(), mActivity.getResources().getDisplayMetrics());
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(adWidth, adHeight);
			
			String showAdsAtTop = mConfigurationService.get("showAdsAtTop");
			if (showAdsAtTop != null && showAdsAtTop.equals("yes")) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

			// An attached view must be detached first because addView rejects a child that already
			// has a parent; a parent other than this container makes the method return null
			// without adding anything.
			if (mAdView.getParent() != null) {
				if (adContainerLayout != mAdView.getParent()) {
					if (Cocos2dxActivity.LOG_ENABLE) {
						System.out.println("mAdView got parent, but parent object is unknown");
					}
					return null;
				}
				adContainerLayout.removeView(mAdView);				
			}
			
			String scaleScene = mConfigurationService.get("scaleScene");
			if(scaleScene != null && scaleScene.equals("yes")) {
				// The backing button is created once and reused; it is added before the ad view so
				// the banner draws above it, spanning the full width without the blocking margin.
				if(mBackgroundButton == null) {
					mBackgroundButton = new Button(mActivity);					
					mBackgroundButton.setBackgroundColor(Color.BLACK);
				}
				
				DisplayMetrics dm = new DisplayMetrics();
				mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				RelativeLayout.LayoutParams rlParams = getAdLayoutParams(dm, true, false);
				adContainerLayout.addView(mBackgroundButton, rlParams);
			}
			
			adContainerLayout.addView(mAdView, lp);			
		}
		
		return mAdView;
	}
	
	/**
	 * Builds the ad request for the banner, including test devices and child-directed tagging.
	 */
	private AdRequest createAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
		// Reads configuration from the root injector rather than the instance field.
		ConfigurationService configurationService = DI.getRootInjector().getInstance(ConfigurationService.class);
        String strVal = configurationService.get("testDevice");
        Set<String> appArray = AdGeneratorService.jsonArrayStringToSetArray(strVal);
        // jsonArrayStringToSetArray returns null for a missing, empty or malformed value: no test devices.
        if (appArray != null) {
            for (String app : appArray) {
                builder.addTestDevice(app);
            }
        }
        // Child-directed tagging stays on unless the setting is "no", ignoring case.
        boolean tagForChildDirectedTreatment = true;
        strVal = configurationService.get("adsForChildDirectedTreatment");
        if ((strVal != null) && (!strVal.isEmpty())) {
            if (strVal.equalsIgnoreCase("no")) {
                tagForChildDirectedTreatment = false;
            }
        }
        builder.tagForChildDirectedTreatment(tagForChildDirectedTreatment);

		return builder.build();
	}
}
