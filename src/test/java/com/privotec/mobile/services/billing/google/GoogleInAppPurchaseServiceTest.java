/*
 * Robolectric tests of the Google Play billing service against the PlayBillingService stub, which
 * each test registers on the application before the activity is built. They cover keying and
 * restoring products on start, prices and ownership from Play overriding saved data, cancelled and
 * unsigned purchases being refunded with analytics, refunds with dialogs when billing or the
 * network is missing, and the service connection being unbound on destroy. BillingHost.reset runs
 * first in each test, so statics and the connectivity broadcast start from the same point.
 */
package com.privotec.mobile.services.billing.google;

import static com.privotec.mobile.services.billing.BillingHost.runUntil;
import static com.privotec.mobile.services.billing.BillingHost.sent;
import static com.privotec.mobile.services.billing.BillingHost.var;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import com.google.inject.Injector;
import com.privotec.mobile.services.UserDataService;
import com.privotec.mobile.services.XmlService;
import com.privotec.mobile.services.billing.BillingHost;
import com.privotec.mobile.services.billing.InAppPurchaseServiceBase;
import com.privotec.stubs.NativeGame;
import com.privotec.stubs.PlayBillingService;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GoogleInAppPurchaseServiceTest {

	static final String P = "com.privotec.newbaby_";

	private Application app;
	private Injector injector;
	private UserDataService userData;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A fresh injector each time, with the device reported online.
		injector = BillingHost.reset();
		userData = injector.getInstance(UserDataService.class);
	}

	// the billing service as the native game reaches it
	private InAppPurchaseServiceBase game() {
		return injector.getInstance(GoogleInAppPurchaseService.class);
	}

	/**
	 * Counts refunds, because CALLS keeps every game call in order and a test may cause several.
	 */
	private int refunds() {
		return Collections.frequency(NativeGame.CALLS, "inAppPurchaseRefund");
	}

	/**
	 * The title of the most recent alert dialog the service showed.
	 */
	private String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void startKeysTheProductsAndRestoresThemFromUserData() throws Exception {
		// Only the parent pack is saved as bought; its sub-products are not.
		userData.put("inAppProduct_animals", "1"); // the pack, bought in an earlier session
		PlayBillingService.register(app);
		Robolectric.buildActivity(BillingHost.Main.class).setup();
		runUntil(BillingHost::billingReady);

		// Every other product key is written to user data as "0", yet cat and dog read 1 in the
		// game's variables because their parent pack is owned: for inAppProduct_cat, user data
		// holds "0" and the variable is 1.
		for (String key : new String[] {"inAppProductFullVersion", "inAppProductRemoveAds", "inAppProduct_cat", "inAppProduct_dog"}) {
			assertEquals(key, "0", userData.get(key));
			assertEquals(key, key.endsWith("cat") || key.endsWith("dog") ? 1f : 0f, var(key), 0);
		}
		assertEquals(1f, var("inAppProduct_animals"), 0);
		assertTrue(game().isPurchased("inAppProduct_dog"));
		assertFalse(game().isPurchased("inAppProductRemoveAds"));
		assertEquals(Arrays.asList(true), BillingHost.ADS);
		// Play lists none of them
		assertEquals("", game().getProductPriceAndCurrencyString("inAppProduct_cat"));
	}

	@Test
	public void playGivesPricesAndOwnershipAndRefusesUnsignedPurchases() throws Exception {
		// Prices are given in a euro format and are expected back unchanged as strings.
		PlayBillingService play = PlayBillingService.register(app);
		for (String product : new String[] {"fullversion", "removeads", "animals", "cat", "dog"}) {
			play.prices.put(P + product, "0,99 €");
		}
		play.prices.put(P + "coins_100", "1,99 €");
		// A saved purchase that Play does not confirm; the assertions after start expect it to be
		// reset to "0".
		userData.put("inAppProduct_cat", "1"); // saved as bought, but Play owns nothing
		ActivityController<BillingHost.Main> controller = Robolectric.buildActivity(BillingHost.Main.class).setup();
		runUntil(BillingHost::billingReady);
		assertEquals("0,99 €", game().getProductPriceAndCurrencyString("inAppProduct_cat"));
		assertEquals("1,99 €", game().getProductPriceAndCurrencyString("inAppProduct_coins_100"));
		assertEquals("0", userData.get("inAppProduct_cat"));
		assertFalse(game().isPurchased("inAppProduct_cat"));

		// the buyer cancels on Play's purchase screen
		BillingHost.writeSessionFigures(userData);
		// Clears earlier calls so that refunds() counts only purchases from here on.
		NativeGame.CALLS.clear();
		game().purchase("shop", "inAppProduct_cat");
		// Delivers Play's result to the activity; pays is still false, so it counts as a
		// cancellation.
		play.finishPurchase(controller.get());
		assertEquals(1, refunds());
		assertTrue(sent("event In-App Purchase: " + P + "cat ").contains("Action=Purchase failed"));
		String event = sent("event On Purchase ");
		// The parameters are buckets built from writeSessionFigures: 31 sessions give "30+", a
		// start 90 s ago gives "1-2MIN", 600 s of play gives "10-15 MIN", and a scene started 150
		// s ago gives "2-3 MIN"; "Multiple Purchase=1" marks the first attempt.
		for (String param : new String[] {"Action=Purchase failed", "Game Session Number=30+", "Session duration=1-2MIN",
				"Game duration=10-15 MIN", "Multiple Purchase=1", "Number Of Installed Apps=3", "Scene Name=nursery",
				"Scene Duration=2-3 MIN"}) {
			assertTrue(event, event.contains(param));
		}

		// Play's screen is paid, but the purchase data carries no signature of Play's key
		play.pays = true;
		// Paid, but without a valid signature the purchase is refunded again and the product stays
		// unowned; the attempt count rises to 2.
		game().purchase("shop", "inAppProduct_cat");
		play.finishPurchase(controller.get());
		assertEquals(2, refunds());
		assertFalse(game().isPurchased("inAppProduct_cat"));
		assertEquals(0f, var("inAppProduct_cat"), 0);
		assertTrue(sent("event On Purchase ").contains("Multiple Purchase=2"));

		controller.pause().stop().destroy();
		// Destroying the activity unbinds its one Play service connection.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void purchaseIsRefundedWithoutBillingOrNetwork() throws Exception {
		PlayBillingService.register(app).billingSupported = 3; // billing unavailable
		Robolectric.buildActivity(BillingHost.Main.class).setup();
		// There is no runUntil here: the refund and the dialog are expected as soon as purchase
		// returns.
		game().purchase("shop", "inAppProduct_cat");
		assertEquals(1, refunds());
		assertEquals("Can't make purchases", dialogTitle());

		// With no active network the next attempt is refused with a different dialog.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		game().purchase("shop", "inAppProduct_cat");
		assertEquals(2, refunds());
		assertEquals("Internet Connection Not Found", dialogTitle());

		// A missing plist path gives null rather than an exception.
		assertNull(XmlService.getInAppItemsIDsUsingParser("/no/such/MKStoreKitConfigs.plist"));
	}
}
