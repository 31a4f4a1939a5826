/*
 * Forwards each rewarded-ad callback from the publishing SDK to a fresh
 * RewardedAdsDelegateWrapperJni, keeping no state between calls. adDidClose first requests the
 * orientation given to the constructor, then forwards.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.privotec.publishingsdk.services.RewardedAdsDelegate;

/**
 * Rewarded ads delegate
 * methods implementation
 */
public class AppRewardedAdsDelegate implements RewardedAdsDelegate {
    private final static String TAG = AppRewardedAdsDelegate.class.getSimpleName();

    private Activity mainActivity = null;
    /**
     * This boxed Boolean is unboxed in adDidClose, so a null passed to the constructor throws
     * NullPointerException there.
     */
    private Boolean mIsLandscape;

    public AppRewardedAdsDelegate(Activity activity, Boolean isLandscape) {
        mainActivity = activity;
        mIsLandscape = isLandscape;
    }

    public void adIsReady(){
        RewardedAdsDelegateWrapperJni rewardedAdsDelegateWrapperJni = new RewardedAdsDelegateWrapperJni();
        rewardedAdsDelegateWrapperJni.adIsReady();
    }

    public void adIsNotReady(){
        RewardedAdsDelegateWrapperJni rewardedAdsDelegateWrapperJni = new RewardedAdsDelegateWrapperJni();
        rewardedAdsDelegateWrapperJni.adIsNotReady();
    }

    public void adWillShow(){
        RewardedAdsDelegateWrapperJni rewardedAdsDelegateWrapperJni = new RewardedAdsDelegateWrapperJni();
        rewardedAdsDelegateWrapperJni.adWillShow();
    }

    public void adDidClose(){

        // The fixed orientation is requested before the close is forwarded, so the forwarded call
        // runs after the orientation request.
        if (mIsLandscape) {
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        RewardedAdsDelegateWrapperJni rewardedAdsDelegateWrapperJni = new RewardedAdsDelegateWrapperJni();
        rewardedAdsDelegateWrapperJni.adDidClose();
    }

    /**
     * The reward decision arrives through this pair of callbacks, separate from adDidClose. This
     * class only relays it.
     */
    public void adShouldReward(){
        RewardedAdsDelegateWrapperJni rewardedAdsDelegateWrapperJni = new RewardedAdsDelegateWrapperJni();
        rewardedAdsDelegateWrapperJni.adShouldReward();
    }

    public void adShouldNotReward(){
        RewardedAdsDelegateWrapperJni rewardedAdsDelegateWrapperJni = new RewardedAdsDelegateWrapperJni();
        rewardedAdsDelegateWrapperJni.adShouldNotReward();
    }
}
