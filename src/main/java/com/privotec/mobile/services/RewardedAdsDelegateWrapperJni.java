/*
 * Declares native callbacks that report rewarded-ad outcomes, when an ad shows or closes, and
 * whether an ad is ready.
 */
package com.privotec.mobile.services;

public class RewardedAdsDelegateWrapperJni
{
	public native void adShouldReward();
	public native void adShouldNotReward();
	public native void adWillShow();
	public native void adDidClose();
	public native void adIsNotReady();
	public native void adIsReady();
}
