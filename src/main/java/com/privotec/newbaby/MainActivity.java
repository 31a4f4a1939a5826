package com.privotec.newbaby;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.google.inject.Injector;
import com.privotec.mobile.services.ActionUtilsWrapperJni;
import com.privotec.mobile.services.AnalyticsService;
import com.privotec.mobile.services.AppLauncherService;
import com.privotec.mobile.services.AppRaterService;
import com.privotec.mobile.services.ApplicationService;
import com.privotec.mobile.services.ConfigurationService;
import com.privotec.mobile.services.CopaHelper;
import com.privotec.mobile.services.EmailComposerService;
import com.privotec.mobile.services.KeyValueStorage;
import com.privotec.mobile.services.LocalNotificationCallback;
import com.privotec.mobile.services.LocalNotificationService;
import com.privotec.mobile.services.TakeScreenShotInterface;
import com.privotec.mobile.services.di.DI;

import org.cocos2dx.lib.Cocos2dxActivity;

/*
 * The game's activity: creates the services the native game calls and handles the messages they send
 * to the main thread
 */
public class MainActivity extends Cocos2dxActivity implements TakeScreenShotInterface {

	// Messages to mHandler
	static final int MESSAGE_SHOW_RATE_DIALOG = 4;
	static final int MESSAGE_CONFIG_UPDATED = 16;

	private ConfigurationService configurationService;
	private AnalyticsService analyticsService;
	private AppLauncherService appLauncherService;
	// from onStop to the next onResume the application is in the background
	private boolean inBackground;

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
		injector.getInstance(LocalNotificationService.class).setMainActivity(this);
		EmailComposerService emailComposerService = injector.getInstance(EmailComposerService.class);
		emailComposerService.setMainActivity(this);
		emailComposerService.setScreenShotInterface(this);
		appLauncherService = injector.getInstance(AppLauncherService.class);
		injector.getInstance(AppRaterService.class).setMainActivity(this, mHandler,
				injector.getInstance(ApplicationService.class), configurationService);

		configurationService.loadExteranlConfigFiles();

		// a notification tap that started the application
		if (savedInstanceState == null) {
			notificationTapped(getIntent(), LocalNotificationCallback.stateInactive);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		notificationTapped(intent, inBackground ? LocalNotificationCallback.stateBackground : LocalNotificationCallback.stateActive);
	}

	@Override
	protected void onResume() {
		super.onResume();
		inBackground = false;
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
		int left = Math.max(0, Math.min(screen.getWidth() - 1, (int) (screen.getWidth() * x / 100)));
		int top = Math.max(0, Math.min(screen.getHeight() - 1, (int) (screen.getHeight() * y / 100)));
		int width = Math.max(1, Math.min(screen.getWidth() - left, (int) Math.ceil(screen.getWidth() * w / 100)));
		int height = Math.max(1, Math.min(screen.getHeight() - top, (int) Math.ceil(screen.getHeight() * h / 100)));
		return Bitmap.createBitmap(screen, left, top, width, height);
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
