package com.privotec.newbaby;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.inject.Injector;
import com.privotec.mobile.services.ActionUtilsWrapperJni;
import com.privotec.mobile.services.AdGeneratorService;
import com.privotec.mobile.services.AdMobAdGeneratorService;
import com.privotec.mobile.services.AdMobInterstitialAdGeneratorService;
import com.privotec.mobile.services.AnalyticsService;
import com.privotec.mobile.services.AppLauncherService;
import com.privotec.mobile.services.AppRaterService;
import com.privotec.mobile.services.AppRewardedAdsDelegate;
import com.privotec.mobile.services.ApplicationService;
import com.privotec.mobile.services.ConfigurationService;
import com.privotec.mobile.services.CopaHelper;
import com.privotec.mobile.services.EmailComposerService;
import com.privotec.mobile.services.InterstitialAdGeneratorService;
import com.privotec.mobile.services.KeyValueStorage;
import com.privotec.mobile.services.LocalNotificationCallback;
import com.privotec.mobile.services.LocalNotificationService;
import com.privotec.mobile.services.RepositoryService;
import com.privotec.mobile.services.TakeScreenShotInterface;
import com.privotec.mobile.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.services.billing.amazon.AmazonInAppPurchaseService;
import com.privotec.mobile.services.billing.google.GoogleInAppPurchaseService;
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
public class MainActivity extends Cocos2dxActivity implements TakeScreenShotInterface {

	// Messages to mHandler
	static final int MESSAGE_HOUSE_AD_REFRESH = 3;
	static final int MESSAGE_SHOW_RATE_DIALOG = 4;
	static final int MESSAGE_REMOVE_ADS = 5;
	static final int MESSAGE_HOUSE_ADS_ENDED = 11;
	static final int MESSAGE_ADS_REFRESH = 13;
	static final int MESSAGE_CONFIG_UPDATED = 16;
	static final int MESSAGE_BLOCKING_VIEW = 18;

	private ConfigurationService configurationService;
	private AnalyticsService analyticsService;
	private RewardedAdsService rewardedAdsService;

