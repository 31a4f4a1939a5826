package com.privotec.newbaby;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.inject.Injector;
import com.privotec.mobile.services.ActionUtilsWrapperJni;
import com.privotec.mobile.services.AnalyticsService;
import com.privotec.mobile.services.AppRewardedAdsDelegate;
import com.privotec.mobile.services.ConfigurationService;
import com.privotec.mobile.services.CopaHelper;
import com.privotec.mobile.services.KeyValueStorage;
import com.privotec.mobile.services.di.DI;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.RewardedAdsService;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.Map;

/*
 * The game's activity: creates the services the native game calls and handles the messages they send
 * to the main thread
 */
public class MainActivity extends Cocos2dxActivity {

	// Messages to mHandler
	static final int MESSAGE_CONFIG_UPDATED = 16;

	private ConfigurationService configurationService;
	private AnalyticsService analyticsService;
	private RewardedAdsService rewardedAdsService;
	private boolean restarted = false;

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

		// rewarded ads: the providers' keys from the ads section, with the store and the app version
		Map<String, String> adsKeys = configurationService.getAdsConfig();
		adsKeys.put("store", configurationService.get("store"));
		adsKeys.put("appVersion", BuildConfig.VERSION_NAME);
		rewardedAdsService = new RewardedAdsService(this, adsKeys,
				new AppRewardedAdsDelegate(this, configurationService.isLandscapeOrientation()));
		ServiceManager.setup(analyticsService, rewardedAdsService);

		configurationService.loadExteranlConfigFiles();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		restarted = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		rewardedAdsService.onResume(restarted ? AppLifeCycleResumeState.RESTART_APP : AppLifeCycleResumeState.RESUME);
		restarted = false;
	}

	@Override
	protected void onPause() {
		rewardedAdsService.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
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
	}

	@Override
	public boolean isPurchasedImpl(String product) {
		return false;
	}
}
