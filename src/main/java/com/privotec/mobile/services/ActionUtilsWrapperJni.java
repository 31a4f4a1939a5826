/*
 * Declares the Java side of a native bridge: every method is native, so each call goes straight
 * into loaded native code. That code keeps named float variables (getVar/setVar) and receives
 * purchase, ad, dialog, scene and back-button events. Instances hold no state, so callers create
 * one wherever they need it.
 */
package com.privotec.mobile.services;

public class ActionUtilsWrapperJni {

	public native float getVar(String key);
	public native void setVar(String key, float val);
	public native void newPurchase(String productId);
	public native void inAppPurchaseRefund();
	public native void inAppPurchaseComplete();
	public native void onInterstitialAdReceived(boolean isSuccess);
	public native void onInterstitialAdClose();
	public native void backButtonPressed();
	public native int getSceneIndex(); 
	public native void notifyCameraTookPicture();
	public native void scaleScene();
	public native void scaleSceneToFullScreen();
	public native void startBookshelf();
	public native void showExitDialog();
	public native void hideExitDialog();
	public native boolean displayGateBeforeRateUs(String isRateUs);
	public native void adsBlockingViewAdded();
	public native void adsBlockingViewRemoved();
	public native boolean onChartboostLoad(String location, boolean isCached);
	public native void onChartboostClose(String location);
	public native void onChartboostCached(String location);

}
