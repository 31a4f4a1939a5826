package com.privotec.mobile.services.billing;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.flurry.android.FlurryAgent;
import com.google.inject.Injector;
import com.privotec.mobile.services.UserDataService;
import com.privotec.mobile.services.di.DI;
import com.privotec.newbaby.MainActivity;
import com.privotec.stubs.NativeGame;
import com.privotec.stubs.StartApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/*
 * The billing tests' host: a clean start, the main activity with what it asks of the ads noted, and the
 * game's part
 */
public class BillingHost {

	/**
	 * Synchronized because the stores answer on worker threads as well as the main thread, while
	 * tests read the list between polls.
	 */
	public static final List<Boolean> ADS = Collections.synchronizedList(new ArrayList<Boolean>());

	// The main activity; applyAds (the ads' part) is noted in ADS
	public static class Main extends MainActivity {
		@Override
		public void applyAds(boolean show) {
			// The real ads change runs first, so a value is noted only once that call returned
			// without throwing.
			super.applyAds(show);
			ADS.add(show);
		}
	}

	// Clears what an earlier test left in statics; the device is online (its sticky connectivity
	// broadcast). Background tasks run in turn on the main thread, so none outlives its test.
	public static Injector reset() throws Exception {
		// Set before anything starts a task, so every task runs inline.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		NativeGame.reset();
		FlurryAgent.SENT.clear();
		ADS.clear();
		PurchasingManager.reset();
		// mStarted is private, hence reflection; setBoolean with a null target works only because
		// the field is static.
		Field started = InAppPurchaseServiceBase.class.getDeclaredField("mStarted");
		started.setAccessible(true);
		started.setBoolean(null, false);
		InAppPurchaseServiceBase.mIsBillingSupported = false;
		InAppPurchaseServiceBase.mStoreToUserDataBidiMap.clear();
		InAppPurchaseServiceBase.mConsumablesStoreToUserDataBidiMap.clear();
		InAppPurchaseServiceBase.mStorePricesMap.clear();
		InAppPurchaseServiceBase.mConsumablesStorePricesMap.clear();
		InAppPurchaseServiceBase.mSubProducts.clear();
		InAppPurchaseServiceBase.mParentProducts.clear();
		InAppPurchaseServiceBase.mPurchasedProducts.clear();
		Application app = RuntimeEnvironment.getApplication();
		// Sticky, so a connectivity receiver registered later in the test still gets it on
		// registering.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return DI.createInjector(app);
	}

	// The session and scene figures, as the game writes them: a session 90 s old, a scene of 2 min
	public static void writeSessionFigures(UserDataService userData) {
		// Times are epoch seconds, as the game writes them; the Google test checks the bands these
		// figures fall in.
		long now = System.currentTimeMillis() / 1000;
		userData.put(InAppPurchaseServiceBase.APP_START_TIME, String.valueOf(now - 90));
		userData.put(InAppPurchaseServiceBase.NUMBER_OF_SESSIONS, "31");
		userData.put(InAppPurchaseServiceBase.GAME_DURATION_TIME, "600");
		userData.put(InAppPurchaseServiceBase.SCENE_NAME, "nursery");
		userData.put(InAppPurchaseServiceBase.SCENE_START_TIME, String.valueOf(now - 150));
		userData.put(InAppPurchaseServiceBase.INSTALLED_APPS, "3");
		userData.put(InAppPurchaseServiceBase.NUM_OF_PURCHASES, "0");
	}

	public static boolean billingReady() {
		return InAppPurchaseServiceBase.mIsBillingSupported;
	}

	public static float var(String key) {
		Float value = NativeGame.VARS.get(key);
		// -1 for a variable the game was never given, so it can't be mistaken for 0 or 1.
		return value == null ? -1 : value;
	}

	// The last analytics event sent whose text starts so
	public static String sent(String start) {
		String found = null;
		// Iterates over a copy, so events sent meanwhile can't disturb the loop; the last match
		// wins and null means none.
		for (String event : FlurryAgent.SENT.toArray(new String[0])) {
			found = event.startsWith(start) ? event : found;
		}
		return found;
	}

	// Runs the main looper until done (the stores answer on worker threads and the main thread)
	public static void runUntil(BooleanSupplier done) throws Exception {
		// Fails the test once the limit of 5000 passes instead of waiting forever.
		assertTrue(StartApp.runUntil(done, 5000));
	}
}
