package com.privotec.newbaby;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.inject.Injector;
import com.privotec.mobile.services.ActionUtilsWrapperJni;
import com.privotec.mobile.services.AnalyticsService;
import com.privotec.mobile.services.ConfigurationService;
import com.privotec.mobile.services.CopaHelper;
import com.privotec.mobile.services.KeyValueStorage;
import com.privotec.mobile.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.services.billing.amazon.AmazonInAppPurchaseService;
import com.privotec.mobile.services.billing.google.GoogleInAppPurchaseService;
import com.privotec.mobile.services.di.DI;

import org.cocos2dx.lib.Cocos2dxActivity;

/*
 * The game's activity: creates the services the native game calls and handles the messages they send
 * to the main thread
 */
public class MainActivity extends Cocos2dxActivity {

	// Messages to mHandler
	static final int MESSAGE_CONFIG_UPDATED = 16;

	private ConfigurationService configurationService;
	private AnalyticsService analyticsService;
	private InAppPurchaseServiceBase inAppPurchaseService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleServiceMessage(msg);
			}
		};

		Injector injector = DI.createInjector(this);
		configurationService = injector.getInstance(ConfigurationService.class);
		configurationService.setMainActivity(this);
		applyOrientation();

		analyticsService = injector.getInstance(AnalyticsService.class);
		analyticsService.setMainActivity(this);
		analyticsService.start(configurationService.get("analyticsKey"),
				!"google".equals(configurationService.get("analyticsProvider")));
		new CopaHelper().writeAnalitics();

		injector.getInstance(KeyValueStorage.class).setMainActivity(this);

		// billing of the store the app is built for
		Class<? extends InAppPurchaseServiceBase> billing = "amazon".equals(configurationService.get("store"))
				? AmazonInAppPurchaseService.class : GoogleInAppPurchaseService.class;
		inAppPurchaseService = injector.getInstance(billing);
		inAppPurchaseService.init(this);
		inAppPurchaseService.start(false);

		configurationService.loadExteranlConfigFiles();
	}

	@Override
	protected void onResume() {
		super.onResume();
		inAppPurchaseService.activityResumes();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!inAppPurchaseService.activityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		inAppPurchaseService.destroy();
		analyticsService.stop();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// the game decides what back does
		new ActionUtilsWrapperJni().backButtonPressed();
	}

	void handleServiceMessage(Message msg) {
		switch (msg.what) {
			case MESSAGE_CONFIG_UPDATED:
				applyOrientation();
				break;
		}
	}

	private void applyOrientation() {
		setRequestedOrientation(configurationService.isLandscapeOrientation()
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void applyAds(boolean show) {
	}

	@Override
	public void purchase() {
		inAppPurchaseService.purchaseImpl();
	}

	@Override
	public boolean isPurchasedImpl(String product) {
		return inAppPurchaseService.isPurchasedImpl(product);
	}
}