	// The layer over the game that holds the banner and the blocking view
	private RelativeLayout adContainer;
	// The banner: AdMob when config has adKey, else house ads; kept after it is taken down for blocking view updates
	private AdGeneratorService adGeneratorService = null;
	private ViewGroup bannerView = null;
	private boolean bannerShown = false;
	private Button blockingView = null;
	// Whether ads are to show (billing: remove-ads not bought)
	private boolean adsOn = false;
	private InterstitialAdGeneratorService interstitialAdGeneratorService;
	private InAppPurchaseServiceBase inAppPurchaseService;
	private AppLauncherService appLauncherService;
	// from onStop to the next onResume the application is in the background (a resume then restarts it)
	private boolean inBackground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set first because AppRaterService and AdGeneratorService get this handler, and service
		// messages land in handleServiceMessage.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleServiceMessage(msg);
			}
		};

		// Returns the one shared injector, so these services are the same singletons that other
		// code gets.
		Injector injector = DI.createInjector(this);
		configurationService = injector.getInstance(ConfigurationService.class);
		configurationService.setMainActivity(this);
		// Orientation is applied now and again when MESSAGE_CONFIG_UPDATED arrives.
		applyOrientation();

		analyticsService = injector.getInstance(AnalyticsService.class);
		analyticsService.setMainActivity(this);
		// The second argument is true unless analyticsProvider is "google", and a missing provider
		// also gives true.
		analyticsService.start(configurationService.get("analyticsKey"),
				!"google".equals(configurationService.get("analyticsProvider")));
		new CopaHelper().writeAnalitics();

		injector.getInstance(KeyValueStorage.class).setMainActivity(this);
		injector.getInstance(LocalNotificationService.class).setMainActivity(this);
		EmailComposerService emailComposerService = injector.getInstance(EmailComposerService.class);
		emailComposerService.setMainActivity(this);
		emailComposerService.setScreenShotInterface(this);
		appLauncherService = injector.getInstance(AppLauncherService.class);
		injector.getInstance(AppRaterService.class).setMainActivity(this, mHandler,
				injector.getInstance(ApplicationService.class), configurationService);

		// ads: applyAds(true) shows the banner once billing finds remove-ads not bought
		adContainer = new RelativeLayout(this);
		mFrameLayout.addView(adContainer, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// the activity the native game's ad size queries measure
		AdGeneratorService.mActivity = this;
		interstitialAdGeneratorService = injector.getInstance(InterstitialAdGeneratorService.class);
		interstitialAdGeneratorService.setDelegate(
				new AdMobInterstitialAdGeneratorService(this, configurationService.get("interstitialAdKey")));

		// rewarded ads: the providers' keys from the ads section, with the store and the app version
		Map<String, String> adsKeys = configurationService.getAdsConfig();
		adsKeys.put("store", configurationService.get("store"));
		adsKeys.put("appVersion", BuildConfig.VERSION_NAME);
		rewardedAdsService = new RewardedAdsService(this, adsKeys,
				new AppRewardedAdsDelegate(this, configurationService.isLandscapeOrientation()));
		ServiceManager.setup(analyticsService, rewardedAdsService);

		// billing of the store the app is built for
		Class<? extends InAppPurchaseServiceBase> billing = "amazon".equals(configurationService.get("store"))
				? AmazonInAppPurchaseService.class : GoogleInAppPurchaseService.class;
		// The value "amazon" picks Amazon billing; any other or missing store value picks Google.
		inAppPurchaseService = injector.getInstance(billing);
		inAppPurchaseService.init(this);
		inAppPurchaseService.start(false);

		configurationService.loadExteranlConfigFiles();

		// a notification tap that started the application
		if (savedInstanceState == null) {
			// This runs only on a fresh start, because a recreated activity (after rotation or
			// restore) keeps the same intent and would report the tap again.
			notificationTapped(getIntent(), LocalNotificationCallback.stateInactive);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Set so that getIntent returns this tap, not the one that started the activity.
		setIntent(intent);
		// This arrives before onResume, so inBackground still tells whether the app came from the
		// background.
		notificationTapped(intent, inBackground ? LocalNotificationCallback.stateBackground : LocalNotificationCallback.stateActive);
	}

	@Override
	protected void onStop() {
		inBackground = true;
		super.onStop();
	}

	// Tells the native game about the tapped notification the intent carries (see LocalNotificationReceiver)
	private void notificationTapped(Intent intent, int appState) {
		String notificationId = intent.getStringExtra("notification_id");
		if (notificationId != null) {
			new LocalNotificationCallback().notificationTapped(notificationId,
					intent.getStringExtra("notification_message"), intent.getStringExtra("extra_params"), appState);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		interstitialAdGeneratorService.onResume();
		// Coming back from the background counts as a restart for rewarded ads.
		rewardedAdsService.onResume(inBackground ? AppLifeCycleResumeState.RESTART_APP : AppLifeCycleResumeState.RESUME);
		inAppPurchaseService.activityResumes();
		// Cleared last, after onResume's calls and any onNewIntent before them have read it.
		inBackground = false;
	}

	@Override
	protected void onPause() {
		rewardedAdsService.onPause();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing gets the result first, and only results it doesn't claim go to the superclass.
		if (!inAppPurchaseService.activityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// The banner goes first; removeBanner does nothing when none is shown.
		removeBanner();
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
			case MESSAGE_HOUSE_AD_REFRESH:
				// adGeneratorService is always set when bannerShown is true, since showAds sets
				// both together.
				if (bannerShown) {
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					adGeneratorService.createButton(dm);
				}
				break;
			case MESSAGE_HOUSE_ADS_ENDED:
				// the worker of house ads taken down has ended; their button went with them and the
				// refreshes it queued are not shown (message 3 counts only while the banner is up)
				break;
			case MESSAGE_REMOVE_ADS:
				// the ad key changed: the banner goes; the refresh that follows shows one with the new key
				removeBanner();
				break;
			case MESSAGE_ADS_REFRESH:
				// a banner that got no ad is taken down until a config rebuild clears mFailedToGetAd
				if (mFailedToGetAd) {
					removeBanner();
				}
				// showAds won't build a new banner while mFailedToGetAd is set.
				showAds();
				break;
			case MESSAGE_BLOCKING_VIEW:
				if (adGeneratorService != null) {
					blockingView = adGeneratorService.updateBlockingView(adContainer, this, blockingView, configurationService);
				}
				break;
			case MESSAGE_SHOW_RATE_DIALOG:
				AppRaterService.showRateDialog(this, appLauncherService);
				break;
		}
	}

	private void applyOrientation() {
		setRequestedOrientation(configurationService.isLandscapeOrientation()
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	// What the window shows, cut to the region given in percent of the display (origin top left);
	// null when the window has no size yet
	@Override
	public Bitmap takeScreenShot(float x, float y, float w, float h) {
		View view = getWindow().getDecorView();
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			return null;
		}
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		// Left and top land inside the bitmap, even for values below 0 or above 100.
		int left = Math.max(0, Math.min(screen.getWidth() - 1, (int) (screen.getWidth() * x / 100)));
		int top = Math.max(0, Math.min(screen.getHeight() - 1, (int) (screen.getHeight() * y / 100)));
		// Width and height are at least 1 and stop at the edge: on a screen 1080 wide, x 50 and w
		// 60 give 540 pixels from 540, not 648.
		int width = Math.max(1, Math.min(screen.getWidth() - left, (int) Math.ceil(screen.getWidth() * w / 100)));
		int height = Math.max(1, Math.min(screen.getHeight() - top, (int) Math.ceil(screen.getHeight() * h / 100)));
		return Bitmap.createBitmap(screen, left, top, width, height);
	}

	/*
	 * Billing turns the ads on (remove-ads not bought, refunded) or off (bought), from any thread
	 */
	@Override
	public void applyAds(boolean show) {
		adsOn = show;
		// The views change only on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showAds();
			}
		});
	}

	// Shows the banner with the blocking view where it is needed while ads are on, or takes them down
	private void showAds() {
		// Any showBannerAds value other than "no" (in any case), or no value at all, keeps the
		// banner on.
		if (adsOn && !"no".equalsIgnoreCase(configurationService.get("showBannerAds"))) {
			// A banner already up is kept, and after a failed ad none is built until
			// mFailedToGetAd clears.
			if (!bannerShown && !mFailedToGetAd) {
				String adKey = configurationService.get("adKey");
				if (adKey != null) {
					adGeneratorService = new AdMobAdGeneratorService(configurationService, this, adKey);
				} else {
					adGeneratorService = new AdGeneratorService(this, adContainer, DI.getRootInjector().getInstance(RepositoryService.class),
							configurationService, appLauncherService, mHandler);
				}
				bannerView = adGeneratorService.requestBannerAds(adContainer);
				// Set together with adGeneratorService, which the house-ad refresh relies on.
				bannerShown = true;
			}
			// This runs on every call while ads are on, not only when a banner is built.
			if (adGeneratorService != null) {
				blockingView = adGeneratorService.updateBlockingView(adContainer, this, blockingView, configurationService);
			}
		} else {
			removeBanner();
			// adGeneratorService is kept after removeBanner, so its blocking view can still be
			// removed here.
			if (adGeneratorService != null) {
				adGeneratorService.removeBlockingView(adContainer, blockingView);
			}
			blockingView = null;
		}
	}

	// Stops house ads or disables the AdMob view (a later request loads anew) and takes the banner off the screen
	private void removeBanner() {
		// Does nothing when no banner is up, so it can be called again.
		if (bannerShown) {
			bannerShown = false;
			adGeneratorService.removeBannerAds();
			if (bannerView != null) {
				adContainer.removeView(bannerView);
				bannerView = null;
			}
		}
	}

	@Override
	public void purchase() {
		// Delegates to the store's billing chosen in onCreate.
		inAppPurchaseService.purchaseImpl();
	}

	@Override
	public boolean isPurchasedImpl(String product) {
		return inAppPurchaseService.isPurchasedImpl(product);
	}
}
