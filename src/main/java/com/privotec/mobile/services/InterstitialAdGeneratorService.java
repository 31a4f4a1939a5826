package com.privotec.mobile.services;

import android.app.Activity;

import com.google.inject.Singleton;

/*
 * Interstitial ad service that forwards its calls to a delegate
 */
@Singleton
public class InterstitialAdGeneratorService
{
	//Constructor
	
	public InterstitialAdGeneratorService()
	{
		// Created on construction for use by subclasses.
		mActionUtilsWrapperJni = new ActionUtilsWrapperJni();
	}
	
	
	// Set delegate (outlet)
	
	public void setDelegate (InterstitialAdGeneratorService delegate)
	{
		mDelegate = delegate;
	}
	
	
	// Handle OnResume
	
	public void onResume ()
	{
		if (mDelegate != null)
			mDelegate.onResume ();
	}
	
	
	//Request interstitial Ad
	
	public boolean requestInterstitialAd()
	{
		// False means no delegate is set or the delegate refused the request.
		if (mDelegate != null)
			return mDelegate.requestInterstitialAd ();
		else
			return false;
	}
	
	//Show interstitial Ad
	
	public void showInterstitialAd()
	{
		if (mDelegate != null)
			mDelegate.showInterstitialAd();
	}
	
	
	//Protected members
	protected Activity mActivity = null;
	
	//The interstitial ad key
	public String mInterstitialAdKey;
	
	// Boolean indicating if we are waiting for an interstitial ad
	protected boolean mWaitingForInterstitialAd = false;
	
	// Outlet for method implementation
	public InterstitialAdGeneratorService mDelegate = null;
	
	//ActionUtils wrapper
	protected ActionUtilsWrapperJni mActionUtilsWrapperJni = null;
}
