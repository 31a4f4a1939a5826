package com.privotec.mobile.services;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.privotec.mobile.services.di.DI;

import java.util.Iterator;
import java.util.Set;

/**
 * 
 * AdMob - admob attributes are set in the configuration file.
 */
public class AdMobInterstitialAdGeneratorService extends InterstitialAdGeneratorService {
	private static final String TAG = AdMobInterstitialAdGeneratorService.class.getName();
	private InterstitialAd 		mInterstitial;
	private boolean 			mInterstitialIsShown = false;
	
	/**
	 * Wraps a single AdMob interstitial for one ad unit key. The listener reports load results and
	 * closing through mActionUtilsWrapperJni, and mWaitingForInterstitialAd blocks a second
	 * request until the current one fails or is closed.
	 */
	public AdMobInterstitialAdGeneratorService(Activity activity, String interstitialAdKey) {
		super();
		Log.d(TAG, "AdMobInterstitialAdGeneratorService interstitialAdKey: " + interstitialAdKey);

		this.mActivity = activity;    
		//Get the interstitial ad from AdMob using the supplied AdUnitID. 
		//Also set an AdListener (so that we are notified when the ad has loaded)
		this.mInterstitial = new InterstitialAd(activity);
	    this.mInterstitial.setAdUnitId(interstitialAdKey);
	    
        mInterstitialAdKey = interstitialAdKey;  
        
		this.mInterstitial.setAdListener(new AdListener(){
			
			@Override
		    public void onAdClosed() {
				Log.d(TAG, "onAdClosed");
		    	// The close callback is reported only once per showing: onResume clears the same
		    	// flag, so whichever of the two runs first sends onInterstitialAdClose and the
		    	// other does nothing.
		    	if (mInterstitialIsShown == true)  {
		    		mInterstitialIsShown = false;
		    		mWaitingForInterstitialAd = false;
					mActionUtilsWrapperJni.onInterstitialAdClose();
		    	}
		    }
		    @Override
		    public void onAdFailedToLoad(int error) {
		    	Log.d(TAG, "onAdFailedToLoad with error: " + error);
		    	// Clearing the waiting flag here lets requestInterstitialAd start a new load after
		    	// a failure. A successful load leaves the flag set until the ad is closed.
		    	mWaitingForInterstitialAd = false;
				mActionUtilsWrapperJni.onInterstitialAdReceived(false);
		    }
		    @Override
		    public void onAdLeftApplication() {
		    	super.onAdLeftApplication();
		    }
		    @Override
		    public void onAdLoaded() {
				Log.d(TAG, "onAdLoaded");
		    	mActionUtilsWrapperJni.onInterstitialAdReceived(true);
		    }
		    @Override
		    public void onAdOpened() {
				Log.d(TAG, "onPresentScreen");
		    	// Marks that the ad is on screen, so that a later onAdClosed or onResume reports
		    	// the close.
		    	mInterstitialIsShown = true;    	
		    }
	    });
	}
	
	private void loadAd () {
    	// The ad request is built and loaded on the UI thread, so loadAd returns before the load
    	// starts. Failures inside run() never reach the try block in requestInterstitialAd.
    	mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//Load the predefined interstitial unit.
		    	AdRequest request	=	createAdRequest();
		    	mInterstitial.loadAd(request);
			}
			
			private AdRequest createAdRequest() {
				AdRequest.Builder builder = new AdRequest.Builder();
				
				ConfigurationService configurationSerivce = DI.getRootInjector().getInstance(ConfigurationService.class);
				
				// When "testDevice" is present it is read as a JSON array string, and each entry
				// is registered as a test device; an empty or malformed value registers none.
				String strVal = configurationSerivce.get("testDevice");
				Set<String> devices = AdGeneratorService.jsonArrayStringToSetArray(strVal);
				if (devices != null) {
					Iterator<String> itr = devices.iterator();
					while(itr.hasNext()) {
						String device = itr.next();
						builder.addTestDevice(device);
					}
				}
				
				// Ads are tagged as child-directed unless the setting is exactly "no", compared
				// without regard to case. A missing value, an empty value or any other value keeps
				// the tag on.
				boolean coppaCompliant = true;
				strVal = configurationSerivce.get("adsForChildDirectedTreatment");
				if ((strVal != null) && (!strVal.isEmpty()) && (strVal.equalsIgnoreCase("no"))) {
					coppaCompliant = false;
				}
				builder.tagForChildDirectedTreatment(coppaCompliant);
				
				return builder.build();
			}
		});
 	}
	
	@Override
	public void onResume() {
		Log.d(TAG, "onResume mInterstitialIsShown: " + mInterstitialIsShown);
		// Returning to the activity while the ad is flagged as shown counts as a close, in case
		// onAdClosed did not arrive. Otherwise the caller could stay waiting and no new request
		// could start.
		if (mInterstitialIsShown == true)  {
    		mInterstitialIsShown = false;
    		mWaitingForInterstitialAd = false;
			mActionUtilsWrapperJni.onInterstitialAdClose();
    	}		
	}

	/**
	* Call this method to request interstitial ad is created
	*/
	@Override
	public boolean requestInterstitialAd() {
		Log.d(TAG, "requestNewInterstitialAd mWaitingForInterstitialAd: " + mWaitingForInterstitialAd);
    	// Only one request may be outstanding at a time. Returns true only when a load was
    	// scheduled.
    	if (mWaitingForInterstitialAd == false) {
    		try {
				// here we load the ad asynchronously
				//When the interstitial ad has been received, the onAdLoaded event will fire. 
				loadAd();
				// The flag is set after loadAd is scheduled, so a request that throws while
				// scheduling leaves the flag clear and can be retried.
				mWaitingForInterstitialAd = true;
				return true;
    		} 
    		catch (Exception e) {
		    	Log.d(TAG, "requestNewInterstitialAd exception: " + e.getMessage());
    		}
    	}
    	return false;
	}
	
	@Override
	public void showInterstitialAd() {
		Log.d(TAG, "showInterstitialAd");
		mActivity.runOnUiThread(new Runnable () {
			
			@Override
			public void run() {
				mInterstitial.show();
			}
		});

	}
}
