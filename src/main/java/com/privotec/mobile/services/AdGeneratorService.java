/*
 * Places banner-sized ad views in a RelativeLayout and drives a timed house-ad rotation. The full
 * constructor stores the activity, layout and handler in static fields and starts a thread running
 * run(). That thread posts message 3 to the main-thread handler every adDisplayTime seconds until
 * removeBannerAds stops it, then posts message 11. createButton asks native getHouseAd for the
 * current image, link and bundle id and shows them as a clickable button. getAdLayoutParams sizes
 * and positions ads from screen density and configuration, and
 * updateBlockingView/createBlockingView keep a full-width backing button under the ad area,
 * reporting its state to native code.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.inject.Singleton;
import com.privotec.mobile.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.services.di.DI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

@Singleton
public class AdGeneratorService implements Runnable{
	/**
	 * Static, so every constructor that takes an activity overwrites it for all instances;
	 * getAdHeight, getAdWidth, getDensity and createButton read it.
	 */
	public static Activity mActivity = null;
	private static Handler mMainThreadHandler = null;
	private static RelativeLayout mRelativeView;
	/**
	 * Together with mStopThread this gates the loop in run(); both are volatile so a change made
	 * on another thread is seen by the worker.
	 */
	private static volatile Boolean mShowBannerAds = false;
	public static boolean mGotResponce = false;
	private String mCurrentHouseAdPath = null;
	private String mCurrentHouseAdLink = null;
	private String mCurrentHouseAdBundleId = null;
	private RepositoryService mRepositoryService = null;
	protected ConfigurationService  mConfigurationService = null;
	private AppLauncherService mAppLauncherService = null;
	private Button mButton = null;
	private Button mBlockingView = null;
	private volatile Boolean mStopThread = false;
	/**
	 * Seconds between house-ad refresh messages; replaced by the adDisplayTime configuration value
	 * when one is present.
	 */
	private int mAdDisplayTime = 20;
	private int mCount = 0;
	private AnalyticsService analyticsService;
	
	/**
	 * Starts no thread and sets none of the static fields; AdMobAdGeneratorService reaches this
	 * constructor implicitly, so it gets no refresh thread.
	 */
	public AdGeneratorService() {
	}
	
	public AdGeneratorService(Activity activity) {
		mActivity = activity;
		
	}

	public AdGeneratorService(Activity activity, RelativeLayout relativeView, RepositoryService repositoryService, ConfigurationService configurationService, AppLauncherService appLauncherService, Handler mainThreadHandler ) {
		mMainThreadHandler = mainThreadHandler;
		mRelativeView = relativeView;
		mActivity = activity;
		mRepositoryService = repositoryService;
		mConfigurationService = configurationService;
		mAppLauncherService = appLauncherService;
		analyticsService = DI.getRootInjector().getInstance(AnalyticsService.class);
		mShowBannerAds = true;
		mStopThread = false;
		
		// Integer.parseInt is not guarded here, so a non-numeric adDisplayTime throws out of the
		// constructor before the thread is started.
		String adDisplayTime = mConfigurationService.get("adDisplayTime");
		if(adDisplayTime != null) {
			mAdDisplayTime = Integer.parseInt(adDisplayTime);
		}
		
		// The thread starts before the constructor returns, so run() may read
		// mConfigurationService and mMainThreadHandler at once; both are assigned above.
		Thread t = new Thread(this);
		t.start();
	}
	
	/**
	 * Returns null, not an empty list, for null, empty or malformed input; a partly built list is
	 * dropped if any element fails.
	 */
	private List<String> jsonArrayStringToListArray(String jsonArrayString) {
		if(jsonArrayString == null || jsonArrayString.length() == 0) {
			return null;
		}
		
		List<String> outputArray = null;
		
		try {
			outputArray = new ArrayList<String>();
			JSONArray tempJSONArray = new JSONArray(jsonArrayString);
			for (int i = 0; i < tempJSONArray.length(); i++) {
				String currentStr = tempJSONArray.getString(i);
				outputArray.add(currentStr);
			}		
		} catch (JSONException e) {
			return null;
		}
		
		return outputArray;		
	}


    /**
     * Same parsing as the list version, but duplicate entries collapse into one; static so
     * AdMobAdGeneratorService can parse testDevice without an instance.
     */
    public static Set<String> jsonArrayStringToSetArray(String jsonArrayString) {
        if(jsonArrayString == null || jsonArrayString.length() == 0) {
            return null;
        }

        Set<String> outputArray = null;

        try {
            outputArray = new HashSet<String>();
            JSONArray tempJSONArray = new JSONArray(jsonArrayString);
            for (int i = 0; i < tempJSONArray.length(); i++) {
                String currentStr = tempJSONArray.getString(i);
                outputArray.add(currentStr);
            }
        } catch (JSONException e) {
            return null;
        }

        return outputArray;
    }
	
	/**
	 * Picks the largest standard banner (728x90, 468x60 or 320x50 dp) narrower than the usable
	 * width in dp and centers it with a left margin, then stretches it to full width for
	 * scaleScene or blocking views. Example: 1920 px at density 2 is 960 dp; landscape scales that
	 * to 672, so 468x60 wins, giving 936x120 px and leftMargin (1920-936)/2 = 492.
	 */
	protected RelativeLayout.LayoutParams getAdLayoutParams(DisplayMetrics dm, boolean isBlockingView, boolean blockingViewMargin) {
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		String showAdsAtTop = mConfigurationService.get("showAdsAtTop");
		if (showAdsAtTop != null && showAdsAtTop.equals("yes")) {
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		} else {
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		
		float adsWidthRatio = 1.0f;
		String orientation =  mConfigurationService.get("orientation");
		// In landscape only 70% of the width counts toward choosing the banner size.
		if(orientation.equals("landscape")) {
			adsWidthRatio = 0.7f;
		}
		
		int adWidthPixels = 0;
		// Comparisons are strict: exactly 728 usable dp still falls through to the 468 size.
		if(728 < (dm.widthPixels / dm.density) * adsWidthRatio) {
			rlParams.width = (int)(728 * dm.density);
			rlParams.height = (int)(90 * dm.density);
			adWidthPixels = dm.widthPixels - (int)(728 * dm.density);
			rlParams.leftMargin = adWidthPixels / 2;
		}
		else if(468 < (dm.widthPixels / dm.density) * adsWidthRatio) {
			rlParams.width = (int)(468 * dm.density);
			rlParams.height = (int)(60 * dm.density);
			adWidthPixels = dm.widthPixels - (int)(468 * dm.density);
			rlParams.leftMargin = adWidthPixels / 2;
		}
		else {
			rlParams.width = (int)(320 * dm.density);
			rlParams.height = (int)(50 * dm.density);
			adWidthPixels = dm.widthPixels - (int)(320 * dm.density);
			rlParams.leftMargin = adWidthPixels / 2;
		}
		
		String scaleScene = mConfigurationService.get("scaleScene");
		if(scaleScene != null && scaleScene.equals("yes")) {
			rlParams.width = dm.widthPixels;
			rlParams.leftMargin = 0;
		}
		
		if (isBlockingView) {
			rlParams.width = dm.widthPixels;
			rlParams.leftMargin = 0;
			
			if (blockingViewMargin == true) {
				int blockingViewAdMargin = 2; 	// in dp
				String margin = mConfigurationService.get("blockingAdsViewMargin");
				if(margin != null) {
					try {
						int tmp = Integer.parseInt(margin);
						// Configured margins are capped at 25 dp; an unparsable value keeps the 2
						// dp default.
						blockingViewAdMargin = tmp > 25 ? 25 : tmp;
					} catch(NumberFormatException e) {					
					}
				}
				
				// The compound assignment truncates the float pixel sum back to int.
				rlParams.height += blockingViewAdMargin * dm.density;
			}
		}
		
		return rlParams;
	}

	/**
	 * Returns the banner height in dp from the larger screen side times 0.7, so the result does
	 * not change with rotation. Example: 1280x800 px at density 1 gives 1280*0.7 = 896 > 728, so
	 * 90.
	 */
	public float getAdHeight() {
		if (!this.showBannerAds()) {
			return 0.0f;
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int toUse = dm.widthPixels;
		if (dm.widthPixels > dm.heightPixels) {
			toUse = dm.widthPixels;
		} else {
			toUse = dm.heightPixels;
		}
		
		if(728 < (toUse / dm.density) * 0.7f) {
			return 90.0f;
		}
		else if(468 < (toUse / dm.density) * 0.7f) {
			return 60.0f;
		}
		else {
			return 50.0f;
		}
	}
	
	/**
	 * Width counterpart of getAdHeight with the same thresholds, so the two agree on the size
	 * class (728/90, 468/60, 320/50).
	 */
	public float getAdWidth() {
		if (!this.showBannerAds()) {
			return 0.0f;
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int toUse = dm.widthPixels;
		if (dm.widthPixels > dm.heightPixels) {
			toUse = dm.widthPixels;
		} else {
			toUse = dm.heightPixels;
		}
		
		if(728 < (toUse / dm.density) * 0.7f) {
			return 728.0f;
		}
		else if(468 < (toUse / dm.density) * 0.7f) {
			return 468.0f;
		}
		else {
			return 320.0f;
		}
	}
	
	public float getDensity() {
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		return dm.density;
	}
	
	/**
	 * True only in landscape, when showBlockingAdsView is anything but "no", showBannerAds is
	 * exactly "yes" and the remove-ads product is absent or "0" in UserDataService. Each call also
	 * reports the result to native code, so even a plain query has side effects.
	 */
	private boolean isBlockingViewNeeded(ConfigurationService configurationService) {
		boolean retCode = false;
		
		String orientation =  configurationService.get("orientation");
		if (orientation != null && orientation.equals("landscape")) {
			String showBlockingAdsView = configurationService.get("showBlockingAdsView");
			if (showBlockingAdsView == null || !showBlockingAdsView.equals("no")) {
				String showBannerAds = configurationService.get("showBannerAds");
				if (showBannerAds != null && showBannerAds.equals("yes")) {
					UserDataService userDataService = DI.getRootInjector().getInstance(UserDataService.class);
					String purchasedAdsVal = userDataService.get(InAppPurchaseServiceBase.IN_APP_PRODUCT_REMOVE_ADS);
					if (purchasedAdsVal == null || purchasedAdsVal.equals("0")) {
						retCode = true;
					}
				}
			}
		}
		
		ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();
		actionUtilsWrapperJni.setVar("adsBlockingViewShown", retCode ? 1 : 0);
		if (retCode) {
			actionUtilsWrapperJni.adsBlockingViewAdded();
		}
		else {
			actionUtilsWrapperJni.adsBlockingViewRemoved();
		}
		
		return retCode;
	}
	
	/**
	 * Returns the button the caller should keep: null when no blocking view is needed, a new one
	 * when the old one was already laid out, otherwise the same one recolored.
	 */
	public Button updateBlockingView(RelativeLayout relativeView, Activity activity, Button blockingView, ConfigurationService configurationService) {
		if (!isBlockingViewNeeded(configurationService)) {
			removeBlockingView(relativeView, blockingView);
			blockingView = null;			
		}
		else {
			if (blockingView == null) {
				blockingView = createBlockingView(relativeView, activity, configurationService);
			}
			else {
				// A button with layout params has already been added to a layout, so it is
				// replaced rather than restyled; a brand-new button from createBlockingView has
				// none and reaches the color branch.
				RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) blockingView.getLayoutParams();
				if (rlParams != null) {
					// removeBlockingView clears mBlockingView first, which lets createBlockingView
					// build a new button.
					removeBlockingView(relativeView, blockingView);
					blockingView = createBlockingView(relativeView, activity, configurationService);
				}
				else {
					String blockingAdsViewColor = mConfigurationService.get("blockingAdsViewColor");
					// Only a 10-character value is used: its first two characters are dropped and
					// the remaining 8 must be hex, read by Color.parseColor as AARRGGBB, e.g.
					// "0x80FF0000" becomes "#80FF0000"; anything else takes the fallback.
					if (blockingAdsViewColor == null || blockingAdsViewColor.length() != 10) {
						blockingAdsViewColor = "b2000000";
					}
					else {
						blockingAdsViewColor = blockingAdsViewColor.substring(2);
						if (!blockingAdsViewColor.matches("[0-9a-fA-F]+")) {
							blockingAdsViewColor = "b2000000";
						}
					}						
					
					blockingView.setBackgroundColor(Color.parseColor("#" + blockingAdsViewColor));
				}
			}
		}
		
		return blockingView;
	}
	
	/**
	 * Builds the button only while mBlockingView is null; later calls return the existing one. The
	 * new button is colored through updateBlockingView before it is added with full-width,
	 * margin-extended layout params.
	 */
	public Button createBlockingView(RelativeLayout relativeView, Activity activity, ConfigurationService configurationService) {
		if (mBlockingView == null && configurationService != null) {
			mBlockingView = new Button(activity);

			updateBlockingView(relativeView, activity, mBlockingView, configurationService);
			
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			RelativeLayout.LayoutParams rlParams = getAdLayoutParams(dm, true, true);
			relativeView.addView(mBlockingView, rlParams);			
			
			// bring every view added before the blocking view back on top of it
			int count = relativeView.indexOfChild(mBlockingView);
			// Each bringChildToFront moves the bottom child to the end, so index 0 is taken every
			// time: children A, B, V become B, V, A and then V, A, B.
			for (int i = 0 ; i < count ; i++) {
				View child = relativeView.getChildAt(0);
				relativeView.bringChildToFront(child);
			}
		}
		
		return mBlockingView;
	}
	
	/**
	 * Clears mBlockingView whichever button is passed, so a later createBlockingView makes a new
	 * one.
	 */
	public void removeBlockingView(RelativeLayout relativeView, Button blockingView) {
		if (blockingView != null && relativeView != null) {
			relativeView.removeView(blockingView);
			mBlockingView = null;
		}
	}
	
	/**
	 * Rebuilds the house-ad button: any previous one is removed, and if getHouseAd leaves no image
	 * path no button is shown.
	 */
	public void createButton(DisplayMetrics dm) {

		if(mButton != null) {
			mRelativeView.removeView(mButton);
		}
		
		// fills in the current house ad fields
		getHouseAd();
		
		if(mCurrentHouseAdPath == null || mCurrentHouseAdPath.length() == 0) {
			
			mButton = null;
			return;
		}	
		
		String file = mCurrentHouseAdPath;
		mButton = new Button(mActivity);
		
		
		String houseAdsMode = mConfigurationService.get("houseAdsMode");
		if (houseAdsMode != null){
			// Case-sensitive match; the button is then still shown but ignores taps.
			if (houseAdsMode.compareTo("enableNonClickable") == 0) {
				mButton.setEnabled(false);
			}
		}
		
		
		// The black background stays visible when the image file cannot be loaded.
		mButton.setBackgroundColor(Color.BLACK);
		
		Drawable ownAd = Drawable.createFromPath(file);
		if(ownAd != null) {
			mButton.setBackgroundDrawable(ownAd);
		}
		
		RelativeLayout.LayoutParams rlParams = getAdLayoutParams(dm, false, false);

		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks do nothing unless the full constructor supplied an AppLauncherService.
				if(mAppLauncherService != null) {
					ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();
					int  sceneIndex = actionUtilsWrapperJni.getSceneIndex();
					String  sceneIntexStr = Integer.toString(sceneIndex); 
					mAppLauncherService.OpenAppImpl(mCurrentHouseAdBundleId, mCurrentHouseAdLink);
                    analyticsService.logEventWithParam2(AnalyticsService.FLURRY_EVENT_OWN_ADS_BUTTON_CLICKED, AnalyticsService.FLURRY_PARAM_AD_IMAGE_NAME, mCurrentHouseAdLink, AnalyticsService.FLURRY_PARAM_PAGE_NUMBER, sceneIntexStr, false);
				}
			}
		});
		
		mRelativeView.addView(mButton, rlParams);
	}
	
	/**
	 * Leaves mButton set; createButton removes it again by reference before replacing it.
	 */
	public void removeButton() {
		if(mButton != null && mRelativeView != null) {
			mRelativeView.removeView(mButton);
		}
	}
	
	public native void getHouseAd();	
	public ViewGroup requestBannerAds(RelativeLayout adContainerLayout) { return null; }
	public void removeBannerAds() {
		// Setting both flags ends the loop in run() within one sleep interval, after which message
		// 11 is posted.
		mShowBannerAds = false;
		mStopThread = true;
		removeButton();
	}
	
	/**
	 * Only a case-insensitive "no" hides ads; a missing value counts as shown. The configuration
	 * is looked up lazily because the shorter constructors never set it.
	 */
	private boolean showBannerAds() {
		if(mConfigurationService == null) {
			mConfigurationService = DI.getRootInjector().getInstance(ConfigurationService.class);
		}
		String showAdsStr = mConfigurationService.get("showBannerAds");
		if(showAdsStr != null && showAdsStr.compareToIgnoreCase("no") == 0) {
			return false;
		}
		
		return true;
	}

	@Override
	public void run() {
		while (mShowBannerAds && !mStopThread) {
			try {
				// is ads disabled?
				String houseAdsMode = mConfigurationService.get("houseAdsMode");
				if (houseAdsMode == null || houseAdsMode.compareToIgnoreCase("disable") != 0) {

					Message message = new Message();
					// Skipped when houseAdsMode is "disable" in any case, but the thread keeps
					// ticking.
					message.what = 3;
					mMainThreadHandler.sendMessage(message);
				}
				
				// An interrupt only cuts the current sleep short; the loop continues while the
				// flags allow.
				Thread.sleep(mAdDisplayTime * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		Message mRefreshCommand = new Message();
		mRefreshCommand.what = 11;
		mMainThreadHandler.sendMessage(mRefreshCommand);
	}
}
