/*
 * Robolectric tests of the Amazon billing service against the PurchasingManager stub: restoring
 * entitlements and their parent pack on start, purchases the store declines or pays, a consumable,
 * clearing data, and a revocation picked up on resume. Each test resets the shared billing statics
 * through BillingHost, sets the store to amazon and fills the stub catalogue before any activity
 * is built. Outcomes are read from NativeGame variables and calls, sent analytics events, user
 * data and the ads list BillingHost.Main records. runUntil pumps the looper because the stub
 * answers asynchronously.
 */
package com.privotec.mobile.services.billing.amazon;

import static com.privotec.mobile.services.billing.BillingHost.runUntil;
import static com.privotec.mobile.services.billing.BillingHost.sent;
import static com.privotec.mobile.services.billing.BillingHost.var;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.google.inject.Injector;
import com.privotec.mobile.services.ConfigurationService;
import com.privotec.mobile.services.UserDataService;
import com.privotec.mobile.services.billing.BillingHost;
import com.privotec.mobile.services.billing.InAppPurchaseServiceBase;
import com.privotec.stubs.NativeGame;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AmazonInAppPurchaseServiceTest {

	/**
	 * A store SKU is this prefix plus a product suffix, while the game's keys look like
	 * inAppProduct_cat or inAppProductRemoveAds; the tests pair inAppProduct_cat with P + "cat"
	 * and inAppProductRemoveAds with P + "removeads".
	 */
	static final String P = "com.privotec.newbaby_";

	private Injector injector;
	private UserDataService userData;

	@Before
	public void setUp() throws Exception {
		// BillingHost.reset gives a fresh injector, so services fetched from it carry no state
		// from earlier tests.
		injector = BillingHost.reset();
		userData = injector.getInstance(UserDataService.class);
		injector.getInstance(ConfigurationService.class).set("store", "amazon");
		// Five one-time products at $0.99 and one consumable, coins_100, at $1.99.
		for (String product : new String[] {"fullversion", "removeads", "animals", "cat", "dog"}) {
			PurchasingManager.catalogue.put(P + product, new Item(P + product, Item.ItemType.ENTITLED, "$0.99", product, ""));
		}
		PurchasingManager.catalogue.put(P + "coins_100", new Item(P + "coins_100", Item.ItemType.CONSUMABLE, "$1.99", "coins", ""));
	}

	// the billing service as the native game reaches it
	private InAppPurchaseServiceBase game() {
		return injector.getInstance(AmazonInAppPurchaseService.class);
	}

	@Test
	public void restoresReceiptsPageByPageAndTheirParentProduct() throws Exception {
		// both sub-products of the pack, bought in an earlier session
		PurchasingManager.grant(P + "cat");
		// Granting before the activity is built means both receipts exist when it starts.
		PurchasingManager.grant(P + "dog");
		Robolectric.buildActivity(BillingHost.Main.class).setup();
		// The animals pack was never granted, so its value of 1 can only come from owning both of
		// its sub-products.
		runUntil(() -> var("inAppProduct_animals") == 1f);
		assertEquals(1f, var("inAppProduct_cat"), 0);
		assertEquals(1f, var("inAppProduct_dog"), 0);
		assertEquals(0f, var("inAppProductRemoveAds"), 0);
		assertTrue(game().isPurchased("inAppProduct_animals"));
		// After two receipts the amazon-user preferences hold an offset of "2", matching the
		// page-by-page restore the test names.
		assertEquals("2", RuntimeEnvironment.getApplication().getSharedPreferences("amazon-user", Context.MODE_PRIVATE)
				.getString("offset", null));
		// Prices are read only after billing is ready, because until then the price lookup has
		// nothing to return.
		runUntil(BillingHost::billingReady);
		assertEquals("$0.99", game().getProductPriceAndCurrencyString("inAppProduct_cat"));

		game().purchase("shop", "inAppProduct_cat");
		runUntil(() -> sent("event In-App Purchase: " + P + "cat ") != null);
		// Buying a product that is already owned still sends the purchase events, with the
		// "already entitled" action.
		assertTrue(sent("event On Purchase ").contains("Action=Purchase already entitled"));
	}

	@Test
	public void purchaseIsPaidOnlyWhenTheStorePays() throws Exception {
		Robolectric.buildActivity(BillingHost.Main.class).setup();
		runUntil(BillingHost::billingReady);
		BillingHost.writeSessionFigures(userData);
		// After setup the ads list holds one true: the banner is on while removeads is not owned.
		assertEquals(Arrays.asList(true), BillingHost.ADS);

		// PurchasingManager.pays is not set yet, so the stub does not pay and the game receives
		// inAppPurchaseRefund.
		game().purchase("shop", "inAppProductRemoveAds");
		runUntil(() -> NativeGame.CALLS.contains("inAppPurchaseRefund"));
		assertFalse(game().isPurchased("inAppProductRemoveAds"));

		// Once the stub pays, the same purchase sets the game variable to 1, stores "1" in user
		// data, calls inAppPurchaseComplete and turns the ads off with a second entry, false.
		PurchasingManager.pays = true;
		game().purchase("shop", "inAppProductRemoveAds");
		runUntil(() -> sent("event On Purchase ").contains("Action=Purchase completed successfully - after purchase request"));
		assertEquals(1f, var("inAppProductRemoveAds"), 0);
		assertEquals("1", userData.get("inAppProductRemoveAds"));
		assertTrue(NativeGame.CALLS.contains("inAppPurchaseComplete"));
		assertEquals(Arrays.asList(true, false), BillingHost.ADS);
		assertFalse(game().isAdsActive());
		assertTrue(game().isPurchased("inAppProductRemoveAds"));

		game().purchase("shop", "inAppProduct_coins_100");
		// The consumable reaches the game as newPurchase with a count of 100, not as a stored
		// flag.
		runUntil(() -> NativeGame.CALLS.contains("newPurchase 100"));

		// clearData writes "0" for the entitlement rather than removing the key.
		game().clearData();
		assertFalse(game().isPurchased("inAppProductRemoveAds"));
		assertEquals("0", userData.get("inAppProductRemoveAds"));
	}

	@Test
	public void revokedPurchaseReadsAsNotPurchased() throws Exception {
		// Paying is switched on before setup so that the first purchase succeeds.
		PurchasingManager.pays = true;
		ActivityController<BillingHost.Main> controller = Robolectric.buildActivity(BillingHost.Main.class).setup();
		runUntil(BillingHost::billingReady);
		game().purchase("shop", "inAppProductRemoveAds");
		runUntil(() -> var("inAppProductRemoveAds") == 1f);

		// the store takes it back; the purchase updates of the next resume carry the revoked SKU
		PurchasingManager.revoke(P + "removeads");
		controller.pause().resume();
		// Waits for the revocation, delivered on resume, to reset the game variable to 0.
		runUntil(() -> var("inAppProductRemoveAds") == 0f);
		assertFalse(game().isPurchased("inAppProductRemoveAds"));
		assertTrue(BillingHost.ADS.get(BillingHost.ADS.size() - 1)); // the banner is back
	}
}
