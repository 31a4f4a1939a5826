/*
 * Stand-in for the native game's ActionUtils JNI functions (see NativeGame).
 */
package com.privotec.stubs;

import com.privotec.mobile.services.ActionUtilsWrapperJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ActionUtilsWrapperJni.class)
public class ShadowActionUtilsWrapperJni {

    @Implementation
    protected float getVar(String key) {
        Float value = NativeGame.VARS.get(key);
        return value == null ? 0f : value;
    }

    @Implementation
    protected void setVar(String key, float val) {
        NativeGame.VARS.put(key, val);
    }

    @Implementation
    protected void newPurchase(String productId) {
        NativeGame.record("newPurchase " + productId);
    }

    @Implementation
    protected void inAppPurchaseRefund() {
        NativeGame.record("inAppPurchaseRefund");
    }

    @Implementation
    protected void inAppPurchaseComplete() {
        NativeGame.record("inAppPurchaseComplete");
    }

    @Implementation
    protected void onInterstitialAdReceived(boolean isSuccess) {
        NativeGame.record("onInterstitialAdReceived " + isSuccess);
    }

    @Implementation
    protected void onInterstitialAdClose() {
        NativeGame.record("onInterstitialAdClose");
    }

    @Implementation
    protected void backButtonPressed() {
        NativeGame.record("backButtonPressed");
    }

    @Implementation
    protected int getSceneIndex() {
        return NativeGame.SCENE_INDEX;
    }

    @Implementation
    protected boolean displayGateBeforeRateUs(String isRateUs) {
        NativeGame.record("displayGateBeforeRateUs " + isRateUs);
        return NativeGame.GATE_PASSES;
    }

    @Implementation
    protected void adsBlockingViewAdded() {
        NativeGame.record("adsBlockingViewAdded");
    }

    @Implementation
    protected void adsBlockingViewRemoved() {
        NativeGame.record("adsBlockingViewRemoved");
    }
}
